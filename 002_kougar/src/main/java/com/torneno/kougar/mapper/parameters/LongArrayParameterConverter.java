/*
 * Converts a Long[] parameter into an int[] by narrowing each element through
 * LParameterConverter.convertToInt. A value of any other type is reported as a ParameterException
 * for the requested target class.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class LongArrayParameterConverter implements ParameterConverter {
  public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException {
    try {
      // A null array returns null. A cast failure lands in the catch below.
      return valueOf((Long[])value);
    } 
    catch(ClassCastException e) {
      throw new ParameterException(targetClass, value,(ParameterConversionMap)conversionMap);
    }
  }

  public Class getConversionClass() {
    return Long[].class;
  }

  public Class getDestinationClass() {
    return int[].class;
  }

  static int[] valueOf(Long[] number) throws ParameterException {
    if(number==null) {
      return null;
    }
    // The result keeps the input's length and element order.
    int[] result = new int[number.length];
    for(int i=0;i<number.length;i++) {
      result[i] = LParameterConverter.convertToInt(number[i]);
    }
    return result;
  }

}
