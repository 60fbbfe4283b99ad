package com.torneno.kougar.driver.pooling;

import com.torneno.kougar.driver.KougarConnectionConfiguration;
import com.torneno.kougar.driver.PoolInfo;
import com.torneno.kougar.driver.ipc.IpcConnection;
import com.torneno.kougar.driver.pooling.concurrent.KougarPools;

/**
 * JDBC Driver connection-pool interface.
 */
public interface KougarPoolManager {
	
    /**
     * Rebuilds the pools from the given configuration.
     * @param connections
     */
    void reset(KougarConnectionConfiguration connections);

    /**
     * Returns the pools
     */
    KougarPools getPools();

    /**
     * Returns the pools id
     */
    String getServerId();

    /**
     * Returns the pools timeouts.
     */
    long getPoolsTimeout();

    /**
     * Retrieves a new connection from the pools to execute a read query.
     */
    PoolableConnection getReadConnection(long wait);

    /**
     * Retrieves a new connection from the primary pool to execute a write query.
     */
    PoolableConnection getWriteConnection(long wait);

    /**
     * Retrieve a connection from the respective host:port pool
     *  @param host
     *  @param port
     */
    PoolableConnection getConnection(String host, int port);

    /**
     * Returns the connection to the pool.
     */
    void returnConnection(IpcConnection connection);

    /**
     * Deactive pool because of bad connection.
     */
    void badConnection(IpcConnection connection);

    /**
     * Invalidate the connection.
     */
    void invalidateConnection(IpcConnection connection);

    /**
     * Returns true if only one connection is used
     */
    boolean isSingleServer();

    /**
     * Returns the reconnect interval between connections.
     */
    int getReestablishmentInterval();

    /**
     * Sets the reconnect interval between connections
     */
    void setReestablishmentInterval(int reconnect_interval);

    /**
     * Returns the read operations to deferentiate read from write operations.
     * @return a number between 0 and 100 with the read-factor for the pool
     */
    long getQuerytoPrimaryPercent();

    /**
     * Activates all pools for server:port
     * Returns true if any pool has been activated
     * @param host
     * @param port
     */
    boolean activateServer(String host, int port);

    /**
     * Checks if the PoolManager is handling connections for server:port
     * @param host
     * @param port
     */
    boolean containsServer(String host, int port);

    /**
     * Returns true if the primary pool's gateway is in a ready state.
     */
    boolean poolsReady();

    /**
     * Returns the information about all pools
     */
    PoolInfo[] getPoolInfo();
}
