/*
 * Sends remote function calls described by a RequestCall over pooled IpcConnections and logs how
 * long each step takes. The public call(RequestCall) loop gets a connection through getConnection,
 * which picks the write pool or the read pool, and runs the call through the protected call and
 * then the private call. IpcExceptions become either an EOFException, after the connection is
 * invalidated, or a FunctionCallException, after the connection is marked bad. Failed reads and
 * EOFs are retried with one-second pauses until the pool timeout runs out. The pool manager is
 * fetched lazily and cached, and lastUpdate holds each identity's last write time.
 */
package com.torneno.kougar.driver;

import com.torneno.kougar.driver.exceptions.FunctionCallException;
import com.torneno.kougar.driver.exceptions.IpcException;
import com.torneno.kougar.driver.exceptions.KougarException;
import com.torneno.kougar.driver.exceptions.TcpException;
import com.torneno.kougar.driver.ipc.IpcConnection;
import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;
import com.torneno.kougar.driver.ipc.KomodoResponseField;
import com.torneno.kougar.driver.ipc.RequestCall;
import com.torneno.kougar.driver.pooling.KougarPoolManager;
import com.torneno.kougar.driver.pooling.PoolManagerList;
import com.torneno.services.KougarCredentials;
import com.torneno.util.KougarTimingService;

import java.io.EOFException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * Entry point for Kougar
 * 
 */
public class KougarConnection {
  private static final Logger LOG = Logger.getLogger(KougarConnection.class);
  /**
   * Its own logger name lets the timing lines be switched on and routed apart from LOG.
   */
  private static final Logger TIMING_LOG = Logger.getLogger(KougarConnection.class.getName() + "Timing");

  private static final String RO_TEXT = "Read";
  private static final String RW_TEXT = "Write";

  private KougarConnectionConfiguration config;

  /**
   * Maps a credential identity to the time in milliseconds of its last write. getConnection writes
   * to it, and recentUpdate reads it and removes expired entries.
   */
  private final ConcurrentMap<String, Long> lastUpdate = new ConcurrentHashMap<String, Long>();
  // Lazily obtained from PoolManagerList
  private KougarPoolManager poolManager;

  /** Used for IpcConnection timeouts */
  public final static long MAX_WAIT = -1L;
  /** When waiting for a retry, wait this many milliseconds */
  private static final int RETRY_DELAY_MS = 1000;
  private static final String DEFAULT_TIMING_LABEL = "-";

  /**
   * The servers check matters because the private call reads
   * config.getServers().getInterfaceName() on every request.
   */
  public KougarConnection(KougarConnectionConfiguration config) {
    if (config == null) {
      throw new NullPointerException("config_ cannot be null");
    } else if (config.getServers() == null) {
      throw new NullPointerException("config.connections cannot be null");
    }

    this.config = config;
  }

  /**
   * Turns the update flag into the "Write" or "Read" text used in log actions and error messages.
   */
  private final static String rw(boolean rw) {
    return rw ? RW_TEXT : RO_TEXT;
  }

  /**
   * Timing lines are space-separated fields, so a label holding a space is quoted to stay one
   * field. For example, "Obtain Read Pool Connection" becomes "\"Obtain Read Pool Connection\"",
   * and null becomes "-".
   */
  private static String timingFormat(String label) {
    if (label == null) {
      return DEFAULT_TIMING_LABEL;
    }
    if (label.indexOf(' ') >= 0) {
      return '"' + label + '"';
    }
    return label;
  }

  public static String timing(String connectionId, String methodName, String host, String port, String action, String username, long nanos) {
    return timing(connectionId, methodName, host, port, action, username, nanos, 0);
  }

  /**
   * Builds eight fields: id, method, host, port, action, user, client ms and server ms. A negative
   * duration prints "0" here, not the "-" that time gives. For example, nanos 2500000 and kNanos 0
   * end in "2.5 0.0".
   */
  public static String timing(String connectionId, String methodName, String host, String port, String action, String username, long nanos, long kNanos) {
    String time = nanos>=0 ? time(nanos) : "0";
    String kTime = kNanos>=0 ? time(kNanos) : "0";

    return timingFormat(connectionId) + " " + timingFormat(methodName) + " " + timingFormat(host) + " " + timingFormat(port) + " "
        + timingFormat(action) + " " + timingFormat(username) + " " + time + " " + kTime;
  }

