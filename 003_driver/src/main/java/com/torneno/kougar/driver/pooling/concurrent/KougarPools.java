/*
 * Read-only view of a set of connection pools: the primary, all pools by key, active or inactive
 * iterators, and their count.
 */
package com.torneno.kougar.driver.pooling.concurrent;

import com.torneno.kougar.driver.pooling.ConnectionPool;

import java.util.Iterator;
import java.util.Map;

public interface KougarPools {
    ConnectionPool getPrimary();
    Map<String, ConnectionPool>getConnectionPools();
    Iterator<ConnectionPool> getActivePools();
    Iterator<ConnectionPool> getInactivePools();
    int getNumberPools();
    
}
