/*
 * Handles boxed Long parameters, registered under Long.class: null becomes NULL_INTEGER, and any
 * other value goes through the conversion inherited from LParameterConverter.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class LongParameterConverter extends LParameterConverter {

  public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException {
    return value==null?NULL_INTEGER:super.convert(targetClass,value,conversionMap);
  }

  public Class getConversionClass() {
    return Long.class;
  }
}
