/*
 * Converts a java.sql.Time argument with DateTimeUtils.toKTime, reusing the base integer
 * converter's other behaviour. Integer values are returned unchanged. Long values go to the long
 * overload, and everything else, null included, reaches the Time overload.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;
import com.torneno.util.DateTimeUtils;

import java.sql.Time;

public class TimeParameterConverter extends IntegerParameterConverter {
  @Override
  public Class getConversionClass() {
    return Time.class;
  }
  
  @Override
  public Object convert(Class type, Object value, ConversionMap conversionMap) throws ParameterException {
    // Checked first so an already converted Integer is not converted again.
    if (value instanceof Integer) {
      return value;
    }
    if (value instanceof Long) {
      return DateTimeUtils.toKTime((long) value);
    }
    // Any value that is not a Time, null included, is passed to toKTime as null, so the result for
    // those inputs is whatever toKTime returns for null.
    return DateTimeUtils.toKTime((value instanceof Time) ? (Time) value : null);
  }
}
