/*
 * Sends engine requests over pooled IPC connections, choosing between the read and write pools and
 * failing over until the pool timeout runs out. internalCall picks a connection through
 * getIpcConnection and hands it to call(EngineRequest, IpcConnection). That method wraps the
 * private call that does the IPC and timing, and turns IPC errors into either an EOFException,
 * which leads to a retry, or a FunctionCallException. Last-update times are kept per identity in a
 * concurrent map shared by all calling threads. They send reads from an identity that recently
 * wrote to the write pool until the replication time passes. The pool manager is fetched lazily
 * from PoolManagerList and cached.
 */
package com.torneno.kougar.driver;

import com.appian.komodo.api.EngineCredentials;
import com.appian.komodo.api.EngineRequest;
import com.appian.komodo.api.EngineResponse;
import com.torneno.kougar.driver.exceptions.KougarException;
import com.appian.komodo.config.EngineId;
import com.torneno.kougar.driver.exceptions.FunctionCallException;
import com.torneno.kougar.driver.exceptions.IpcException;
import com.torneno.kougar.driver.exceptions.ReadRequestRejectedException;
import com.torneno.kougar.driver.exceptions.TcpException;
import com.torneno.kougar.driver.ipc.IpcConnection;
import com.torneno.kougar.driver.ipc.KomodoResponseField;
import com.torneno.kougar.driver.pooling.KougarPoolManager;
import com.torneno.kougar.driver.pooling.PoolManagerList;
import com.torneno.util.KougarTimingService;
import com.google.common.annotations.VisibleForTesting;

import java.io.EOFException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

public class LegacyKougarConnection extends KougarConnection {

  private static final Logger LOG = Logger.getLogger(LegacyKougarConnection.class);

  private static final String RO_TEXT= "Read";
  private static final String RW_TEXT= "Write";

  /**
   * This is the timeout passed on the first pool request of each internalCall; later attempts pass
   * the remaining time instead.
   */
  public static final long MAX_WAIT = -1;
  private static final int DEFAULT_RETRY_BACKOFF_MS = 1000;

  private KougarConnectionConfiguration config;

  /**
   * Maps a credential identity to the wall-clock milliseconds of its latest update request.
   */
  private final ConcurrentMap<String,Long> lastUpdate = new ConcurrentHashMap<>();
  private KougarPoolManager poolManager;

  /**
   * This is the sleep between failover attempts; it is skipped once a rejected read forces retries
   * onto the write pool.
   */
  private int retryBackoffMs = DEFAULT_RETRY_BACKOFF_MS;

  /**
   * 86,400 seconds times 10^9 converts a duration given as a fraction of a day into nanoseconds;
   * for example, 0.5 becomes 43,200,000,000,000.
   */
  private static final double NANOS_PER_DAY_DOUBLE = 86_400_000_000_000D;

  public LegacyKougarConnection(final KougarConnectionConfiguration config) {
    if (config == null) {
      throw new NullPointerException("config_ cannot be null");
    }
    if (config.getServers() == null) {
      throw new NullPointerException("config.connections cannot be null");
    }

    this.config = config;
  }

  @VisibleForTesting
  protected LegacyKougarConnection(LegacyKougarConnection connection) {
    // The copy shares the source's configuration but starts with its own empty lastUpdate map and
    // no cached pool manager.
    this(connection.config);
  }


  private static final String rw(boolean rw) {
    return rw ? RW_TEXT : RO_TEXT;
  }

  /**
   * Returns true while the identity's last update is younger than the replication time. Once that
   * time has passed, the entry is removed so it stops influencing routing. For example, with a
   * replication time of 5000 ms and an update at t=0, a check at t=3000 returns true, and a check
   * at t=5000 removes the entry and returns false.
   */
  private boolean recentUpdate(final EngineCredentials credentials_) {
    final String identity=credentials_.getIdentity();
    Long l=lastUpdate.get(identity);
    if (l != null) {
      if (System.currentTimeMillis()-l.longValue()>=config.getReplicationTime()) {
        lastUpdate.remove(identity);
      } else {
        return true;
      }
    }
    return false;
  }

  /**
   * Lazily obtains the pool manager for this connection's configuration.
   * @return the pool manager
   */
  private KougarPoolManager getPoolManager() {
    // The field is read once into a local so the null check and the returned value agree.
    KougarPoolManager localPoolManager = poolManager;
    if (localPoolManager != null) {
      return localPoolManager;
    }
    localPoolManager = PoolManagerList.getPoolManager(config);
    poolManager = localPoolManager;
    return localPoolManager;
  }

  private void adjustLastUpdateTime(final EngineRequest engineRequest, final EngineCredentials credentials) {
    // Only update requests stamp the time; recentUpdate later reads that stamp.
    if (engineRequest.getUpdateFlag()) {
      lastUpdate.put(credentials.getIdentity(), Long.valueOf(System.currentTimeMillis()));
    }
  }

