/*
 * Maps a returned time-zone identifier string to a TimeZone through TimeZoneUtils and passes null
 * through unchanged.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ReturnException;
import com.torneno.util.TimeZoneUtils;

import java.util.TimeZone;

public class TimeZoneReturnConverter
  implements ReturnConverter {

  @Override
  public Object convert(final Class<?> type, final Object value, final ConversionMap map)
    throws ReturnException {
    if (value == null) {
      return null;
    }
    // A non-String value fails this cast with ClassCastException rather than a ReturnException.
    String timeZoneID = (String)value;
    return TimeZoneUtils.getTimeZone(timeZoneID);
  }

  @Override
  public Class<?> getConversionClass() {
    return TimeZone.class;
  }

}
