package com.torneno.kougar.driver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class KougarConnectionConfiguration implements Cloneable {
  public final static int DEFAULT_POOL_MAX_WAIT = 20000;
  private final static Logger LOG = Logger.getLogger(KougarConnectionConfiguration.class);
  /** Default replication time, in milliseconds */
  private final static long DEFAULT_REPLICATION_TIME = 1000L;
  private final static int DEFAULT_REESTABLISHMENT_INTERVAL = 60000;
  private final static int DEFAULT_SOCKET_TIMEOUT = 5 * 60 * 1000;
  private final static boolean DEFAULT_HOT_BACKUP = false;
  private final static long DEFAULT_QUERY_TO_PRIMARY = 120L;

  private String id;

  // connection info.
  private Servers servers;
  private String errorFile;
  private long replicationTime = DEFAULT_REPLICATION_TIME;
  private int reestablishmentInterval = DEFAULT_REESTABLISHMENT_INTERVAL;
  private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
  private boolean hotBackup = DEFAULT_HOT_BACKUP;
  private long queryToPrimaryPercent = DEFAULT_QUERY_TO_PRIMARY;
  private boolean sendCredentials;

  private Map<String, ThrowableDescriptor> errorMap;

  private GenericObjectPool.Config pooling;
  private PoolingAttributes poolingAttributes;

  private boolean multiple;

  public KougarConnectionConfiguration() {
  }

  public KougarConnectionConfiguration(String id) {
    setId(id);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    KougarConnectionConfiguration copy;
    copy = (KougarConnectionConfiguration) super.clone();
    copy.id = id;
    copy.errorFile = errorFile;
    copy.replicationTime = replicationTime;
    copy.reestablishmentInterval = reestablishmentInterval;
    copy.socketTimeout = socketTimeout;
    copy.hotBackup = hotBackup;
    copy.queryToPrimaryPercent = queryToPrimaryPercent;
    copy.sendCredentials = sendCredentials;
    copy.servers = servers != null ? (Servers) servers.clone() : null;
    copy.multiple = multiple;
    if (errorMap == null) {
      copy.errorMap = null;
    } else {
      copy.errorMap = new HashMap<String, ThrowableDescriptor>();
      copy.errorMap.putAll(errorMap);
    }
    copy.poolingAttributes = (poolingAttributes != null) ? (PoolingAttributes) poolingAttributes
        .clone() : null;
    if (pooling == null) {
      copy.pooling = null;
    } else {
      copy.pooling = new GenericObjectPool.Config();
      copy.pooling.maxIdle = pooling.maxIdle;
      copy.pooling.minIdle = pooling.minIdle;
      copy.pooling.maxActive = pooling.maxActive;
      copy.pooling.maxWait = pooling.maxWait;
      copy.pooling.whenExhaustedAction = pooling.whenExhaustedAction;
      copy.pooling.testOnBorrow = pooling.testOnBorrow;
      copy.pooling.testOnReturn = pooling.testOnReturn;
      copy.pooling.testWhileIdle = pooling.testWhileIdle;
      copy.pooling.timeBetweenEvictionRunsMillis = pooling.timeBetweenEvictionRunsMillis;
      copy.pooling.numTestsPerEvictionRun = pooling.numTestsPerEvictionRun;
      copy.pooling.minEvictableIdleTimeMillis = pooling.minEvictableIdleTimeMillis;
    }
    return copy;
  }

  /**
   * Gets the id
   * 
   * @return Returns a String
   */
  @XmlAttribute
  public String getId() {
    return id;
  }

  /**
   * Sets the id
   * 
   * @param id The id to set
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * Marks whether there are multiple servers for this id, whether or not there is more than one in
   * the XML.
   */
  public void setMultiple(boolean state) {
    multiple = state;
  }

  /**
   * Returns true if there are multiple servers for this id, whether or not there is more than one
   * in the XML.
   */
  public boolean isMultiple() {
    return multiple;
  }

  /**
   * Gets the servers
   * 
   * @return Returns a Servers
   */
  @XmlElement
  public Servers getServers() {
    return servers;
  }

  /**
   * Sets the servers
   * 
   * @param servers The servers to set
   */
  public void setServers(Servers servers) {
    this.servers = servers;
  }

  /**
   * Gets the reestablishmentInterval
   * 
   * @return Returns a int
   */
  @XmlElement
  public int getReestablishmentInterval() {
    return reestablishmentInterval;
  }

  /**
   * Sets the reestablishmentInterval
   * 
   * @param reestablishmentInterval The reestablishmentInterval to set
   */
  public void setReestablishmentInterval(int reestablishmentInterval) {
    this.reestablishmentInterval = reestablishmentInterval;
  }

  /**
   * @return time out for sockets, in milliseconds
   */
  @XmlElement
  public int getSocketTimeout() {
    return socketTimeout;
  }

  /**
   * @param socketTimeout time out for sockets, in milliseconds
   */
  public void setSocketTimeout(int socketTimeout) {
    this.socketTimeout = socketTimeout;
  }

  /**
   * Returns true if requests should always go to the primary server instead of to replicas.
   */
  @XmlElement
  public boolean isHotBackup() {
    return hotBackup;
  }

  public void setHotBackup(boolean hotBackup) {
    this.hotBackup = hotBackup;
  }

  /** The percentage of reads that should go to the primary server */
  @XmlElement
  public long getQueryToPrimaryPercent() {
    return queryToPrimaryPercent;
  }

  /** Use this percentage for how many requests should go to the primary server (as part of all requests) */
  public void setQueryToPrimaryPercent(long queryToPrimaryPercent) {
    this.queryToPrimaryPercent = queryToPrimaryPercent;
  }

  /**
   * Determines whether authenticating to the remote server should pass the user's credentials in addition to the chain
   * username
   * 
   * @return true if the username and password are to be sent to the remote system. Defaults to false.
   */
  @XmlElement
  public boolean isSendCredentials() {
    return sendCredentials;
  }

  /**
   * Determines whether authenticating to the remote server should pass the user's credentials in addition to the chain
   * username
   * 
   * @param sendCredentials true if the username and password are to be sent to the remote system. Defaults to false.
   */
  public void setSendCredentials(boolean sendCredentials) {
    this.sendCredentials = sendCredentials;
  }

  /**
   * @return the error file name.
   */
  @XmlElement
  public String getErrorFile() {
    return errorFile;
  }

  public void setErrorFile(String errorFile) {
    this.errorFile = errorFile;
  }

  /**
   * Returns the preferred delay between a write and its replication to read servers. This defaults to
   * {@link #DEFAULT_REPLICATION_TIME}
   */
  @XmlElement
  public long getReplicationTime() {
    return replicationTime;
  }

  public void setReplicationTime(long replicationTime) {
    this.replicationTime = replicationTime;
  }

  @XmlTransient
  public Map<String, ThrowableDescriptor> getErrors() {
    if (errorMap == null || errorMap.isEmpty()) {
      errorMap = parseErrorFile(getErrorFile());
    }

    return errorMap;
  }

  @XmlTransient
  public GenericObjectPool.Config getPooling() {
    if (pooling == null) {
      pooling = createDefaultPoolConfig();

      if (getPoolingAttributes() != null) {
        pooling.maxWait = getPoolingAttributes().maxWait;
        pooling.maxIdle = getPoolingAttributes().maxIdle;
        pooling.maxActive = getPoolingAttributes().maxActive;
        pooling.minIdle = getPoolingAttributes().minIdle;
      }
    }

    return pooling;
  }

  @XmlElement(name = "pooling")
  private PoolingAttributes getPoolingAttributes() {
    return poolingAttributes;
  }

  public void setPoolingAttributes(PoolingAttributes pool) {
    this.poolingAttributes = pool;
  }

  private Map<String, ThrowableDescriptor> parseErrorFile(String filename) {
    Map<String, ThrowableDescriptor> errors = new HashMap<String, ThrowableDescriptor>();

    InputStream is = null;

    try {
      is = getClass().getResourceAsStream(filename);
      if (is == null) {
        is = new FileInputStream(filename);
      }

      BufferedReader r = new BufferedReader(new InputStreamReader(is));

      String line;
      int i = 1;
      String key;
      String message;
      String className;

      while (null != (line = r.readLine())) {
        int idxEqual = line.indexOf('=');
        if (idxEqual == -1) {
          LOG.error("Error: " + filename + ", line " + i + ". No mapping specified. File ignored.");
          break;
        }

        key = line.substring(0, idxEqual);

        try {
          int idxColon = line.indexOf(":", idxEqual);
          if (idxColon != -1) {
            message = line.substring(idxColon + 1).trim();
            className = line.substring(idxEqual + 1, idxColon);
          } else {
            message = key.trim();
            className = line.substring(idxEqual + 1);
            LOG.error("Error file <" + filename + "> is not in the correct format on the line <"
                + i + ">. Please use the format 'ERRORCODE=CLASSNAME:ERRORMESSAGE'.  Offending line: " + line);
          }

          errors.put(key, new ThrowableDescriptor(className, message));
        } catch (Exception e) {
          LOG.error(e, e);
        }
        i++;
      }
    } catch (FileNotFoundException e) {
      String msg = e.getMessage().replace('\\', '/');
      if (filename.charAt(0) != '/') {
        // assume the filename is a relative path and they should've used '/'
        msg += String.format(". Did you mean to use '/%s'?", filename);
      }

      LOG.warn(msg, e);
    } catch (IOException e) {
      LOG.warn(e, e);
    } catch (Exception e) {
      LOG.error(e, e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
          LOG.error(e, e);
        }
      }
    }

    return errors;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("KougarConnectionConfiguration [");
    try {
      sb.append("id=" + id);

      if (servers != null) {
        sb.append(", servers = " + servers);
      }

      if (errorFile != null) {
        sb.append(", errorFile=" + errorFile);
      }
      if (replicationTime != DEFAULT_REPLICATION_TIME) {
        sb.append(", replicationTime=" + replicationTime);
      }
      if (reestablishmentInterval != DEFAULT_REESTABLISHMENT_INTERVAL) {
        sb.append(", reestablishmentInterval=" + reestablishmentInterval);
      }
      if (socketTimeout != DEFAULT_SOCKET_TIMEOUT) {
        sb.append(", socketTimeout=" + socketTimeout);
      }
      if (hotBackup != DEFAULT_HOT_BACKUP) {
        sb.append(", hotBackup=" + hotBackup);
      }
      if (queryToPrimaryPercent != DEFAULT_QUERY_TO_PRIMARY) {
        sb.append(", queryToPrimaryPercent=" + queryToPrimaryPercent);
      }
      if (sendCredentials) {
        sb.append(", sendCredentials=" + sendCredentials);
      }
    } catch (RuntimeException e) {
      // Do nothing to prevent cascading errors
    }
    sb.append(']');
    return sb.toString();
  }

  private static GenericObjectPool.Config createDefaultPoolConfig() {
    GenericObjectPool.Config poolConfig = new GenericObjectPool.Config();

    poolConfig.maxActive = 3; // no more than 3 pools per node
    poolConfig.maxIdle = -1;
    poolConfig.maxWait = -1;
    poolConfig.maxWait = DEFAULT_POOL_MAX_WAIT; // 20 seconds is still a lot to wait
    poolConfig.minEvictableIdleTimeMillis = -1; // do not evict pools from idle, or disconnect them
    poolConfig.testOnBorrow = true; // be conservative, test every time
    poolConfig.testOnReturn = true; // be conservative, test every time
    poolConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_FAIL; // fail when the pool is exhausted

    return poolConfig;
  }

  /** Pooling settings read from the "pooling" element. */
  static class PoolingAttributes implements Cloneable {
    @XmlElement
    int maxWait;
    @XmlElement
    int maxIdle;
    @XmlElement
    int maxActive;
    @XmlElement
    int minIdle;

    @Override
    public Object clone() throws CloneNotSupportedException {
      return super.clone();
    }
  }
}
