package com.torneno.kougar.driver.pooling;

/**
 * Interface for receiving notifications when connections are created and destroyed,
 * e.g. by a {@link ConnectionPool}.
 */
public interface ConnLifecycleListener {
	
    /**
     * Notification that a connection has been created
     */
    void connectionCreated();

    /**
     * Notification that a connection has been destroyed
     */
    void connectionDestroyed();
}
