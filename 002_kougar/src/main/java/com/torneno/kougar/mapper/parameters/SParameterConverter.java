/*
 * Widens a primitive short parameter, supplied boxed as a Short, to an Integer. It is registered
 * under Short.TYPE with int as the destination class.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class SParameterConverter implements ParameterConverter {
  public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException {
    return new Integer(((Short)value).intValue()); 
  }

  public Class getConversionClass() {
    return Short.TYPE;
  }

  public Class getDestinationClass() {
    return Integer.TYPE;
  }
}
