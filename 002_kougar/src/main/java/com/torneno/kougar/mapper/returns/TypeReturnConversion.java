package com.torneno.kougar.mapper.returns;

/**
 * A conversion of a returned value, given the conversion map,
 * the type key and the value itself.
 */
public interface TypeReturnConversion {

  Object convertReturn(ReturnConversionMap typeMap, Long typeKey, Object value)
    throws Exception;

}
