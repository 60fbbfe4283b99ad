package com.torneno.services;

/**
 * Marker interface for services.
 */
public interface Service {
}
