package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.Converter;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public interface ParameterConverter extends Converter {
  /**
   * Convert the parameter to the type given by the destination class.
   */
  public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException;

  public Class getDestinationClass();
}
