/*
 * Keeps one PoolManager per topology name in a process-wide map, so callers whose configuration
 * has the same id share one set of pools. getPoolManager creates a manager on the first request
 * for an id, and checkPools triggers an active-pool check on every registered manager.
 */
package com.torneno.kougar.driver.pooling;

import com.torneno.kougar.driver.KougarConnectionConfiguration;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

public class PoolManagerList {
    private static final Logger LOG = Logger.getLogger(PoolManagerList.class);
    
    private static final PoolManagerList INSTANCE = new PoolManagerList();

    private final ConcurrentMap<String, PoolManager> pools = new ConcurrentHashMap<String, PoolManager>();

    private PoolManagerList() {}
    
    /**
     * The first get needs no lock. On a miss, the map is locked and checked again, so threads
     * racing for the same id build only one manager. A later call with a different configuration
     * but the same id gets the existing manager unchanged.
     */
    public static KougarPoolManager getPoolManager(final KougarConnectionConfiguration connections) {
    	String connectionId = connections.getId().toTopologyName();
    	ConcurrentMap<String, PoolManager> pools = INSTANCE.pools;
        PoolManager manager = pools.get(connectionId);
        if (manager != null) {
            return manager;
        }
        // double-checked locking
        synchronized (pools) {
            manager = pools.get(connectionId);
            if (manager != null) {
                return manager;
            }
            manager = new PoolManager(connections);
            pools.put(connectionId, manager);
        }
        return manager;
    }
    
    
    public static void checkPools(final String host) {
    	
    	Collection<PoolManager> poolManagers = INSTANCE.pools.values();
    	
    	for( PoolManager manager : poolManagers){
    		
    		// A warning is logged only for managers that started a new check thread; managers
    		// already checking are skipped silently.
    		if( manager.checkActivePools(host)) {
    			LOG.warn("Checking pools from server Id: " + manager.getServerId() + " in host: " + host);
    		}
    	}
    }
}
