package com.torneno.kougar.driver.pooling.algorithms;

import com.torneno.kougar.driver.exceptions.SafeRetryException;
import com.torneno.kougar.driver.pooling.ConnectionPool;
import com.torneno.kougar.driver.pooling.PoolManager;
import com.torneno.kougar.driver.pooling.PoolableConnection;
import com.torneno.kougar.driver.pooling.SmartPooling;
import com.torneno.kougar.driver.pooling.concurrent.ConcurrentPools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Uses a round robin algorithm to get a connection from all the pools
 */
public class RoundRobin extends SmartPooling {

	/**
	 * Current round robin index, pool will always be retrieved in ascending
	 * order
	 */
	private int roundRobin = 0;

	private static final String LOG_NAME = RoundRobin.class.getName();
	private static final Logger LOG = Logger.getLogger(LOG_NAME);

	ConcurrentPools pools;

	Map connectionPools;

	List serverKeys;

	int numberPools;

	long readFactor;

	private Random random = new Random();

	/**
	 * Constructor for class
	 * 
	 * @param manager PoolManager
	 */
	public RoundRobin(PoolManager manager, ConcurrentPools pools) {
		super(manager);
		this.pools = pools;
		connectionPools = pools.getConnectionPools();
		serverKeys = new ArrayList(connectionPools.keySet());
		numberPools = serverKeys.size();
		readFactor = manager.getQuerytoPrimaryPercent();
	}

	/**
	 * Implementation to retrieve a connection by round robin.
	 * If no non-primary pool has a connection left to give,
	 * we will take a connection from the primary pool.
	 * 
	 * @return connection from a round robin of pools
	 */
	public PoolableConnection getBestPoolConnection() {
		// check to see if we should go for the primary pool
		if (readFactor > 0) {
			int i = random.nextInt(100);
			if (i < (readFactor * 100) / ((numberPools * 100) + readFactor)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Using primary pool to get a read connection: " + pools.getPrimary());
				}
				return getConnection(pools.getPrimary());
			}
		}
		int nextPool = 0;
		int selectedPool;
		ConnectionPool cp;
		synchronized (getLockObject()) {
			nextPool = roundRobin;
			roundRobin++;
			if (roundRobin >= numberPools) {
				roundRobin = 0;
			}
			selectedPool = nextPool;
			cp = null;
		}
		do {
			String serverKey = serverKeys.get(nextPool).toString();
			cp = (ConnectionPool) connectionPools.get(serverKey);
			if (cp != null && !cp.isPrimary()) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Next pool: " + cp);
				}
				PoolableConnection conn = getConnection(cp);
				if (conn != null) {
					return conn;
				}
			} else {
				// Grab the roundRobin to the next value if invalid
				synchronized (getLockObject()) {
					roundRobin++;
					if (roundRobin >= numberPools) {
						roundRobin = 0;
					}
				}
			}
			nextPool++;

			if (nextPool >= numberPools) {
				nextPool = 0;
			}
		} while (nextPool != selectedPool);

		// Fall back to the primary pool
		PoolableConnection conn = getConnection(pools.getPrimary());
		if (conn != null) {
			return conn;
		}
		throw new SafeRetryException("No pool with idle connections was found in pools");
	}

	/**
	 * Gets lock object for this object. Uses the <code>this</code> object as
	 * the lock object
	 * 
	 * @return current object
	 */
	@Override
	public Object getLockObject() {
		return this;
	}

}
