/*
 * Creates and manages PoolableConnection objects for an Apache Commons Pool, so each pooled object
 * gets the stored configuration and the ConnectionPool given to setConnectionPool. The pool's
 * activate, passivate, validate and destroy hooks cast the object and forward to the connection,
 * and an optional listener hears of each creation and destruction. setConnectionPool must come
 * before makeObject, or new connections hold a null pool.
 */
package com.torneno.kougar.driver.pooling;

import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;

import org.apache.commons.pool.PoolableObjectFactory;

/**
 * Implements the object factory APIs necessary for connection pooling.
 */
public final class PoolableConnectionFactory implements PoolableObjectFactory
{
    protected IpcConnectionConfiguration ipcConfiguration;
	protected ConnectionPool connectionPool;
    private ConnLifecycleListener lifecycleListener;

	/**
	 * Creates a new <code>PoolableConnectionFactory</code> instance using the
	 * given configuration. 
	 *
	 * @param cc the configuration information used to create connections
	 */
	public PoolableConnectionFactory(IpcConnectionConfiguration cc)
	{
		ipcConfiguration = cc;
	}

	public void activateObject(Object object)
	{
		((PoolableConnection)object).activate();
	}

	
	/**
	 * The listener is notified before the connection is closed, so it still counts a destruction
	 * even if close fails.
	 */
	public void destroyObject(Object object)
	{
	    if (lifecycleListener != null) {
	        lifecycleListener.connectionDestroyed();
	    }
		((PoolableConnection)object).destroy();
	}

	
	public PoolableConnection makeObject()
	{
	    if (lifecycleListener != null) {
            lifecycleListener.connectionCreated();
        }

		return new PoolableConnection(connectionPool, ipcConfiguration);
	}

	
	/**
	 * Any exception from passivate is swallowed, so returning an object to the pool never fails
	 * here.
	 */
	public void passivateObject(Object object)
	{
		try
		{
			((PoolableConnection)object).passivate();
		}
		catch (Exception e)
		{
		}
	}

	
	/**
	 * A null object, or any exception thrown during validation, yields false, so the pool treats
	 * the object as invalid instead of failing.
	 */
	public boolean validateObject(Object object)
	{
		if (object == null)
			return false;
		try
		{
			return ((PoolableConnection)object).validate();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	
	public IpcConnectionConfiguration getConnectionConfiguration()
	{
		return ipcConfiguration;
	}

	
	public void setConnectionPool(ConnectionPool pool)
	{
		connectionPool = pool;
	}

	
    public void setConnLifecycleListener(ConnLifecycleListener lifecycleListener) {
        this.lifecycleListener = lifecycleListener;
    }
}
