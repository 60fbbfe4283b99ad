/*
 * Keeps one PoolManager per configuration id for the whole process. getPoolManager creates
 * managers lazily and never removes them, and checkPools sends a host check to every registered
 * manager.
 */
package com.torneno.kougar.driver.pooling;

import com.torneno.kougar.driver.KougarConnectionConfiguration;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

public class PoolManagerList {
	private static final Logger LOG = Logger.getLogger(PoolManagerList.class);
	
	private static final PoolManagerList list = new PoolManagerList();

	private final ConcurrentMap<String, PoolManager> pools;
	
	private PoolManagerList() {
		pools = new ConcurrentHashMap<String, PoolManager>();
	}
	
	public static KougarPoolManager getPoolManager(KougarConnectionConfiguration connections) {
		// Only the id is compared, so a later configuration with a known id gets the existing
		// manager whatever its other settings.
		String connectionId = connections.getId();
		ConcurrentMap<String, PoolManager> pools = list.pools;
		// The lock-free lookup serves the common case; the locked recheck ensures two threads
		// never build and schedule two managers for the same id.
		PoolManager manager = pools.get(connectionId);
		if (manager != null) {
			return manager;
		}
		synchronized (pools) {
			manager = pools.get(connectionId);
			if (manager != null) {
				return manager;
			}
			manager = new PoolManager(connections);
			pools.put(connectionId, manager);
			return manager;
		}
	}

	public static void checkPools(String host) {
		Collection<PoolManager> poolManagers = list.pools.values();
		for (PoolManager manager : poolManagers) {
			// A null host checks every pool; managers that already have a check in progress are
			// skipped without logging.
			if (manager.checkActivePools(host)) {
			    LOG.warn("Checking pools from server Id: " + manager.getServerId() + " in host: " + host);
			}
		}
	}
	
	
}
