package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class LParameterConverter implements ParameterConverter {

  public Object convert(Class destinationClass, Object value, ConversionMap map)
      throws ParameterException {
    return convertToInteger((Number) value);
  }

  public Class getConversionClass() {
    return Long.TYPE;
  }

  public Class getDestinationClass() {
    return Number.class;
  }

  /**
   * Converts a number to an integer. Values outside the int range, and Integer.MIN_VALUE itself,
   * map to Integer.MIN_VALUE.
   * 
   * @param number the value to convert
   * @return Integer the converted number, Integer.MIN_VALUE, or NULL_INTEGER if number is null.
   */
  static Integer convertToInteger(Number number) {

    if (number == null) {
      return ParameterConverter.NULL_INTEGER;
    }

    return convertToInt(number.longValue());
  }

  static int convertToInt(long value) {
    if (value <= Integer.MIN_VALUE || value > Integer.MAX_VALUE) { // handles Long.MIN_VALUE which
                                                                   // is less than
                                                                   // Integer.MIN_VALUE
      return Integer.MIN_VALUE;
    } else {
      return (int) value;
    }
  }

  static int convertToInt(Long longWrapper) {
    if (longWrapper == null) {
      return Integer.MIN_VALUE;
    }
    return convertToInt(longWrapper.longValue());
  }
}
