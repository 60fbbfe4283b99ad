package com.torneno.kougar.mapper.returns;

/**
 * Marker interface.
 */
public interface Bean {
}
