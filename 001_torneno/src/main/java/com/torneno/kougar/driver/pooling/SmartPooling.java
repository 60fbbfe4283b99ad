/*
 * Base for strategies that choose a pool and borrow a connection from it. Subclasses implement
 * getBestPoolConnection and getLockObject and use getConnection to borrow from the chosen pool;
 * borrow failures are reported to the PoolManager, which may deactivate the server.
 */
package com.torneno.kougar.driver.pooling;

import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

public abstract class SmartPooling {
	
	private static final String LOG_NAME = SmartPooling.class.getName();

	private static final Logger LOG = Logger.getLogger(LOG_NAME);
	/**
	 * Read once when the class loads, so later changes to the log level do not affect the debug
	 * message below.
	 */
	private static final boolean debugEnabled = LOG.isDebugEnabled();

	private PoolManager manager;
	
	public SmartPooling(final PoolManager manager) {
		this.manager = manager;
	}
	
	abstract public PoolableConnection getBestPoolConnection();
	
	/**
	 * Synchronized on this instance. Returns null without borrowing when the pool is inactive or
	 * full; for example, maxActive 8 with 8 active and 0 idle.
	 */
	public synchronized PoolableConnection getConnection(final ConnectionPool cp) {
        if (cp == null) {
            LOG.info("Connection Pool is null when trying to check out a connection for " + manager.getServerId() + ", return null connection");
            return null;
        }
        PoolableConnection connection = null;
        try {
            if (!cp.active() || ((cp.getNumIdle() == 0) && (cp.getNumActive() >= cp.getMaxActive()))){
                return null;    
            } 
        	connection = (PoolableConnection)cp.borrowObject();
        } catch (NullPointerException e) {
        	LOG.error("Pool does not exist in the connections list");
        	return null;
        } catch (IllegalStateException ise) {
            LOG.error(cp + " has been closed. Deactivating pool. A new primary pool will be set if this was the primary pool.");
            manager.deactivateServer(cp.getCc(), true);
            return null;
        } catch (NoSuchElementException nsee) {
            LOG.warn(cp + " is exhausted and cannot return another instance.");
            return null;
        } catch (Exception e) {
            LOG.error("An exception occured while trying to create a new IPCConnection. Deactivating pool", e);
            manager.deactivateServer(cp.getCc(), true);
            return null;
        }
	    if(connection == null) {
	    	LOG.error("No connection found was checked out from the pool. Returning null");
	    } else {
	        // Tags the connection with the manager's single-server flag before handing it out.
	        connection.setFromSingleServer(manager.isSingleServer());
	        if(debugEnabled) {
	            LOG.debug("Connection checked out from: " + cp);
	        }
	    }
	    return connection;   
	}
	
	public abstract Object getLockObject();
}
