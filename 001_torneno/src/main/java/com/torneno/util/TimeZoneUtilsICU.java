/*
 * Returns ICU TimeZone objects cached by ID, so each ID is loaded once and then shared across
 * threads.
 */
package com.torneno.util;

import com.ibm.icu.util.TimeZone;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class TimeZoneUtilsICU {
  
  private TimeZoneUtilsICU() {}
  
  private static final ConcurrentMap<String, TimeZone> idToTimeZoneMap =
      new ConcurrentHashMap<String, TimeZone>();
  private static final String NULL_SENTINEL = "***"; // A ConcurrentHashMap does not allow null keys or values
  /**
   * Must stay below the map and sentinel declarations, because this static initializer runs in
   * order and would otherwise find the map still null.
   */
  public static final TimeZone GMT = getTimeZoneOrGMT("GMT");
  
  public static TimeZone getTimeZoneOrGMT(final String timeZoneId) {
    // If timeZoneId is null or empty, use "***" as a null sentinel.
    String key = (timeZoneId == null || timeZoneId.length() == 0) ? NULL_SENTINEL : timeZoneId;
    
    TimeZone timeZone = idToTimeZoneMap.get(key);
    if (timeZone != null) {
      return timeZone;
    }
    
    // null is loaded as the empty string, so null and the empty string share one cache entry.
    TimeZone timeZoneLoad = TimeZone.getTimeZone(timeZoneId == null ? "" : timeZoneId);
    TimeZone previousTimeZone = idToTimeZoneMap.putIfAbsent(key, timeZoneLoad);
    return previousTimeZone != null ? previousTimeZone : timeZoneLoad;
  }
}
