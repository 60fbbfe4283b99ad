package com.torneno.kougar.driver.pooling.concurrent.util;

import com.torneno.kougar.driver.pooling.ConnectionPool;
import com.torneno.kougar.driver.pooling.PoolableConnection;
import com.torneno.kougar.driver.pooling.concurrent.Semaphore;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

public abstract class WaitQueue {

    /**
     *  Add a waiting node to the queue.
     */
    public abstract void insert(WaitNode w);

    /**
     * @return a possibly waiting node representing thread to be granted access
     * to the shared resource.
     */
    
    public abstract WaitNode extract(boolean readOnly);

    /**
     *  Remove a cancelled, interrupted, or timed-out thread
     */
    public abstract void remove(WaitNode node);

    public abstract void putBack(WaitNode node);

    /**
     * Return true if a node might not have been cancelled.
     * Accurrate reporting is not necessary -- when returning true,
     * there need not really be any nodes. But it should not be common,
     * in these cancelling+timeout contexts, to return true when there
     * are no waiting threads, because it can cause a kind of
     * reader-writer livelock where everyone is polling and no one can
     * actually grab the resource.
     */ 
    public abstract boolean hasNodes();

    /**
     * Return the length of the queue.
     * Estimates OK.
     */
    public abstract int getLength();

    /**
     * @return a {@link Collection} of waiting threads.
     */
    public abstract Collection getWaitingThreads();

    /**
     * Return true if a node is (possibly) waiting.
     * Estimates OK.
     */
    public abstract boolean isWaiting(Thread t);

    /**
     * A node representing a thread waiting in the queue.
     */
    public static class WaitNode {
        /**
         * waiting is true iff not yet signalled
         */
        volatile boolean waiting = true;

        /** 
         * Link to next node 
         */
        WaitNode next = null;

        /** 
         * The waiting thread
         */
        final Thread owner = Thread.currentThread();
        ConnectionPool pool;
        PoolableConnection connection;

        /**
         * Whether a writer thread wants access to a primary. 
         */
        public final boolean writeCall;

        /**
         * @param writeCall - indicates whether the requesting thread
         * needs a connection to a primary
         */
        public WaitNode(boolean writeCall) {
            this.writeCall = writeCall;
        } 

        public Thread getOwner() {
            return owner;
        }

        public void setWaiting(boolean value) { 
            waiting = value; 
        }

        /** 
         * Grant access to the waiting thread. If it has not been <code>signalled</code>
         * already, assign the pool if it fits, set <code>waiting</code> to false and 
         * wake it up 
         * 
         * @return true if signalled
         */
        public synchronized boolean signal(ConnectionPool pool) {
            boolean signalled = waiting;

            if (signalled) {
                if(pool.active()) {
                    // a write call may only be assigned a primary pool
                    if (!this.writeCall || (this.writeCall && pool.isPrimary())) {
                        this.pool = pool;
                    }
                }
                waiting = false; 
                notify(); 
            }

            return signalled;
        }

        public ConnectionPool getAssignedPool() {
            return pool;
        }

        public PoolableConnection getAssignedConnection() {
            return connection;
        }

        public void setAssignedPool(ConnectionPool pool) {
            this.pool = pool;
        }

        /**
         * Waits until this node is signalled or the deadline passes.
         *
         * <p>
         * Under the sync's lock the node is rechecked first; if it gets through
         * or is no longer waiting, a connection is looked up directly. If none is
         * available, a rechecked node is put back into the queue (at its top when
         * <code>putAtTop</code> is set); a node signalled already returns at once,
         * else the thread waits for the remaining time.
         * </p>
         *
         * @return true if a connection was obtained or the node was signalled,
         * false if the wait timed out
         */
        public synchronized boolean doTimedWait(Semaphore.FairSync fs, long timeout, long deadline, boolean putAtTop) throws InterruptedException {

            synchronized (fs.getLockObject()) {
				boolean success = fs.recheck(this, putAtTop);
                if (success || !waiting) {
					 connection = fs.getConnection(null, writeCall);
                    if (connection != null)
                        return true; // don't do the rest

                    if (success) { // when recheck()  succeeds the node gets 
                        // out and has to be put back.
                        if (putAtTop) {
                            fs.wq_.putBack(this);
                        } else {
                            fs.wq_.insert(this);
                        }
                    } 
                    if (!waiting) // already signalled: no notify will come
                        return true;
                	timeout = deadline - System.nanoTime();
				}
			}
            if (timeout <= 0) {
                waiting = false;
                return false;
            } else {
                try {
                    for (; ;) {
                    	TimeUnit.NANOSECONDS.timedWait(this, timeout);
                        if (!waiting) { // definitely signalled
                            return true;
                        } else {
                            timeout = deadline - System.nanoTime();

                            // if timed out
                            if (timeout <= 0) {                              
								waiting = false;

                                return false;
                            }
                        }
                    }
                } catch (InterruptedException ex) {

                    if (waiting) { // no notification
                        waiting = false; // invariant: once false, stays false
                        throw ex;
                    }

                    else { // thread was interrupted after it was notified
                        Thread.currentThread().interrupt();
                        return true;
                    }
                } 
            }
        }

    }
}