  /**
   * If the connection config is null, the name, host and port print as "-", and the server time is
   * 0 through the seven-argument overload.
   */
  public static String timing(IpcConnectionConfiguration config, String methodName, String action, String username, long nanos) {
    Integer port = (null != config ? config.getPort() : null);
    return timing((null != config ? config.getName() : null), methodName, (null != config ? config.getHost() : null), (null != port ? String.valueOf(port) : null),
        action, username, nanos);
  }

  private static final long NANOS_PER_MS = 1000000;
  private static final double NANOS_PER_MS_DOUBLE = 1000000.0;
  /**
   * Nanoseconds per day (86400 seconds × 1e9). The private call uses it to convert the server's
   * duration, which is given in days.
   */
  private static final double NANOS_PER_DAY_DOUBLE = 8.64E13;
  /**
   * Converts nanoseconds to milliseconds as a decimal string, so 1500000 gives "1.5".
   */
  public static String time(long nanos) {
    if (nanos < 0) {
      return DEFAULT_TIMING_LABEL;
    }
    return String.valueOf((double) nanos / NANOS_PER_MS_DOUBLE);
  }

  /**
   * Returns true while less than replicationTime ms have passed since this identity's last write.
   * With replicationTime 1000 and a write at t=5000, a read at 5600 gives 600 < 1000, so true. At
   * 6000 it gives 1000 >= 1000, so the entry is removed and the method returns false.
   */
  private boolean recentUpdate(KougarCredentials credentials) {
    String identity = credentials.getIdentity();

    // check for recent update (write) operation. if found, we'll penalize perf so
    // we go straight to the primary server which has the guarantee of consistency.
    Long lastUpdateTime = lastUpdate.get(identity);
    if (lastUpdateTime != null) {
      if (System.currentTimeMillis() - lastUpdateTime.longValue() >= config.getReplicationTime()) {
        lastUpdate.remove(identity);
        return false;
      } else {
        return true;
      }
    }

    return false;
  }

  private KougarPoolManager getPoolManager() {
    // Reading the field once into a local means the null check and the returned value come from
    // the same read. PoolManagerList is asked only while the field is null.
    KougarPoolManager localPoolManager = poolManager;
    if (localPoolManager != null) {
      return localPoolManager;
    }
    localPoolManager = PoolManagerList.getPoolManager(config);
    poolManager = localPoolManager;
    return localPoolManager;
  }

  private IpcConnection getConnection(KougarCredentials credentials, boolean writeCall, long wait) {
    if (writeCall) {
      // The write time is recorded before the pool is chosen, so reads from the same identity go
      // to the write pool until replicationTime has passed.
      lastUpdate.put(credentials.getIdentity(), new Long(System.currentTimeMillis()));
    }

    // When writeCall is true, the short-circuit skips recentUpdate, so only reads can cause an
    // expired entry to be removed.
    boolean updateFlag = writeCall || recentUpdate(credentials) || config.isHotBackup();

    KougarPoolManager poolManager = getPoolManager();
    return updateFlag ? poolManager.getWriteConnection(wait) : poolManager.getReadConnection(wait);
  }

  /**
   * Asks the pool manager for one host and port. It records a write time only when a connection
   * comes back. A null result goes on to the protected call, which turns it into a
   * KougarException.
   */
  private IpcConnection getConnection(String host, int port, KougarCredentials credentials, boolean writeCall) {
    IpcConnection pc = getPoolManager().getConnection(host, port);
    if (pc != null) {
      // Update last update time
      if (writeCall) {
        lastUpdate.put(credentials.getIdentity(), new Long(System.currentTimeMillis()));
      }
    }

    return pc;
  }

  public void setConfiguration(KougarConnectionConfiguration config) {
    this.config = config;
  }

  public KougarConnectionConfiguration getConfiguration() {
    return config;
  }

