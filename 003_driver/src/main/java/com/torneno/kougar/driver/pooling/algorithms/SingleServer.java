package com.torneno.kougar.driver.pooling.algorithms;

import com.torneno.kougar.driver.pooling.PoolManager;
import com.torneno.kougar.driver.pooling.PoolableConnection;
import com.torneno.kougar.driver.pooling.SmartPooling;
import com.torneno.kougar.driver.pooling.concurrent.ConcurrentPools;

import org.apache.log4j.Logger;

/**
 * Class that implements that default behaviour of getting connections. Only uses
 * the primary pool.
 */
public class SingleServer extends SmartPooling {

	private static final String LOG_NAME = SingleServer.class.getName();
	private static final Logger LOG = Logger.getLogger(LOG_NAME);

	ConcurrentPools pools;

	/**
	 * Constructor for class
	 * 
	 * @param manager PoolManager
	 */
	public SingleServer(PoolManager manager, ConcurrentPools pools) {
		super(manager);
		this.pools = pools;
	}

	/**
	 * Implementation to retrieve a connection for a single server. Uses primary pool
	 * 
	 * @return connection from primary pool
	 */
	public PoolableConnection getBestPoolConnection() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Using primary pool to get a read connection: " + pools.getPrimary());
		}
		return getConnection(pools.getPrimary());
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