  private IpcConnection getIpcConnection(boolean useWriteConnection, EngineCredentials credentials, long timeout) {
    KougarPoolManager poolManager = getPoolManager();
    // The write pool is used for updates, for forced retries after a rejected read, for a recent
    // update by the same identity, or whenever the configuration is a hot backup; all other
    // requests go to the read pool.
    if (useWriteConnection || recentUpdate(credentials) || config.isHotBackup()) {
      return poolManager.getWriteConnection(timeout);
    } else {
      return poolManager.getReadConnection(timeout);
    }
  }

  @Override
  protected EngineResponse internalCall(final EngineRequest engineRequest) {
    long startTime = System.currentTimeMillis();
    // The first attempt waits MAX_WAIT; later iterations replace this with the remaining time
    // computed below.
    long timeout = MAX_WAIT;

    KougarPoolManager poolManager = getPoolManager();
    long poolTimeout = poolManager.getPoolsTimeout();
    IpcConnection ipc = null;
    boolean forceRetryOnPrimary = false;
    do {
      long start = 0;
      Logger timingLog = KougarTimingUtils.getTimingLog(engineRequest.getFunctionName());
      if (timingLog.isDebugEnabled()) {
        start = System.nanoTime();
      }
      EngineCredentials credentials = engineRequest.getCredentials();
      // This runs on every attempt, so a retried update refreshes the identity's stamp each time.
      adjustLastUpdateTime(engineRequest, credentials);
      // Once forceRetryOnPrimary is set, it stays true, so every later attempt in this call goes
      // to the write pool.
      ipc = getIpcConnection(engineRequest.getUpdateFlag() || forceRetryOnPrimary, credentials, timeout);

      if (timingLog.isDebugEnabled()) {
        long total = System.nanoTime() - start;
        timingLog.debug(
            KougarTimingUtils.timing(
                ipc.getConnectionConfiguration().getName(),
                engineRequest.getFunctionName(),
                ipc.getConnectionConfiguration().getHost(),
                String.valueOf(ipc.getConnectionConfiguration().getPort()),
                "Obtain " + rw(engineRequest.getUpdateFlag()) + " Pool Connection",
                engineRequest.getIdentity(), total));
      }

      try {
        // A successful call returns at once; only the caught exceptions below let the loop
        // continue.
        return call(engineRequest, ipc);
      } catch (EOFException e) {
        // ignore
      } catch (ReadRequestRejectedException re) {
        // A rejected read is retried on the write pool, and without the backoff sleep.
        forceRetryOnPrimary = true;
        if (LOG.isDebugEnabled()) {
          LOG.debug("Retrying rejected read request: " + re.getMessage());
        }
      } catch (FunctionCallException e) {
        // Update requests are not retried after a FunctionCallException; read requests go on to
        // the next attempt.
        if (engineRequest.getUpdateFlag()) {
          throw e;
        }
        //Fall through in case of Read transactions
      }

      // The remaining time is the pool timeout minus the time elapsed since the call began, and it
      // is measured before the sleep. For example, with a pool timeout of 1500 ms and a failure
      // after 200 ms, the timeout is 1300 and the loop continues even though the 1000 ms sleep
      // leaves about 300 ms.
      timeout = poolTimeout - (System.currentTimeMillis() - startTime);
      // On forceRetryOnPrimary, don't back off (don't sleep)
      if (!forceRetryOnPrimary) {
        try {
          Thread.sleep(this.retryBackoffMs);
        } catch (InterruptedException e) {
          // The interrupt flag is restored before the call is aborted, so callers can still see
          // the interruption.
          Thread.currentThread().interrupt();
          throw new KougarException(e);
        }
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("Failing over, remaining time: " + timeout);
      }
    } while (timeout > 0);

    // After the time runs out, the connection from the last attempt is reported as bad before the
    // failure is thrown.
    getPoolManager().badConnection(ipc);
    throw new KougarException((engineRequest.getUpdateFlag() ? "Write" : "Read") + " pool not found for " + config);
  }

