/*
 * Substitutes the empty string for a null String parameter. Any other value is returned as the
 * same object, with no toString call or copy, so the caller never receives null.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class StringParameterConverter implements ParameterConverter {
  public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException {
    return value == null?"":value; 
  }

  public Class getConversionClass() {
    return String.class;
  }

  public Class getDestinationClass() {
    return String.class;
  }
}
