/*
 * Converts a TimeZone argument to its id string as resolved by ImmutableTimeZone.getTimeZoneId.
 * The empty string stands for both a null zone and a zone with no resolvable id.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;
import com.torneno.util.ImmutableTimeZone;

import java.util.TimeZone;

public class TimeZoneParameterConverter implements ParameterConverter {
  @Override
  public Object convert(Class type, Object value, ConversionMap conversionMap) throws ParameterException {
    if (value == null) {
      return "";
    }
    // A non-null value that is not a TimeZone throws ClassCastException here rather than a
    // ParameterException.
    TimeZone timeZone = (TimeZone) value;
    String timeZoneId = ImmutableTimeZone.getTimeZoneId(timeZone);
    if (timeZoneId == null) {
      return "";
    }
    return timeZoneId;
  }

  @Override
  public Class getDestinationClass() {
    return String.class;
  }

  @Override
  public Class getConversionClass() {
    return TimeZone.class;
  }
}
