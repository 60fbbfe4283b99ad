package com.torneno.kougar.driver.pooling;

import com.torneno.kougar.driver.KougarConnectionConfiguration;
import com.torneno.kougar.driver.ipc.IpcConnection;
import com.torneno.kougar.driver.pooling.concurrent.KougarPools;

public interface KougarPoolManager {
    
    /** 
     * Updates/recreates the pools based on the connection configuration.
     * @param connections
     */
    public void reset(KougarConnectionConfiguration connections);
    
    /**
     * @return all the pools managed by this pool manager
     */
    public KougarPools getPools();
    
    public String getServerId();
    
    /**
     * @return get the timeout set in the pools
     */
    public long getPoolsTimeout();
    
    /**
     * @param wait
     * @return connection used for reading
     */
    public PoolableConnection getReadConnection(long wait);
    
    /**
     * @param wait
     * @return connection used for writing
     */
    public PoolableConnection getWriteConnection(long wait);
    
    /**
     * @param server
     * @param port
     * @return connection used for both reading and writing --> only 1 pool is needed
     */
    public PoolableConnection getConnection(String server, int port);

    
    /**
     * Check-in the connection in the pool
     * @param connection the connection to check in
     */
    public void returnConnection(IpcConnection connection);
    
    /**
     * Deactivate Server
     * 
     * @param connection
     */
    public void badConnection(IpcConnection connection);
    
    /**
     * Invalidate Connection
     * 
     * @param connection
     */
    public void invalidateConnection(IpcConnection connection);
    
    /**
     * @return true if only writeConnection Pool is needed
     */
    public boolean isSingleServer();
    
    /**
     * 
     * @return the time in millisecond between each check of the servers that are down
     */
    public int getReestablishmentInterval();
    
    /**
     * 
     * @param reconnectInterval, the time in millisecond between each check of the servers that are down
     */
    public void setReestablishmentInterval(int reconnectInterval);
    
    
    /**
     * 
     * @return the percentage of read query that are used on the write connection. 0 = none, 1 = 1% etc.
     */
    public long getQuerytoPrimaryPercent();
    
    public boolean activateServer(String server, int port);
    
    public boolean containsServer(String server, int port);
    
    public boolean poolsReady();
    
}
