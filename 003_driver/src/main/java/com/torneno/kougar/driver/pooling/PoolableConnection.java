package com.torneno.kougar.driver.pooling;

import com.torneno.kougar.driver.ipc.IpcConnection;
import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;

/**
 * Extends <code>IpcConnection</code> by managing connections used in pooling. A new instance
 * of this class is created each time the connection factory makes a connection object.
 */
public class PoolableConnection extends IpcConnection
{
    private boolean fromSingleServer = true;
	private ConnectionPool connectionPool;
	
	
	/**
	 * Creates a new <code>PoolableConnection</code> instance.
	 *
	 * @param pool the pool object associated with this connection
	 * @param ipcConfig the specification for this connection
	 */
	public PoolableConnection(ConnectionPool pool, IpcConnectionConfiguration ipcConfig)
	{
	    super(ipcConfig);
		connectionPool = pool;
	}
	
	public void activate()
	{
	}
	
	
	public void destroy()
	{
	    close();
	}
	
	
	public void makeInvalid()
	{
	    close();
	}
	
	
	public void passivate()
	{
	}
	
	
	public boolean validate()
	{
		return valid() && connectionPool.active();
	}
	
	
	/**
	 * Gets indicator that connection is from a single server.
	 */
	boolean getFromSingleServer() {
        return fromSingleServer;
    }
	
	
	/**
     * Sets indicator that connection is from a single server.
     */
	void setFromSingleServer(boolean fromSingleServer_) {
        fromSingleServer = fromSingleServer_;
    }
	
	
    /**
     * Gets the ConnectionPool for this connection.
     */
	public ConnectionPool getConnectionPool() {
        return connectionPool;
    }
	
	
    public boolean equals(Object o) {
        return super.equals(o);
    }

    public int hashCode() {
        return super.hashCode();
    }
}
