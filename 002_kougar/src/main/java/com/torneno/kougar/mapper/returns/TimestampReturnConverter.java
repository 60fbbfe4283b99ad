/*
 * Converts returned atoms into java.sql.Timestamp, integers through the local toJavaTimestamp and
 * doubles through DateTimeUtils. Bytes and strings are rejected with ReturnException, and a
 * missing value maps to null.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;
import com.torneno.util.DateTimeUtils;
import com.torneno.util.WarningDetection;

import java.sql.Timestamp;

public class TimestampReturnConverter
  extends AtomReturnConverter {

  @Override
  public Class<Timestamp> getConversionClass() {
    return Timestamp.class;
  }

  @Override
  public Object convert(
    final Class<?> type, final Integer value, final ReturnConversionMap map) {
    return toJavaTimestamp(value);
  }

  @Override
  public Object convert(
    final Class<?> type, final Double value, final ReturnConversionMap map)
    throws ReturnException {
    return DateTimeUtils.toJavaTimestamp(value);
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
    return null;
  }

  static final Timestamp toJavaTimestamp(final Integer value) {
    // The NULL_INTEGER sentinel yields null instead of a timestamp at the shifted origin.
    if (value.equals(NULL_INTEGER)) {
      return null;
    }
    // shift the received seconds by a fixed origin offset, then convert to milliseconds
    long ms = 1000L * (value.intValue() +
                       2051222400L);
    // The sum is computed as a long, so no int overflow occurs. A value of 0 gives 2051222400000
    // milliseconds, and each further second adds 1000.
    WarningDetection.ms(ms);
    return new Timestamp(ms);
  }

}
