/*
 * Converts a java.sql.Timestamp parameter through DateTimeUtils.toKTimestamp under the
 * Timestamp.class key. The destination class is inherited from DoubleParameterConverter, and null
 * goes straight to that helper.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;
import com.torneno.util.DateTimeUtils;

import java.sql.Timestamp;

public class TimestampParameterConverter extends DoubleParameterConverter {

  public Class getConversionClass() {
    return Timestamp.class;
  }
  
  public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException {
    return DateTimeUtils.toKTimestamp((Timestamp)value);
  }
}
