/*
 * Wraps a commons-pool GenericObjectPool of connections for one IpcConnectionConfiguration. It
 * adds a record of the connections callers currently hold, an active flag, a primary flag, and
 * counters of created and destroyed connections. borrowObject and returnObject add and remove
 * entries in that record around the base pool calls, so destroyCheckedOutConnections can reach
 * connections still held by callers. The active flag is a marker read by the pool manager;
 * borrowObject does not consult it.
 */
package com.torneno.kougar.driver.pooling;

import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Class to wrap a GenericObjectPool for a given connection key
 */
public class ConnectionPool extends GenericObjectPool implements ConnLifecycleListener {
	/**
	 * Identity of the pool: getPoolKey and belongsToPool both derive from this value.
	 */
	private IpcConnectionConfiguration cc;
    private final AtomicInteger connectionsCreated = new AtomicInteger(0);
    private final AtomicInteger connectionsDestroyed = new AtomicInteger(0);
	private boolean active;
	private boolean isPrimary;
	/**
	 * Connections handed out and not yet returned; guarded by this pool's monitor, like every
	 * method that touches it.
	 */
	private final Set<PoolableConnection> checkedOutConnections;

    public ConnectionPool(PoolableConnectionFactory pf, Config config) {
        super(pf, config);
        // Hands itself to the factory as both lifecycle listener and owning pool before any
        // connection is made.
        pf.setConnLifecycleListener(this);
        pf.setConnectionPool(this);
        cc = pf.getConnectionConfiguration();
        active = true;
        checkedOutConnections = new HashSet<PoolableConnection>();
    }

    @Override
    public synchronized Object borrowObject() throws Exception {
        Object obj = null;
        // The add sits in finally with a null check, so a failed borrow records nothing.
        try {
            obj = super.borrowObject();
        } finally {
            if (obj != null) {
                checkedOutConnections.add((PoolableConnection)obj);
            }	
        }
        return obj;
    }

    @Override
    public synchronized void returnObject(Object obj) throws Exception {
        try {
            super.returnObject(obj);
        } finally {
            if (obj != null) {
                // Removal runs even if the base pool's return throws, so a connection is never
                // left recorded as held.
                checkedOutConnections.remove(obj);
            }
        }
    }

    public synchronized void destroyCheckedOutConnections() { 
        Iterator<PoolableConnection> it = checkedOutConnections.iterator();
        while (it.hasNext()) {
            try {
                // Exceptions are swallowed so one failing connection does not stop the others from
                // being destroyed; the set is emptied afterwards either way.
                it.next().destroy();
            } catch (Exception e) {;}
        }
        checkedOutConnections.clear();
    }

    public synchronized void check() {
        // Runs only when no connection is recorded as held while the base pool reports every slot
        // active; it then calls returnObject(null) once per active count, which skips the removal
        // step because obj is null.
        if (checkedOutConnections.size() == 0 && getNumActive() == getMaxActive()) {
            try {
                int active = getNumActive();
                for (int i = 0; i < active; i++) {
                    returnObject(null);
                }
            } catch (Exception e) {;}
        }
    }

    public synchronized void deactivatePool(boolean deactivate) { 
        active = !deactivate;
        if (deactivate) {
            // Deactivating also clears the base pool's idle connections; reactivating with false
            // only flips the flag.
            clear();
        }
    }

    public boolean active() {
        return active;
    }

    public synchronized boolean isPrimary() {
        return isPrimary;
    }

    public synchronized void setPrimary(boolean primary_) {
        isPrimary = primary_;
    }

    public boolean belongsToPool(PoolableConnection pc) { 
        // Membership is decided by equality of configurations, not by object identity.
        return pc.getConnectionConfiguration().equals(cc);
    }

    public IpcConnectionConfiguration getCc() {
        return cc;
    }

    public void setCc(IpcConnectionConfiguration cc_) {
        cc = cc_;
    }
   
    public void connectionCreated() {
        connectionsCreated.incrementAndGet();
    }
    
    public void connectionDestroyed() {
        connectionsDestroyed.incrementAndGet();
    }
    
    public int getConnectionsCreated() {
        return connectionsCreated.get();
    }

    public int getConnectionsDestroyed() {
        return connectionsDestroyed.get();
    }

    public String getPoolKey() {
        return getConnectionKey(cc);
    }
	
	/**
	 * The key is the configuration's toString text; a null configuration gives a null key.
	 */
	public static String getConnectionKey(IpcConnectionConfiguration cc_) {
		if (cc_ != null) {
			return cc_.toString();
		} else {
		    return null;
		}
	}

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
    	sb.append("Connection Pool: ").append("active(").append(getNumActive())
    	.append(") idle(").append(getNumIdle())
    	.append(") connection: ").append(cc);
    	return sb.toString();
    }
	
}
