/*
 * Captures a pool's host, port, role and connection counters at the moment of construction. The
 * configuration constructor copies host and port and, unless the requested role is INACTIVE, asks
 * IpcConnection for gateway info. Any exception in that lookup demotes the role to INACTIVE, so
 * the role and gateway info are settled once per object. The pool constructor first delegates to
 * the configuration constructor with the pool's configuration. It then copies the pool's active,
 * idle, maximum, created and destroyed counts through the setters. isSameServer compares only host
 * and port.
 */
package com.torneno.kougar.driver;

import com.torneno.kougar.driver.ipc.IpcConnection;
import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;
import com.torneno.kougar.driver.pooling.ConnectionPool;
import com.torneno.kougar.mapper.GateWayInfo;

/**
 * PoolInfo is just a snapshot DTO of the Kougar connection pool at a particular moment in time. 
 *
 */
public class PoolInfo {

    /**
     * INACTIVE is used both when a caller asks for it and as the fallback when the gateway lookup
     * fails.
     */
    public static enum Role { READ, WRITE, BOTH, INACTIVE };
    private final Role role;
    private final int port;
    private final String host;
    /**
     * These counters stay zero when only the configuration constructor runs; the pool constructor
     * is the only one that sets them.
     */
    private int numIdleConnections;
    private int numActiveConnections;
    private int maxActiveConnections;
    private int maxIdleConnections;
    private int connectionsCreated;
    private int connectionsDestroyed;
    private GateWayInfo gateWayInfo;

    public PoolInfo(IpcConnectionConfiguration cc, Role role) {
        this.host = cc.getHost();
        this.port = cc.getPort();
        Role determinedRole = role;
        // An INACTIVE request skips the gateway lookup entirely, so no contact is attempted.
        if (role != Role.INACTIVE) {
            try {
                setGateWayInfo(IpcConnection.getGateWayInfo(cc));
            } catch (Exception tcpE) {
                // Any exception type demotes the role, not only I/O errors; gateWayInfo stays null
                // in that case.
                determinedRole = Role.INACTIVE;
            }
        }
        this.role = determinedRole;
    }

    public PoolInfo(ConnectionPool cp, Role role) {
        // The delegated call must come first in Java, so the role and gateway check completes
        // before the counters are copied.
        this(cp.getCc(), role);
        setNumActiveConnections(cp.getNumActive());
        setNumIdleConnections(cp.getNumIdle());
        setMaxActiveConnections(cp.getMaxActive());
        setMaxIdleConnections(cp.getMaxIdle());
        setConnectionsCreated(cp.getConnectionsCreated());
        setConnectionsDestroyed(cp.getConnectionsDestroyed());
    }

    /**
     * @param other
     * @return true if other is from the same server
     */
    public boolean isSameServer(PoolInfo other) {
        // Role, counters and gateway info are ignored. A null argument throws NullPointerException
        // because other.getHost() is evaluated as the equals argument.
        return host.equals(other.getHost()) && port == other.getPort();
    }

    /**
     * @return host
     */
    public String getHost() {
        return host;
    }

    /**
     * @return port
     */
    public int getPort() {
        return port;
    }

    /**
     * @return role
     */
    public Role getRole() {
        return role;
    }

    /**
     * @return numActiveConnections
     */
    public int getNumActiveConnections() {
        return numActiveConnections;
    }

    public void setNumActiveConnections(int numActiveConnections) {
        this.numActiveConnections = numActiveConnections;
    }

    /**
     * @return numIdleConnections
     */
    public int getNumIdleConnections() {
        return numIdleConnections;
    }

    public void setNumIdleConnections(int numIdleConnections) {
        this.numIdleConnections = numIdleConnections;
    }

    /**
     * @return connectionsCreated
     */
    public int getConnectionsCreated() {
        return connectionsCreated;
    }

    public void setConnectionsCreated(int connectionsCreated) {
        this.connectionsCreated = connectionsCreated;
    }

    /**
     * @return connectionsDestroyed
     */
    public int getConnectionsDestroyed() {
        return connectionsDestroyed;
    }

    public void setConnectionsDestroyed(int connectionsDestroyed) {
        this.connectionsDestroyed = connectionsDestroyed;
    }

    /**
     * @return maxActiveConnections
     */
    public int getMaxActiveConnections() {
        return maxActiveConnections;
    }

    public void setMaxActiveConnections(int maxActiveConnections) {
        this.maxActiveConnections = maxActiveConnections;
    }

    /**
     * @return maxIdleConnections
     */
    public int getMaxIdleConnections() {
        return maxIdleConnections;
    }

    public void setMaxIdleConnections(int maxIdleConnections) {
        this.maxIdleConnections = maxIdleConnections;
    }

    public void setGateWayInfo(GateWayInfo gateWayInfoBlob) {
        this.gateWayInfo = gateWayInfoBlob;
    }

    /**
     * @return gateWayInfo
     */
    public GateWayInfo getGateWayInfo() {
        return this.gateWayInfo;
    }

    @Override
    public String toString() {
        // Only host and port appear, so two snapshots of one server print identically.
        return "PoolInfo: [" + getHost() + ":" + getPort() + "]";
    }

}
