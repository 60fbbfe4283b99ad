/*
 * Logs a warning for a date outside the years 1 to 9999, so that the code producing it can be
 * found (with a stack trace when DEBUG is on). The null and infinity markers pass silently.
 */
package com.torneno.util;

import org.apache.log4j.Logger;

public final class WarningDetection {

  private static final Logger LOG = Logger.getLogger(WarningDetection.class);

  /** 0001-01-01T00:00Z and 10000-01-01T00:00Z in Java milliseconds. */
  private static final long MIN_MS = -62135596800000L;
  private static final long MAX_MS = 253402300800000L;

  private WarningDetection() {
  }

  /** @param kDate days relative to the K epoch */
  public static void date(double kDate) {
    if (kDate == Integer.MIN_VALUE || kDate == Integer.MAX_VALUE || kDate == -Integer.MAX_VALUE || Double.isNaN(kDate)) {
      return;
    }
    double ms = (kDate + DateTimeUtils.K_EPOCH_DATE) * DateTimeUtils.MILLIS_PER_DAY;
    if (ms < MIN_MS || ms >= MAX_MS) {
      warn("K date " + kDate);
    }
  }

  public static void ms(long javaMillis) {
    if (javaMillis == Long.MIN_VALUE || javaMillis == Long.MAX_VALUE) {
      return;
    }
    if (javaMillis < MIN_MS || javaMillis >= MAX_MS) {
      warn("Java time " + javaMillis + " ms");
    }
  }

  private static void warn(String what) {
    String message = what + " lies outside the years 1 to 9999";
    if (LOG.isDebugEnabled()) {
      LOG.warn(message, new Throwable("origin of the date"));
    } else {
      LOG.warn(message);
    }
  }
}
