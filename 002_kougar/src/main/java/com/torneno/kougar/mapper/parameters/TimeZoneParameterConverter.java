/*
 * Maps a TimeZone parameter to the identifier from TimeZoneUtils.getTimeZoneId and produces a
 * String in every case.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;
import com.torneno.util.TimeZoneUtils;

import java.util.TimeZone;

public class TimeZoneParameterConverter implements ParameterConverter {

  public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException {
    // A null zone and a zone with no identifier both yield the empty string.
    if (value==null) {
      return "";
    }
    // Any value that is not a TimeZone throws ClassCastException at this cast.
    TimeZone timeZone = (TimeZone)value;
    String timeZoneId = TimeZoneUtils.getTimeZoneId(timeZone);
    if(timeZoneId==null) {
      return "";
    }
    return timeZoneId;
  }

  public Class getDestinationClass() {
    return String.class;
  }

  public Class getConversionClass() {
    return TimeZone.class;
  }

}
