/*
 * Manages the connection pools for one driver configuration: one pool per configured server, at
 * most one of them the primary, held in a ConcurrentPools that serves read and write connections.
 * initPools builds the pools, both at construction and in reset, which swaps them in under the
 * shared lock. Servers are deactivated through badConnection or a CheckActivePools thread that
 * probes active pools. A shared daemon Timer runs CheckInvalidConnections every reestablishment
 * interval to reactivate inactive pools and to find a primary when none is set. Changes to pool
 * state and to the primary go through getLockObject.
 */
package com.torneno.kougar.driver.pooling;

import com.torneno.kougar.driver.KougarConnectionConfiguration;
import com.torneno.kougar.driver.PoolInfo;
import com.torneno.kougar.driver.Servers;
import com.torneno.kougar.driver.exceptions.KougarException;
import com.torneno.kougar.driver.ipc.IpcConnection;
import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;
import com.torneno.kougar.driver.pooling.concurrent.ConcurrentPools;
import com.torneno.kougar.driver.pooling.concurrent.KougarPools;
import com.torneno.kougar.mapper.GateWayInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * JDBC Driver connection-pooling implementation
 */
public class PoolManager implements KougarPoolManager {
	private static final Logger LOG = Logger.getLogger(PoolManager.class);
    /**
     * Pause in ms after a probe pass; checkingActivePools stays true for that time, so no new
     * check can start during it.
     */
    private static final long WAIT_FOR_NEXT_SRE = 30000;
    /**
     * One daemon Timer shared by every PoolManager, so its thread never keeps the JVM alive and
     * all managers' reactivation tasks run on it in turn.
     */
    private static final Timer POOLMANAGER_TIMER = new Timer(true);
    private static final long POOLMANAGER_TIMER_DELAY = 5000;    
    private static final String CIC_THREAD_NAME_BASE = "Appian PoolManager.CheckInvalidConnections - ";
    /**
     * Starts at -1 so the first run is named with suffix 0; the counter is shared across managers.
     */
    private static AtomicInteger cicCounter = new AtomicInteger(-1);
    private String serverId;
    private int reconnectAttemptInterval;
    /**
     * Read-to-primary percentage from the configuration; only stored and returned here.
     */
    private long readFactor;
	private boolean singleServer = false;
	private ConcurrentPools pools;
	private long poolsTimeout;
    /**
     * Prevents overlapping CheckActivePools threads: it is set under the lock in checkActivePools
     * and cleared when that thread ends.
     */
    private boolean checkingActivePools;
    /**
     * Kept so setReestablishmentInterval can cancel the running schedule before making a new one.
     */
    private TimerTask checkInvalidConnTask;
	
