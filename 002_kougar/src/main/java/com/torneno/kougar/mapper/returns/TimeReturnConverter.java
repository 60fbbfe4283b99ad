/*
 * Converts returned atoms into java.sql.Time: an integer is normalized through DateTimeUtils, a
 * double passes through a timestamp, and bytes or strings are rejected with ReturnException.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;
import com.torneno.util.DateTimeUtils;

import java.sql.Time;
import java.sql.Timestamp;

public class TimeReturnConverter extends AtomReturnConverter {

  @Override
  public Class<Time> getConversionClass() {
    return Time.class;
  }

  @Override
  public Object convert(
    final Class<?> type, final Integer value, final ReturnConversionMap map) {
    // The NULL_INTEGER sentinel maps to null before any normalization is attempted.
    return (value.equals(NULL_INTEGER) ? null :
      new Time(DateTimeUtils.normalizeTime(value.intValue())));
  }

  @Override
  public Object convert(
    final Class<?> type, final Double value, final ReturnConversionMap map)
    throws ReturnException {
    java.sql.Timestamp ts = DateTimeUtils.toJavaTimestamp(value);
    // A double that DateTimeUtils cannot map to a timestamp yields null rather than an error.
    return (ts == null ? null : DateTimeUtils.toTime(ts));
  }

  @Override
  public Object convert(
    final Class<?> type, final Byte value, final ReturnConversionMap map)
    throws ReturnException {
    throw new ReturnException(type, value, map);
  }

  @Override
  public Object convert(
    final Class<?> type, final String value, final ReturnConversionMap map)
    throws ReturnException {
    throw new ReturnException(type, value, map);
  }

  @Override
  public Object convert(final Class<?> type, final ReturnConversionMap map) {
    // A missing value becomes null, since Time is an object type.
    return null;
  }

}
