/*
 * Formats one-line timing records for engine calls and picks the logger they go to. getTimingLog
 * sends the listed polling functions to a separate logger so their frequent entries can be set up
 * on their own. The timing overloads join space-separated fields, quote any field that contains a
 * space, and turn nanosecond counts into milliseconds.
 */
package com.torneno.kougar.driver;

import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;
import com.google.common.collect.ImmutableSet;

import org.apache.log4j.Logger;

public final class KougarTimingUtils {

  public static final String TIMING_LOG_NAME = "com.appian.kougar-timing";
  private static final Logger TIMING_LOG = Logger.getLogger(TIMING_LOG_NAME);
  private static final String TIMING_OF_POLLING_CALLS_LOG_NAME = "com.appian.kougar-timing.polling-calls";
  private static final Logger TIMING_OF_POLLING_CALLS_LOG = Logger.getLogger(TIMING_OF_POLLING_CALLS_LOG_NAME);

  /**
   * Names are matched exactly; any other name, null included, goes to TIMING_LOG.
   */
  public static final ImmutableSet<String> POLLING_CALLS = ImmutableSet.of(
    "acceptWorkBulk", "availableEngineWork", "performEngineWork",
    "listenForMessages",
    "getLoggedChanges",
    "getTrackedItemsByRoot", "getTrackedGroups");

  private static final String DEFAULT_TIMING_LABEL = "-";
  private static final long NANOS_PER_MS = 1000000;

  public static final double NANOS_PER_MS_DOUBLE = 1e6;

  private static final String RO_TEXT = "Call(Read)";
  private static final String RW_TEXT = "Call(Write)";

  private KougarTimingUtils()
  {
  }

  public static Logger getTimingLog(String functionName) {
    return POLLING_CALLS.contains(functionName)
        ? TIMING_OF_POLLING_CALLS_LOG
        : TIMING_LOG;
  }


  private static final String rw(boolean rw)
  {
    return rw ? RW_TEXT : RO_TEXT;
  }

  private static String timingFormat(String label)
  {
    // null becomes "-" so every record keeps the same number of fields, and a label with a space
    // is quoted, so my engine becomes "my engine".
    if (label == null)
      return DEFAULT_TIMING_LABEL;
    else if (label.indexOf(' ') >= 0)
      return "\"" + label + "\"";
    else
      return label;
  }

  public static String timing(String connectionId, String methodName, String host, String port, String action,
                              String username, long nanos)
  {
    // Overload that sets the engine time to 0, which prints as 0.0.
    return timing(connectionId, methodName, host, port, action, username, nanos, 0);
  }

  public static String timing(String connectionId, String methodName, String host, String port, String action,
                              String username, long nanos, long kNanos)
  {

    // Negative durations print as "0" here, so the "-" branch in time is reached only when time is
    // called directly.
    String time = (nanos < 0) ? "0" : time(nanos);
    String kTime = (kNanos < 0) ? "0" : time(kNanos);

    String message = timingFormat(connectionId) + " " + timingFormat(methodName) + " " +
                     timingFormat(host) + " " + timingFormat(port) + " " + timingFormat(action) + " " +
                     timingFormat(username) + " " + time + " " + kTime;
    return message;
  }

  /**
   * Floating-point division keeps the digits below one millisecond: 1,500,000 ns gives "1.5" and
   * 250 ns gives "2.5E-4".
   */
  public static String time(long nanos)
  {
    if (nanos < 0)
      return DEFAULT_TIMING_LABEL;
    // don't lose any precision on float/double timestamps
    return String.valueOf((double) nanos / (double) NANOS_PER_MS);
  }

  /**
   * Used by EngineKougarConnection. The fields are the topology name, the function, Call(Read) or
   * Call(Write), the user, the round-trip ms and the engine-reported ms, for example "topo getX
   * Call(Read) user 12.3 10.0".
   */
  public static String timing(String engineTopologyName, String methodName, boolean updateFlag,
                              String username, long nanos, long kNanos)
  {
    String time = (nanos < 0) ? "0" : time(nanos);
    String kTime = (kNanos < 0) ? "0" : time(kNanos);

    String message = timingFormat(engineTopologyName) + " " + timingFormat(methodName) + " " +
                     timingFormat(rw(updateFlag)) + " " + timingFormat(username) + " " + time + " " + kTime;
    return message;
  }

  public static String timing(IpcConnectionConfiguration config, String methodName, String action, String username, long nanos)
  {
    Integer port = (null != config ? config.getPort() : null);
    return timing((null != config ? config.getName() : null), methodName, (null != config ? config.getHost() : null), (null != port ? String.valueOf(port) : null),
        action, username, nanos);
  }
}