    private class CheckInvalidConnections extends TimerTask {
		@Override
		public void run() {
			Thread currentThread = Thread.currentThread();
			String threadName = currentThread.getName();
			try {
				// The Timer thread is shared, so it is renamed only for this run and restored in
				// finally.
				currentThread.setName(CIC_THREAD_NAME_BASE + cicCounter.incrementAndGet());
                Iterator<ConnectionPool> inactivePools = pools.getInactivePools();
				while (inactivePools.hasNext()) {
				    ConnectionPool pool = inactivePools.next();
                    if (activatePool(pool)) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Inactive pool has been reactivated: " + pool.getPoolKey());
                        }
                    }
                }
                if (pools.getPrimary() == null) {
                    pools.lookForNewPrimary();
                }
			} catch (Exception e) {
				LOG.error(e, e);
			} finally {
				currentThread.setName(threadName);
			}
		}
	}

    /**
     * Result pair returned by initPools: the primary pool, possibly null, and every pool by key.
     */
    private static class PoolInitialization {
        ConnectionPool primary;
        Map<String, ConnectionPool> localConnectionsPool;
        PoolInitialization(ConnectionPool primary, Map<String, ConnectionPool> localConnectionsPool) {
            this.primary = primary;
            this.localConnectionsPool = localConnectionsPool;
        }
    }

    /**
     * One-shot probe of the pools in the iterator it is given, started by checkActivePools.
     */
    private class CheckActivePools extends Thread {
    	private static final String THREAD_NAME_BASE = "Appian PoolManager Check Active Connection for host ";
    	private static final String THREAD_NAME_BASE_NULL_HOST = "Appian PoolManager Check Active Connection for all hosts";
    	private final Iterator<ConnectionPool> activePools;
    	private final String host;
    	private final String threadName;
    	CheckActivePools(String host, Iterator<ConnectionPool> activePools) {
    		this.host = host;
    		this.activePools = activePools;
    		if (host != null) {
    			threadName = THREAD_NAME_BASE + host;
    		} else {
    			threadName = THREAD_NAME_BASE_NULL_HOST;
    		}
    	}
    	@Override
		public void run() {
			Thread currentThread = Thread.currentThread();
			String threadName = currentThread.getName();
			try {
				currentThread.setName(this.threadName);
                while (activePools.hasNext()) {
					ConnectionPool pool = activePools.next();
					IpcConnectionConfiguration ipcc = pool.getCc();
    				// A null host checks every pool; otherwise pools on other hosts are skipped.
    				if (host != null && !ipcc.getHost().equals(host)) {
    					continue;
    				}
					try {
						IpcConnection.checkActive(ipcc);
						pool.check();
					} catch (Exception e) {
						LOG.warn(pool + " is down, deactivating it now and killing all checked out connections");
						// A failed probe deactivates the pool, looks for a new primary and
						// destroys connections still held by callers.
						deactivateServer(ipcc, true, true);
					}
				}
				if (pools.getPrimary() == null) {
					pools.lookForNewPrimary();
				}
				// The flag is cleared only after the sleep, so further checkActivePools calls in
				// that window return false; interruptions are ignored.
				try {
					Thread.sleep(WAIT_FOR_NEXT_SRE);
				} catch(Exception e) {
				} finally {
					checkingActivePools = false;
				}
			} finally {
				// Cleared again here in case the probe loop threw before reaching the sleep.
				checkingActivePools = false;
				currentThread.setName(threadName);
			}
    	}
    }

	/**
	 * Package-private; instances come from PoolManagerList, one per configuration id.
	 */
	PoolManager(KougarConnectionConfiguration connections) {
		init(connections);
	}
	
	private void init(KougarConnectionConfiguration connections) {
	    serverId = connections.getId();
	    readFactor = connections.getQueryToPrimaryPercent();
	    reconnectAttemptInterval = connections.getReestablishmentInterval();
	    Servers servers = connections.getServers();
	    // Treated as single-server when no servers are configured or they are not gatewayed.
	    singleServer = servers != null ? !servers.isGatewayed() : true;
		try {
            PoolInitialization pools = initPools(connections);
            this.pools = new ConcurrentPools(this, pools.primary, pools.localConnectionsPool);
            // Every pool is built from the same connections.getPooling() Config, so whichever pool
            // the iterator yields first gives the same maxWait.
            Iterator<ConnectionPool> it = this.pools.getConnectionPools().values().iterator();
            ConnectionPool pool = null;
            if (it.hasNext()) {
                pool = it.next();
            }
            if (pool != null) {
                poolsTimeout = pool.getMaxWait();
            } else {
                poolsTimeout = KougarConnectionConfiguration.DEFAULT_POOL_MAX_WAIT;
            }
        } catch (KougarException e) {
            LOG.error("Exception while initializing Pool Manager: ", e);
        }
		if (LOG.isInfoEnabled() && this.pools != null) {
		    LOG.info("New pool manager has been initilized for server: " + serverId + ". WritePool read factor: " + readFactor + ", isSingleServer: " + singleServer);
		    LOG.info("Available Pools:");
			Iterator<ConnectionPool> pools = this.pools.getActivePools();
			boolean actives = false;
			while (pools.hasNext()) {
				actives = true;
				LOG.info(pools.next());
			}
			if (!actives) {
			    LOG.warn("No active pools");
			}
			LOG.info("Inactive Pools:");
			pools = this.pools.getInactivePools();
			boolean inactives = false;
			while (pools.hasNext()) {
				inactives = true;
				LOG.info(pools.next().toString());
			}
			if (!inactives) {
			    LOG.info("No inactive pools");
			}
		}
		if (this.pools != null && this.pools.getPrimary() == null) {
		    LOG.warn("No primary server found while initializing pool manager: " + serverId);
		}
		// The timer runs only for a positive interval: the first run comes after 5000 ms, then one
		// every reconnectAttemptInterval ms.
		if (reconnectAttemptInterval > 0) {
            checkInvalidConnTask = new CheckInvalidConnections();
            POOLMANAGER_TIMER.schedule(checkInvalidConnTask, POOLMANAGER_TIMER_DELAY, reconnectAttemptInterval);
        }
	}

	public void reset(KougarConnectionConfiguration connections) {
		// New pools are built while holding the lock, so concurrent deactivations wait until the
		// swap is done.
		synchronized (getLockObject()) {
            PoolInitialization newPools = initPools(connections);
            pools.setConnectionPools(this, newPools.primary, newPools.localConnectionsPool);
		}
	}
	
	/**
	 * Builds one pool per server configuration, keyed by its toString text; a later configuration
	 * with the same key replaces the earlier one in the map. Only the first configuration
	 * reporting primary becomes primary. For example, A primary, B primary and C throwing from
	 * isPrimary gives primary A, with B and C deactivated.
	 */
	private static PoolInitialization initPools(KougarConnectionConfiguration connections) {
		ConnectionPool primary = null;
		Map<String, ConnectionPool> localConnectionsPool = new HashMap<String, ConnectionPool>();
	    boolean primaryFound = false;
	    // A null server list or configuration list yields an empty map and no primary.
	    if (connections.getServers() != null) {
	    	List<IpcConnectionConfiguration> ipcConnectionConfigurations = connections.getServers().getIpcConnectionConfigurations();
	    	if (ipcConnectionConfigurations != null) {
	    		for (IpcConnectionConfiguration ipcConfig : ipcConnectionConfigurations) {
		    	    ConnectionPool connectionPool = new ConnectionPool(new PoolableConnectionFactory(ipcConfig), connections.getPooling());
		    	    localConnectionsPool.put(connectionPool.getPoolKey(), connectionPool);
		    	    try {
		        	    if (ipcConfig.isPrimary()) {
		        	        if (!primaryFound) {
		        	            if (LOG.isInfoEnabled()) {
		        	                LOG.info("Primary pool initialized: " + connectionPool);
		        	            }
		        	            primary = connectionPool;
		        	            primaryFound = true;
		        	        } else {
		                        LOG.warn("Write Pool created but another primary was found before (" + primary + "), deactivating. " + ipcConfig);
		        	            connectionPool.deactivatePool(true);
		        	        }
		        	        
		        	    }
		        	} catch (Exception e) {
		        	    LOG.warn("Pool created but server is down or does not respond, deactivating. " + ipcConfig);
		                connectionPool.deactivatePool(true);
		        	}
		    	} 
			}
	    }
        return new PoolInitialization(primary, localConnectionsPool);
	}
    
    public void checkActivePools() {
    	checkActivePools(null);
    }

    /**
     * Returns true only if this call started a probe thread; false means one is already running or
     * sleeping.
     */
    public boolean checkActivePools(String host) {
    	synchronized (getLockObject()) {
	        if (!checkingActivePools) {
	        	checkingActivePools = true;
	        	if (LOG.isDebugEnabled()) {
	        	    LOG.debug("Checking for active servers after Pool Timeout.");
	        	}
	        	// The thread gets an iterator over the pools active at this moment.
	        	new CheckActivePools(host, pools.getActivePools()).start();
	        	return true;
	        }
    	}
    	return false;
	}

	public KougarPools getPools() {
		return pools;
	}
	
	public String getServerId() {
		return serverId;
	}
	
	public long getPoolsTimeout() {
		return poolsTimeout;
	}

    public PoolableConnection getReadConnection(long wait) {
        return pools.getReadConnection(wait);
    }

    public PoolableConnection getWriteConnection(long wait) {
        return pools.getWriteConnection(wait);
    }

    public PoolableConnection getConnection(String hostname, int port) {
    	// Always returns null; the host and port are not used.
    	return null;
    }
    
    public void returnConnection(IpcConnection connection) {
    	if (connection == null) {
    	    LOG.warn("Trying to check in a null connection to the pool");
    		return;
    	}
    	// Callers must pass a PoolableConnection; other IpcConnection types fail this cast before
    	// the try.
    	PoolableConnection poolConn = (PoolableConnection)connection;
    	try {
		    pools.returnConnection(poolConn);
    	} catch (Exception e) {
    	    LOG.error("Exception while trying to return connection to the pool: " + poolConn.getConnectionPool(), e);
		}
    }

    public void badConnection(IpcConnection connection) {
    	if (connection == null) {
    	    LOG.error("Trying to deactivate pool, but the connection is null. No pools was deactivated.");
    		return;
    	}
    	// Deactivates by configuration key, looking for a new primary but leaving held connections
    	// alone.
    	deactivateServer(connection.getConnectionConfiguration());
    }
    
    public void invalidateConnection(IpcConnection connection) {
    	if (connection == null) {
            LOG.error("Trying to invalidate connection, but the connection is null.");
    		return;
    	}
    	PoolableConnection conn = (PoolableConnection)connection;
    	// Only marks the connection invalid; it does not return or destroy it.
    	conn.makeInvalid();
    }

    /**
     * Returns true at once for a pool already active. Otherwise it asks the server whether it is
     * primary, and an exception there counts as the server still being down. A primary is accepted
     * only if no other existing primary still reports itself primary; the new primary is set
     * before the pool is reactivated.
     */
    private boolean activatePool(ConnectionPool pool) {
        if (pool.active()) {
            return true;
        }
        IpcConnectionConfiguration ipcConfig = pool.getCc();
        String poolKey = pool.getPoolKey();
        boolean debugEnabled = LOG.isDebugEnabled();
        boolean infoEnabled = LOG.isInfoEnabled();
        boolean primary = false;
        try {
            primary = ipcConfig.isPrimary();
     	} catch (Exception te) {
            if (debugEnabled) {
                LOG.debug("Trying to reactivate " + pool + " but server is still down. (Expected Behavior)", te);
    		}
     	    return false;
     	}
     	if (primary) {
			ConnectionPool oldPrimary = pools.getPrimary();
			try {
			    if (oldPrimary != null) {
			    	/*
					 * If the old primary still reports itself as primary and is a different
					 * connection than ipcConfig, do NOT enable this one.
					 */
			        IpcConnectionConfiguration oldPrimaryConnectionConfiguration = oldPrimary.getCc();
					// The old primary is asked again, since its own role may have changed since it
					// was chosen.
					boolean isWriteConnectionAvailable = oldPrimaryConnectionConfiguration.isPrimary();
			        if (isWriteConnectionAvailable && !oldPrimaryConnectionConfiguration.equals(ipcConfig)) {
			            LOG.error(new StringBuilder()
			            .append("Server ")
			            .append(ipcConfig)
			            .append(" became primary from invalid. One more primary already exists, ")
			            .append("so making the server inactive again.")
			            .toString());
			            return false;
			        }
			    }
            } catch (Exception e) {
                LOG.warn("Exception while checking primary server", e);
            }
            if (debugEnabled) {
                LOG.debug("Server " + pool.getCc() + " is primary now");
    		}
            pools.setPrimary(pool);
        }
    	pools.reactivatePool(poolKey);
    	if (infoEnabled) {
            LOG.info("Pool was reactivated: " + pool);
    	}
        return true;
    }
    
    public boolean activateServer(IpcConnectionConfiguration ipcConfig) {
    	String connectionKey = ConnectionPool.getConnectionKey(ipcConfig);
    	return activateServer(pools.getConnectionPools().get(connectionKey));
    }
    
    public boolean activateServer(String host, int port) {
    	// Builds the key as host:port; a pool is found only if its configuration's toString yields
    	// exactly that text.
    	String connectionKey = host + ":" + port;
    	return activateServer(pools.getConnectionPools().get(connectionKey));
    }
    
    private boolean activateServer(ConnectionPool pool) {
    	return pool == null ? false : activatePool(pool);
    }
    
    public void deactivateServer(IpcConnectionConfiguration ipcConfig) {
		deactivateServer(ConnectionPool.getConnectionKey(ipcConfig), true, false);
    }
    
    public void deactivateServer(IpcConnectionConfiguration ipcConfig, boolean lookForNewPrimary) {
		deactivateServer(ConnectionPool.getConnectionKey(ipcConfig), lookForNewPrimary, false);
    }
    
    public void deactivateServer(IpcConnectionConfiguration ipcConfig, boolean lookForNewPrimary, boolean killCheckedoutConnections) {
		deactivateServer(ConnectionPool.getConnectionKey(ipcConfig), lookForNewPrimary, killCheckedoutConnections);
    }
    
    /**
     * Does nothing beyond logging for an unknown key or a pool that is already inactive.
     */
    private void deactivateServer(String connectionKey, boolean lookForNewPrimary, boolean killCheckedoutConnections) {
		synchronized (getLockObject()) {
	    	Map<String, ConnectionPool> connectionsPool = pools.getConnectionPools();
	        ConnectionPool pool = connectionsPool.get(connectionKey);
	        if (pool == null) {
	            LOG.error("Trying to deactivate a server with the key: " + connectionKey + " but it is not registered in the pool manager");
	        } else {
		        if (pool.active()) {
		        	LOG.warn("Deactivating pool: " + connectionKey);
	        	    boolean wasPrimary = pool.isPrimary();
	        	    pools.deactivatePool(connectionKey, killCheckedoutConnections);
	        		if (LOG.isDebugEnabled()) {
	        		    LOG.debug("Pool has been deactivated: " + connectionKey);
	        		}
		            // A new primary is sought only when the lost pool was primary, the caller
		            // asked for it and another pool exists; with two pools and the primary down,
		            // the remaining one is considered.
		            if (wasPrimary && lookForNewPrimary && connectionsPool.size() > 1) {
	                    LOG.warn("Looking for a new primary..");
	                    ConnectionPool primary = pools.lookForNewPrimary();
	                    LOG.warn("New primary pool has been set: " + (primary == null ? "NULL, no primary server found." : primary.toString()));
		            }
		        } else {
	                LOG.warn("Deactivating pool, but it is already inactive: " + pool);
		        }
	       	}
	    }
    }
    
    public boolean isSingleServer() {
        return singleServer;
    }

    public int getReestablishmentInterval() {
        return reconnectAttemptInterval;
    }

    public void setReestablishmentInterval(int reconnectInterval_) {
        reconnectAttemptInterval = reconnectInterval_;
        // Value has changed, reschedule the timer early
        if (reconnectAttemptInterval > 0 && POOLMANAGER_TIMER != null) {
            if (checkInvalidConnTask != null) {
                checkInvalidConnTask.cancel();
            }
            checkInvalidConnTask = new CheckInvalidConnections();
            POOLMANAGER_TIMER.schedule(checkInvalidConnTask, POOLMANAGER_TIMER_DELAY, reconnectAttemptInterval);
        }
    }

    public long getQuerytoPrimaryPercent() {
        return readFactor;
    }

    public void setQuerytoPrimaryPercent(long querytoPrimaryPercent_) {
        readFactor = querytoPrimaryPercent_;
    }

    public boolean containsServer(String server, int port) {
    	String connectionKey = server + ":" + port;
    	return pools.getConnectionPools().containsKey(connectionKey);
    }
    
    public PoolInfo[] getPoolInfo() {
    	Map<String, ConnectionPool> connectionsPool = pools.getConnectionPools();
        ConnectionPool primary = pools.getPrimary();
        int poolSize = connectionsPool.size();
        PoolInfo[] info = new PoolInfo[poolSize];
    	int poolCounter = -1;
    	Iterator<ConnectionPool> poolsIterator = connectionsPool.values().iterator();
    	while (poolsIterator.hasNext()) {
            ConnectionPool pool = poolsIterator.next();
            // The checks apply in order: an inactive pool is INACTIVE even in single-server mode,
            // single-server gives BOTH, then the primary pool is WRITE and any other pool READ.
            PoolInfo.Role role = !pool.active() ? PoolInfo.Role.INACTIVE : singleServer ? PoolInfo.Role.BOTH : pool == primary ? PoolInfo.Role.WRITE : PoolInfo.Role.READ;
            poolCounter++;
            info[poolCounter] = new PoolInfo(pool, role);
    	}
    	return info;
    }
    
    public boolean poolsReady() {
        synchronized (getLockObject()) {
            // Runs under the lock so the primary cannot change between the lookup and the gateway
            // query.
            if (pools == null) {
                return false;
            }
            ConnectionPool primary = pools.getPrimary();
            if (primary == null) {
                return false;
            }
            GateWayInfo gateWayInfo;
            try {
                gateWayInfo = IpcConnection.getGateWayInfo(primary.getCc());
            } catch (Exception e) {
                return false;
            }
            if (gateWayInfo == null) {
                return false;
            }
            int state = gateWayInfo.getState();
            // Ready only when the primary's gateway reports STANDALONE or PRIMARY; a missing
            // primary, a failed query or a null answer all give false.
            return state == GateWayInfo.STANDALONE || state == GateWayInfo.PRIMARY;
        }
    }

    public Object getLockObject() {
    	// Before ConcurrentPools exists, for example during init, the manager locks on itself.
    	if (pools == null) {
            return this;
    	}
        return pools.getLockObject();
    }

}
