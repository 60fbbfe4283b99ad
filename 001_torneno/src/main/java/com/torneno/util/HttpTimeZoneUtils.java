/*
 * Returns the time zone that JSTL formatting stores in the HTTP session, or null when there is no
 * session or no zone is set.
 */
package com.torneno.util;

import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;

public final class HttpTimeZoneUtils {
  private HttpTimeZoneUtils() {
    //do nothing;
  }
  
  public static TimeZone getCurrentTimeZone(final HttpServletRequest request_) {
    // getSession() creates a session when none exists, so this overload never takes the null
    // branch.
    return getCurrentTimeZone(request_.getSession());
  }

  public static TimeZone getCurrentTimeZone(final HttpSession session_) {
    if (session_ == null) {
      return null;
    }
    return (TimeZone) Config.get(session_, Config.FMT_TIME_ZONE);
  }
}