  /** This method calls on the specified server regardless of pooling configuration */
  public Object call(String host, int port, RequestCall requestCall) {
    long start = 0;
    if (TIMING_LOG.isDebugEnabled()) {
      start = System.nanoTime();
    }

    boolean writeCall = requestCall.isUpdateFlag();
    IpcConnection pc = getConnection(host, port, requestCall.getCredentials(), writeCall);
    if (TIMING_LOG.isDebugEnabled() && pc != null) {
      long total = System.nanoTime() - start;
      TIMING_LOG.debug(timing(pc.getConnectionConfiguration().getName(), requestCall.getFunctionName(),
          pc.getConnectionConfiguration().getHost(), String.valueOf(pc.getConnectionConfiguration().getPort()),
          "Obtain " + rw(writeCall) + " Pool Connection", requestCall.getIdentity(), total));
    }
    // A call pinned to one server has no failover, so an EOF becomes a KougarException at once.
    try {
      return call(requestCall, pc);
    } catch (EOFException eof) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("No Failover for this operation.");
      }
      if (writeCall) {
        throw new KougarException("Write pool not found for " + getConfiguration());
      } else {
        throw new KougarException("Read pool not found for " + getConfiguration());
      }
    }
  }

  public Object call(RequestCall requestCall) {
    IpcConnection ipc = null;
    long startTime = System.currentTimeMillis();
    // The first attempt waits with MAX_WAIT (-1). Later attempts wait for the time left in the
    // pool timeout.
    long timeout = MAX_WAIT;

    KougarPoolManager poolManager = getPoolManager();
    long poolTimeout = poolManager.getPoolsTimeout();
    // The body always runs at least once, even when the pool timeout is zero or negative.
    do {
      long start = 0;
      if (TIMING_LOG.isDebugEnabled()) {
        start = System.nanoTime();
      }

      KougarCredentials credentials = requestCall.getCredentials();
      ipc = getConnection(credentials, requestCall.isUpdateFlag(), timeout);
      if (TIMING_LOG.isDebugEnabled()) {
        long total = System.nanoTime() - start;
        TIMING_LOG.debug(timing(ipc.getConnectionConfiguration().getName(), requestCall.getFunctionName(), ipc.getConnectionConfiguration().getHost(),
            String.valueOf(ipc.getConnectionConfiguration().getPort()), "Obtain " + rw(requestCall.isUpdateFlag()) + " Pool Connection", requestCall.getIdentity(),
            total));
        start = System.nanoTime();
      }

      try {
        return call(requestCall, ipc);
      } catch (EOFException e) {
      } catch (FunctionCallException e) {
        // Reads are retried; writes are not
        if (requestCall.isUpdateFlag()) {
          throw e;
        }
      }

      // Time left is measured from before the first attempt. With poolTimeout 20000 and a failure
      // after 300 ms, timeout becomes 19700. The loop stops once it drops to 0 or below.
      timeout = poolTimeout - (System.currentTimeMillis() - startTime);

      try {
        Thread.sleep(RETRY_DELAY_MS);
      } catch (InterruptedException e) {
        // Puts the interrupt flag back so callers can still see it. The retry loop itself goes on.
        Thread.currentThread().interrupt();
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("Failing over, remaining time: " + timeout);
      }
    } while (timeout > 0);

    // After the retries run out, the last connection is marked bad before the failure is reported.
    getPoolManager().badConnection(ipc);
    throw new KougarException((requestCall.isUpdateFlag() ?
    RW_TEXT : RO_TEXT) + " pool not found for " + getConfiguration());
  }

  protected Object call(RequestCall requestCall, IpcConnection pc) throws EOFException {
    if (LOG.isInfoEnabled()) {
      LOG.info("Call " + requestCall.getFunctionName() + " on " + getConfiguration());
    }

    // This check sits before the try, so a null connection is never handed back to the pool.
    if (pc == null) {
      throw new KougarException((requestCall.isUpdateFlag() ?
      RW_TEXT : RO_TEXT) + " pool not found for " + getConfiguration());
    }

    long start = 0;

    try {
      if (TIMING_LOG.isInfoEnabled()) {
        start = System.nanoTime();
      }

      return call(pc, requestCall);
    } catch (IpcException e) {
      // A TcpException caused by an EOFException is treated as a timeout. The connection is
      // invalidated and the bare EOF is rethrown so the callers decide whether to retry.
      if (e instanceof TcpException && ((TcpException) e).getIOException() instanceof EOFException) {
        if (TIMING_LOG.isInfoEnabled()) {
          long total = System.nanoTime() - start;
          TIMING_LOG.info(timing(pc.getConnectionConfiguration().getName(), requestCall.getFunctionName(), pc.getConnectionConfiguration().getHost(),
              String.valueOf(pc.getConnectionConfiguration().getPort()), "Call (" + rw(requestCall.isUpdateFlag()) + ") Timed Out: " + e.getMessage(),
              requestCall.getIdentity(), total));
        }
        // timed out
        if (LOG.isInfoEnabled()) {
          LOG.info("EOFException on " + pc.getConnectionConfiguration() + ", retrying the method: " + requestCall.getFunctionName());
        }

        getPoolManager().invalidateConnection(pc);

        throw (EOFException) ((TcpException) e).getIOException();
      }
      if (TIMING_LOG.isInfoEnabled()) {
        long total = System.nanoTime() - start;
        TIMING_LOG.info(timing(pc.getConnectionConfiguration().getName(), requestCall.getFunctionName(), pc.getConnectionConfiguration().getHost(),
            String.valueOf(pc.getConnectionConfiguration().getPort()), "Call (" + rw(requestCall.isUpdateFlag()) + ") Errored: " + e.getMessage(),
            requestCall.getIdentity(), total));
      }

      // Any other IpcException marks the connection bad and refreshes that host's pool status at
      // once, then is wrapped for the caller.
      getPoolManager().badConnection(pc);
      // Refresh the server status immediately
      PoolManagerList.checkPools(pc.getConnectionConfiguration().getHost());

      throw new FunctionCallException("An IpcException has occurred while invoking the method: " + requestCall.getFunctionName() + " on "
          + pc.getConnectionConfiguration(), e);
    } finally {
      // This runs on every path after a connection was obtained, including after
      // invalidateConnection or badConnection.
      getPoolManager().returnConnection(pc);
    }
  }

  private Object call(IpcConnection connection, RequestCall requestCall) {
    final boolean isInfoLoggingEnabled = TIMING_LOG.isInfoEnabled();
    // Timing is measured if either the info timing log or data-call tracking needs it. Each of
    // those is then checked separately.
    final boolean isTimingEnabled = isInfoLoggingEnabled || KougarTimingService.isDataCallTrackingEnabled();

    long start = 0;
    if (isTimingEnabled) {
      start = System.nanoTime();
    }

    // The update flag sent to the server is true only when the request is an update and the
    // connection itself reports its update flag.
    boolean overrideUpdateFlag = requestCall.isUpdateFlag() ? connection.isUpdateFlag() : false;
    String iname = config.getServers().getInterfaceName();
    Object[] result = connection.call(requestCall, iname, overrideUpdateFlag);

    if (isTimingEnabled) {
      long total = System.nanoTime() - start;

      if (KougarTimingService.isDataCallTrackingEnabled()) {
        final KougarTimingService rdcs = KougarTimingService.getInstance();
        rdcs.logDataCall(connection.getConnectionConfiguration().getName(), requestCall.getFunctionName(), requestCall.getIdentity(), total, requestCall.getParams());
      }

      if (isInfoLoggingEnabled) {
        // the server reports its duration in days
        long kTiming = (long) (NANOS_PER_DAY_DOUBLE *
            (Double) KomodoResponseField.IDX_KOMODO_API_RESULT_DURATION.get(result));
        TIMING_LOG.info(timing(connection.getConnectionConfiguration().getName(), requestCall.getFunctionName(), connection.getConnectionConfiguration().getHost(),
            String.valueOf(connection.getConnectionConfiguration().getPort()), "Call (" + rw(requestCall.isUpdateFlag()) + ")", requestCall.getIdentity(), total,
            kTiming));
      }
    }

    // Callers get only the value field of the response array.
    return KomodoResponseField.IDX_KOMODO_API_RESULT_VALUE.get(result);
  }

  public PoolInfo[] getPoolInfo() {
    return getPoolManager().getPoolInfo();
  }

  /**
   * poolsReady, updateConfig and reactivateServer share the instance lock, but the call methods do
   * not take it.
   */
  public synchronized boolean poolsReady() {
    return getPoolManager().poolsReady();
  }

  public synchronized void updateConfig(KougarConnectionConfiguration value) {
    if (value == null) {
      throw new NullPointerException("config_ cannot be null");
    } else if (value.getServers() == null) {
      throw new NullPointerException("config.connections cannot be null");
    }

    // The pool manager is reset with the old config before the new one is stored. The cached
    // poolManager field is kept.
    getPoolManager().reset(config);
    this.config = value;
  }

  public synchronized void reactivateServer(String host, int port) {
    getPoolManager().activateServer(host, port);
  }

  /** Returns the configuration's multiple flag, or false if there is no configuration */
  public boolean isMultiple() {
    // setConfiguration accepts null, which is why config is checked here.
    return config != null ? config.isMultiple() : false;
  }

  @Override
  public String toString() {
    return "KougarConnection [config=" + config + ", lastUpdate=" + lastUpdate + "]";
  }
}