  /**
   * Fails fast with KougarException when no pooled connection was obtained. On a TCP end-of-file,
   * it invalidates the connection and rethrows the EOFException so that internalCall retries. Any
   * other IpcException marks the connection bad, asks PoolManagerList to check the pools for that
   * host, and is rethrown as FunctionCallException.
   */
  protected EngineResponse call(final EngineRequest engineRequest, final IpcConnection pc) throws EOFException {
    if (LOG.isInfoEnabled()) {
      LOG.info("Call " + engineRequest.getFunctionName() + " on " + config);
    }
    // This check sits before the try block, so a null connection never reaches returnConnection in
    // the finally.
    if(pc == null) {
      throw new KougarException((engineRequest.getUpdateFlag() ? "Write" : "Read") + " pool not found for " + config);
    }

    long start = 0;
    Logger timingLog = KougarTimingUtils.getTimingLog(engineRequest.getFunctionName());
    try {
      if (timingLog.isInfoEnabled()) {
        start = System.nanoTime();
      }
      return call(pc, engineRequest, timingLog);
    } catch (IpcException e) {
      // Only an EOFException wrapped in a TcpException counts as retryable; every other IPC
      // failure takes the error path below.
      if (e instanceof TcpException && ((TcpException)e).getIOException() instanceof EOFException) {
        if (timingLog.isInfoEnabled()) {
          long total = System.nanoTime() - start;
          timingLog.info(
              KougarTimingUtils.timing(pc.getConnectionConfiguration().getName(),
              engineRequest.getFunctionName(),
              pc.getConnectionConfiguration().getHost(),
              String.valueOf(pc.getConnectionConfiguration().getPort()),
              "Call (" + rw(engineRequest.getUpdateFlag()) + ") Timed Out: " + e.getMessage(),
              engineRequest.getIdentity(), total));
        }

        if ( LOG.isInfoEnabled() ) {
          LOG.info("EOFException on " + pc.getConnectionConfiguration() + ", retrying the method: " + engineRequest.getFunctionName());
        }
        getPoolManager().invalidateConnection(pc);
        throw (EOFException)((TcpException)e).getIOException();
      }

      if (timingLog.isInfoEnabled()) {
        long total = System.nanoTime() - start;
        timingLog.info(
            KougarTimingUtils.timing(
                pc.getConnectionConfiguration().getName(),
                engineRequest.getFunctionName(),
                pc.getConnectionConfiguration().getHost(),
                String.valueOf(pc.getConnectionConfiguration().getPort()),
                "Call (" + rw(engineRequest.getUpdateFlag()) + ") Errored: " + e.getMessage(),
                engineRequest.getIdentity(),
                total));
      }
      getPoolManager().badConnection(pc);
      PoolManagerList.checkPools(pc.getConnectionConfiguration().getHost());
      throw new FunctionCallException("An IpcException has occurred while invoking the method: "+engineRequest.getFunctionName() + " on " + pc.getConnectionConfiguration(), e);
    } finally {
      // The connection is handed back to the pool on success and on every exception path,
      // including after invalidateConnection or badConnection.
      getPoolManager().returnConnection(pc);
    }
  }

  /**
   * Timing is measured only when the info timing log or data-call tracking is on; otherwise the
   * call runs without clock reads.
   */
  private EngineResponse call(final IpcConnection connection, final EngineRequest engineRequest, Logger timingLog) {
    boolean isInfoLoggingEnabled = timingLog.isInfoEnabled();
    boolean isTimingEnabled = isInfoLoggingEnabled || KougarTimingService.isDataCallTrackingEnabled();
    long start = 0;
    if (isTimingEnabled) {
      start = System.nanoTime();
    }

    final Object[] result = connection.call(engineRequest);

    if (isTimingEnabled) {
      long total = System.nanoTime() - start;

      if (KougarTimingService.isDataCallTrackingEnabled()) {
        KougarTimingService.getInstance().logDataCall(
            connection.getConnectionConfiguration().getName(),
            engineRequest.getFunctionName(),
            engineRequest.getIdentity(),
            total,
            engineRequest.getParams());
      }

      if (isInfoLoggingEnabled) {
        // The engine-reported duration is read from the result as a fraction of a day and
        // converted to nanoseconds; for example, 1.0E-6 becomes 86,400,000 ns, which is 86.4 ms.
        long kTiming = (long)(NANOS_PER_DAY_DOUBLE * ((Double)KomodoResponseField.IDX_KOMODO_API_RESULT_DURATION.get(result)));
        timingLog.info(
            KougarTimingUtils.timing(connection.getConnectionConfiguration().getName(),
            engineRequest.getFunctionName(),
            connection.getConnectionConfiguration().getHost(),
            String.valueOf(connection.getConnectionConfiguration().getPort()),
            "Call (" + rw(engineRequest.getUpdateFlag()) + ")",
            engineRequest.getIdentity(), total, kTiming));
      }
    }

    return EngineResponse.from(result);
  }

  @Override
  public synchronized boolean isPrimaryAvailable() {
    // This delegates to the pool manager's readiness check, under this object's lock.
    return getPoolManager().poolsReady();
  }

  @Override
  public String toString() {
    return "KougarConnection [config=" + config + ", lastUpdate=" + lastUpdate + "]";
  }

  @Override
  public EngineId getEngineId() {
    return config.getId();
  }
}
