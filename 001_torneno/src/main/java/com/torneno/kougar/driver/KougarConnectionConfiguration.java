/*
 * Mutable per-engine connection settings for the EngineId fixed at construction, with defaults for
 * replication time, reconnect interval, socket timeout, hot backup and the query-to-primary
 * percent. Pool settings are created the first time getPooling is called. toString prints only the
 * values that differ from their defaults, and equals and hashCode compare the id and those five
 * values but not the pool settings.
 */
package com.torneno.kougar.driver;

import com.appian.komodo.config.EngineId;

import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;

import java.util.List;
import java.util.Objects;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/**
 * Configuration for the timeouts, etc for a {@code KougarConnection}.
 */
public class KougarConnectionConfiguration {

  /** Default max wait time to get a connection from a pool. */
  public static final int DEFAULT_POOL_MAX_WAIT = 20000;
  private static final Logger LOG = Logger.getLogger(KougarConnectionConfiguration.class);

  public static final long DEFAULT_REPLICATION_TIME = 1000L;

  /** Default time in ms before re-established connection to engine. */
  private static final int DEFAULT_REESTABLISHMENT_INTERVAL = 60000;

  /** Default socket timeout. */
  private static final int DEFAULT_SOCKET_TIMEOUT = 300000;

  /** Default value for if backup engine is hot. */
  private static final boolean DEFAULT_HOT_BACKUP = false;

  /** Default percent of expected query time to query the primary. */
  private static final long DEFAULT_QUERY_TO_PRIMARY = 120;

  /** The id. */
  private EngineId id;

  private long replicationTime = DEFAULT_REPLICATION_TIME;

  /** Time in ms before re-established connection to engine. */
  private int reestablishmentInterval = DEFAULT_REESTABLISHMENT_INTERVAL;

  /** Time in ms before timeout. */
  private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;

  /** Is the backup engine to be queried while the primary contiunues to work. */
  private boolean hotBackup = DEFAULT_HOT_BACKUP;

  /**
   * Percent value where value > 100 to denote percent. Expected time to query primary.
   * given <code>Tq</code> = estimated query time and <code>Tr</code> = time to replicate
   * from primary to backup; <code>%query_to_primary > (Tr / Tq) * 100</code> to be safe.
   * Stored as a percent to avoid floating point.
   */
  private long queryToPrimaryPercent = DEFAULT_QUERY_TO_PRIMARY;

  /** Pooling settings. */
  private GenericObjectPool.Config pooling;

  /** The engine's servers, set from the topology. */
  private List<IpcConnectionConfiguration> servers;

  /**
   * Constructor.
   *
   * @param id the id
   */
  public KougarConnectionConfiguration(EngineId id) {
    // id is never reassigned; equals, hashCode and toString all accept a null id.
    this.id = id;
  }

  public EngineId getId() {
    return id;
  }

  public int getReestablishmentInterval() {
    return reestablishmentInterval;
  }

  public void setReestablishmentInterval(int reestablishmentInterval) {
    this.reestablishmentInterval = reestablishmentInterval;
  }

  public int getSocketTimeout() {
    return socketTimeout;
  }

  public void setSocketTimeout(int socketTimeout) {
    this.socketTimeout = socketTimeout;
  }

  public boolean isHotBackup() {
    return hotBackup;
  }

  public void setHotBackup(boolean hotBackup) {
    this.hotBackup = hotBackup;
  }

  public long getQueryToPrimaryPercent() {
    return queryToPrimaryPercent;
  }

  /**
   * No range check is made. With the default of 120, the rule in the field comment holds while
   * Tr/Tq stays below 1.2; for example Tr 1000 and Tq 1000 give 100, which is under 120.
   */
  public void setQueryToPrimaryPercent(long queryToPrimaryPercent) {
    this.queryToPrimaryPercent = queryToPrimaryPercent;
  }

  public long getReplicationTime() {
    return replicationTime;
  }

  public void setReplicationTime(long replicationTime) {
    this.replicationTime = replicationTime;
  }

  public List<IpcConnectionConfiguration> getServers() {
    return servers;
  }

  public void setServers(List<IpcConnectionConfiguration> servers) {
    this.servers = servers;
  }

  public GenericObjectPool.Config getPooling() {
    // Built on the first call and cached, and the same mutable Config is returned after that, so
    // changes to its public fields stay for later callers.
    if (pooling == null) {
      pooling = createDefaultPoolConfig();
    }

    return pooling;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append("KougarConnectionConfiguration [");
    // The appends can fail only through id's toString, which this try absorbs so the closing
    // bracket is still written.
    try {
      sb.append("id=").append(id);
      // Fields left at their defaults are omitted, so setting only socketTimeout to 1000 gives
      // "KougarConnectionConfiguration [id=..., socketTimeout=1000]".
      if (replicationTime != DEFAULT_REPLICATION_TIME) {
        sb.append(", replicationTime=").append(replicationTime);
      }
      if (reestablishmentInterval != DEFAULT_REESTABLISHMENT_INTERVAL) {
        sb.append(", reestablishmentInterval=").append(reestablishmentInterval);
      }
      if (socketTimeout != DEFAULT_SOCKET_TIMEOUT) {
        sb.append(", socketTimeout=").append(socketTimeout);
      }
      if (hotBackup != DEFAULT_HOT_BACKUP) {
        sb.append(", hotBackup=").append(hotBackup);
      }
      if (queryToPrimaryPercent != DEFAULT_QUERY_TO_PRIMARY) {
        sb.append(", queryToPrimaryPercent=").append(queryToPrimaryPercent);
      }
    } catch (RuntimeException e) {
      // this is safe to ignore
    }
    sb.append(']');

    return sb.toString();
  }

  private static GenericObjectPool.Config createDefaultPoolConfig() {
    GenericObjectPool.Config poolConfig = new GenericObjectPool.Config();
    // At most three objects are active at once. In commons-pool, a maxIdle of -1 means no idle cap
    // and a minEvictableIdleTimeMillis of -1 turns off eviction by idle time; objects are also
    // validated on borrow and on return.
    poolConfig.maxActive = 3;
    poolConfig.maxIdle = -1;
    poolConfig.maxWait = -1L;
    poolConfig.maxWait = DEFAULT_POOL_MAX_WAIT;
    poolConfig.minEvictableIdleTimeMillis = -1L;
    poolConfig.testOnBorrow = true;
    poolConfig.testOnReturn = true;
    // When all three are in use, borrowing fails at once with NoSuchElementException instead of
    // waiting.
    poolConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_FAIL;
    return poolConfig;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    // Compares getClass, so a subclass instance never equals a base instance.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    KougarConnectionConfiguration that = (KougarConnectionConfiguration) o;

    // Pooling is not compared, so two configurations that differ only in pool settings are equal;
    // hashCode uses the same fields to stay consistent.
    return replicationTime == that.replicationTime &&
        reestablishmentInterval == that.reestablishmentInterval &&
        socketTimeout == that.socketTimeout &&
        hotBackup == that.hotBackup &&
        queryToPrimaryPercent == that.queryToPrimaryPercent &&
        Objects.equals(id, that.id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, replicationTime, reestablishmentInterval, socketTimeout, hotBackup, queryToPrimaryPercent);
  }
}
