/*
 * Converts a java.sql.Time parameter through DateTimeUtils.toKTime under the Time.class key. The
 * destination class is inherited from IntegerParameterConverter.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;
import com.torneno.util.DateTimeUtils;

import java.sql.Time;

public class TimeParameterConverter extends IntegerParameterConverter {

  public Class getConversionClass() {
    return Time.class;
  }
  
  public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException {
    // There is no null check here, so null is passed on to toKTime.
    return DateTimeUtils.toKTime((Time)value);
  }
}
