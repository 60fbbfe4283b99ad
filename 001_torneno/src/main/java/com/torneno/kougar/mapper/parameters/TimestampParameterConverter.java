/*
 * Converts a java.sql.Timestamp argument with DateTimeUtils.toKTimestamp, extending the Double
 * converter. A Double value is assumed already converted and is returned unchanged. Every other
 * value, null included, is passed to toKTimestamp as null.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;
import com.torneno.util.DateTimeUtils;

import java.sql.Timestamp;

public class TimestampParameterConverter extends DoubleParameterConverter {
  @Override
  public Class getConversionClass() {
    return Timestamp.class;
  }

  @Override
  public Object convert(Class type, Object value, ConversionMap conversionMap) throws ParameterException {
    
    if (value instanceof Double) {
      return value;
    }
    // Anything not a Timestamp, null included, reaches toKTimestamp as null.
    return DateTimeUtils.toKTimestamp((value instanceof Timestamp) ? (Timestamp) value : null);
  }
}
