/*
 * Contract for converting a value by type id, given the parameter conversion map.
 */
package com.torneno.kougar.mapper.parameters;

public interface TypeParameterConversion {
  public Object convertParameter(ParameterConversionMap parameterConversionMap, Long typeId, Object val) throws Exception;
}
