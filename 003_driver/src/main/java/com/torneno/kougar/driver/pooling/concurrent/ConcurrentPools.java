/*
 * Holds the server-keyed connection pools and tracks which one is primary. Read and write
 * checkouts and returns go through a Semaphore created in init. A read/write lock guards lookups
 * against re-initialisation and activation changes. Those changes also hold the semaphore's lock
 * object, taking it before the write lock. Activating or deactivating a pool grows or shrinks the
 * semaphore by that pool's max active count.
 */
package com.torneno.kougar.driver.pooling.concurrent;

import com.torneno.kougar.driver.pooling.ConnectionPool;
import com.torneno.kougar.driver.pooling.PoolManager;
import com.torneno.kougar.driver.pooling.PoolableConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class ConcurrentPools implements KougarPools {
    private static final Logger LOG = Logger.getLogger(ConcurrentPools.class);

    private ConnectionPool primary;
    /**
     * An unmodifiable view of the map given to init, replaced as a whole by setConnectionPools.
     */
    private Map<String, ConnectionPool>connectionsPool;

    private final ReentrantReadWriteLock connectionsPoolLock = new ReentrantReadWriteLock();
    private final Lock readLock = connectionsPoolLock.readLock();
    private final Lock writeLock = connectionsPoolLock.writeLock();

    /**
     * Null during the first init until setPrimary has run, which is why getLockObject falls back
     * to this.
     */
    private Semaphore semaphore;

    public ConcurrentPools(PoolManager manager, ConnectionPool primary, Map<String, ConnectionPool> pools) {
        init(manager, primary, pools);
    }

    /**
     * On the first call the semaphore is still null, so setPrimary skips the signal. On a later
     * call the old semaphore is still set and is signalled before being replaced.
     */
    private synchronized void init(PoolManager manager, ConnectionPool primary, Map<String, ConnectionPool> pools) {
        this.connectionsPool = Collections.unmodifiableMap(pools);

        setPrimary(primary);
        semaphore = new Semaphore(manager, this);
    }

    @Override
    public  ConnectionPool getPrimary() {
        return primary;
    }

    /**
     * The old primary loses its flag first. The new one is cleared only if it is a different
     * object, then flagged and signalled. Passing null leaves no primary.
     */
    public void setPrimary(ConnectionPool primary) {
        // Synchronizes on the semaphore's lock object while switching the primary pool.
        synchronized (getLockObject()) {
            boolean newPool = (primary != this.primary);

            if (this.primary != null) {
                this.primary.setPrimary(false);
            }

            this.primary = primary;

            if (this.primary != null) {
                if (newPool) {
                    this.primary.clear();
                }

                this.primary.setPrimary(true);

                // This can be null if we are initializing the pools.
                if (semaphore != null) {
                    semaphore.signal(this.primary);
                }
            }
        }
    }

    @Override
    public  Map<String, ConnectionPool>getConnectionPools() {
        // The lock covers only the read of the field, and the map returned cannot be modified.
        readLock.lock();
        try {
            return connectionsPool;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public Iterator<ConnectionPool> getActivePools() {
        readLock.lock();
        try {
            // The list is built under the read lock, so the iterator runs over a copy that later
            // pool changes do not alter.
            return getPools(true).iterator();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public Iterator<ConnectionPool> getInactivePools() {
        readLock.lock();
        try {
            return getPools(false).iterator();
        } finally {
            readLock.unlock();
        }
    }

    List<ConnectionPool> getPools(boolean active) {
        List<ConnectionPool> pools = new ArrayList<>();
        for (Iterator<ConnectionPool> it = connectionsPool.values().iterator(); it.hasNext();) {
            ConnectionPool pool = it.next();

            // Keeps a pool when its state equals the request. For example, active=true with
            // pool.active()=false gives true^false=true, negated to false, so the pool is skipped.
            if (!(active ^ pool.active())) {
                pools.add(pool);
            }
        }

        return pools;
    }

    /**
     * Takes the lock object and then the write lock, the same order changeActivateState uses.
     */
    public void setConnectionPools(PoolManager manager, ConnectionPool primary, Map<String, ConnectionPool> pools) {
        synchronized (getLockObject()) {
            writeLock.lock();
            try {
                init(manager, primary, pools);
            } finally {
                writeLock.unlock();
            }
        }
    }

    public int getNumberPools() {
        readLock.lock();
        try {
            if (connectionsPool == null) {
                return 0;
            } else {
                return connectionsPool.size();
            }
        } finally {
            readLock.unlock();
        }
    }

    public PoolableConnection getReadConnection(long maxWait) {
        // The false flag marks a read checkout. maxWait is passed to the semaphore unchanged.
        return semaphore.acquireConnection(false, maxWait);
    }

    public PoolableConnection getWriteConnection(long maxWait) {
        return semaphore.acquireConnection(true, maxWait);
    }

    public void returnConnection(PoolableConnection poolConn) throws Exception {
        semaphore.releaseConnection(poolConn);
    }

    /**
     * Scans the pools in the map's iteration order. The first pool whose configuration claims
     * primary wins, and every later claimant is deactivated without killing checked-out
     * connections. Other inactive pools are reactivated, and any pool whose check throws is
     * deactivated. If no pool claims primary, the primary becomes null.
     */
    public ConnectionPool lookForNewPrimary() {
        synchronized (getLockObject()) {
            Iterator<ConnectionPool> poolsIterator = connectionsPool.values().iterator();

            ConnectionPool newPrimary = null;

            while (poolsIterator.hasNext()) {
                ConnectionPool pool = poolsIterator.next();
                try {
                    if (pool.getCc().isPrimary()) {
                        if (newPrimary == null) {
                            newPrimary = pool;
                        } else {
                            LOG.error("2 Pools claim to be primary: " + newPrimary.toString() + " and " +
                                pool.toString() + ". " + newPrimary.toString() + " will be the primary while " +
                                pool.toString() + " will be deactivated.");

                            // pool needs to be deactivated or else the 2 primaries continue to exist
                            changeActivateState(pool, true, false);
                            // Skips the reactivation step so the deactivated duplicate stays
                            // inactive.
                            continue;
                        }
                    }

                    // Reactivate inactive pools
                    if (!pool.active()) {
                        changeActivateState(pool, false, false);
                    }
                } catch (Exception te) {
                    // Deactivate any pool that fails the check
                    changeActivateState(pool, true, false);
                }
            }

            setPrimary(newPrimary);
            return primary;
        }
    }

    public void deactivatePool(String serverKey, boolean killCheckedoutConnections) {
        changeActivateState(serverKey, true, killCheckedoutConnections);
    }

    public void reactivatePool(String serverKey) {
        changeActivateState(serverKey, false, false);
    }

    private void changeActivateState(String serverKey, boolean deactivatePool, boolean killCheckedoutConnections) {
        // An unknown key gives null, which the overload below ignores.
        ConnectionPool pool = connectionsPool.get(serverKey);
        changeActivateState(pool, deactivatePool, killCheckedoutConnections);
    }

    /**
     * Only a real state change moves the semaphore. For example, deactivating an active pool with
     * max active 8 reduces it by 8, and a second deactivation sees wasActive false and changes
     * nothing. Reactivation clears the pool's idle objects first.
     */
    private void changeActivateState(ConnectionPool pool, boolean deactivatePool, boolean killCheckedoutConnections) {
        synchronized (getLockObject()) {
            writeLock.lock();
            try {
                if (pool != null) {
                    boolean wasActive = pool.active();
                    pool.deactivatePool(deactivatePool);

                    if (deactivatePool) {
                        // Directly force-close the checked out connections if requested.
                        if (killCheckedoutConnections) {
                            pool.destroyCheckedOutConnections();
                        }

                        if (wasActive) {
                            semaphore.reduceSemaphore(pool.getMaxActive());
                        }

                        if (pool == primary) {
                            // Re-entering the lock object in setPrimary is allowed because Java
                            // monitors are reentrant.
                            setPrimary(null);
                        }
                    } else if (!wasActive) {
                        pool.clear();
                        semaphore.increaseSemaphore(pool, pool.getMaxActive());
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Once the semaphore exists, every synchronized section here shares its monitor.
     */
    public Object getLockObject() {
        if (semaphore == null) {
            return this;
        } else {
            return semaphore.getLockObject();
        }
    }
}
