/*
 * Applies the same widening as its parent but is registered under Short.class, and maps null to
 * NULL_INTEGER instead of failing on unboxing.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class ShortParameterConverter extends SParameterConverter {
  public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException {
    return value==null?NULL_INTEGER:new Integer(((Short)value).intValue()); 
  }

  public Class getConversionClass() {
    return Short.class;
  }
}
