/*
 * Time zones by the ids that the engine uses. Each call gives a fresh TimeZone, so no caller can
 * change one that another holds; an unknown id gives GMT.
 */
package com.torneno.util;

import java.util.TimeZone;

public final class ImmutableTimeZone {

  private ImmutableTimeZone() {
  }

  public static TimeZone getTimeZone(String id) {
    return TimeZone.getTimeZone(id);
  }

  /** @return the zone's id, or null for null */
  public static String getTimeZoneId(TimeZone timeZone) {
    return timeZone == null ? null : timeZone.getID();
  }
}
