package com.torneno.kougar.driver.pooling.concurrent;

import com.torneno.kougar.driver.KougarConnectionConfiguration;
import com.torneno.kougar.driver.exceptions.KougarException;
import com.torneno.kougar.driver.exceptions.SafeRetryException;
import com.torneno.kougar.driver.pooling.ConnectionPool;
import com.torneno.kougar.driver.pooling.PoolManager;
import com.torneno.kougar.driver.pooling.PoolableConnection;
import com.torneno.kougar.driver.pooling.SmartPooling;
import com.torneno.kougar.driver.pooling.algorithms.RoundRobin;
import com.torneno.kougar.driver.pooling.algorithms.SingleServer;
import com.torneno.kougar.driver.pooling.concurrent.util.FIFOWaitQueue;
import com.torneno.kougar.driver.pooling.concurrent.util.WaitQueue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Connection (readPermits and writePermits) holder for pools
 */
public class Semaphore implements Serializable
{
  private static final long serialVersionUID = -3222578661600680210L;
  
  private static final String LOG_NAME = Semaphore.class.getName();
  private static final Logger LOG = Logger.getLogger(LOG_NAME);
  
  private final Sync sync;
  
  private final long maxWait;
  /**
   * Server identification for diagnostic purposes.
   */
  private final String server;
  /**
   * Warning this is Serializable, but it is not at this time.
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SE_BAD_FIELD", justification = "Risky change to make.")
  private final PoolManager manager;

  /**
   * Synchronization implementation for connection permits and writePermits
   */
  abstract static class Sync implements Serializable
  {
    private static final long serialVersionUID = 1192457210091910933L;

    int permits_;
    int writepermits_;

    static TimeUnit unit = TimeUnit.MILLISECONDS;

    SmartPooling pooling;

    ConcurrentPools pools;

    protected Sync(final PoolManager manager, ConcurrentPools pools)
    {
      this.pools = pools;

      Map poolMap = pools.getConnectionPools();
      Iterator it = poolMap.values().iterator();
      ConnectionPool pool = null;
      if (it.hasNext())
      {
        pool = (ConnectionPool) it.next();
      }
      if (pool != null)
      {
        permits_ = pool.getMaxActive() * this.pools.getPools(true).size();
        writepermits_ = pool.getMaxActive();
      }
      
      if (poolMap.size() ==1)
      {
        pooling = new SingleServer(manager, pools);
      }
      else 
      {
        pooling = new RoundRobin(manager, pools);
      }
      
    }

    abstract PoolableConnection attempt(boolean writeCall, long msecs)
      throws InterruptedException;

    // Maybe it would be better to make a different method for putting permits
    // into a ConnectionPool (the connection would not be a parameter - just a
    // boolean or int); this should be done with caution in order not to
    // connect logically different connection pools into just integers
    abstract void release(ConnectionPool pool, boolean writeCallReleased, int n);
    
    abstract void release(PoolableConnection conn);

    abstract void signal(ConnectionPool pool);

    public PoolableConnection getConnection(final ConnectionPool pool, final boolean writeCall)
    {
      synchronized (getLockObject())
      {
        PoolableConnection connection = null;
        try
        {
          if (pool != null)
            connection = pooling.getConnection(pool);
          else
            if (writeCall)
              connection = pooling.getConnection(pools.getPrimary());
            else
              connection = pooling.getBestPoolConnection();
          
          return connection;                  
        }
        finally
        {
          if (connection == null)
          {
            ++permits_;
            if (writeCall)
              ++writepermits_;
          }
        }
      }
    }
    
    public int getPermits()
    {
      synchronized (getLockObject())
      {
        return permits_;
      }
    }

    public int getWritePermits()
    {
      synchronized (getLockObject())
      {
        return writepermits_;
      }
    }
    
    public void reducePermits(final int reduction)
    {
      synchronized (getLockObject())
      {
        permits_ -= reduction;
      }
      
    }
    
    public void increasePermits(final ConnectionPool pool, final int increase)
    {
      synchronized (getLockObject())
      {
        release(pool, false, increase);
      }
    }

    abstract boolean hasQueuedThreads();

    abstract int getQueueLength();

    abstract Collection getQueuedThreads();
    
    public Object getLockObject()
    {
      if (pooling == null)
        return this;
      return pooling.getLockObject();
    }
  }

  /**
   * Implementation of regular Semaphore requests using WaitNodes and WaitQueues.
   */
  public final static class FairSync extends Sync
  {
    private static final long serialVersionUID = 2014338818796000944L;

    public transient WaitQueue wq_;

    FairSync(final PoolManager manager, ConcurrentPools pools)
    {
      super(manager, pools);
      wq_ = new FIFOWaitQueue();
    }

    @Override
    public PoolableConnection attempt(final boolean writeCall, long msecs) throws InterruptedException
    {
      if (Thread.interrupted())
        throw new InterruptedException();

      PoolableConnection conn = null;
      
      msecs = unit.toNanos(msecs);
      final long deadline = System.nanoTime() + msecs;

      synchronized (getLockObject())
      {
        if (precheck(writeCall))
        {
          conn = getConnection(null, writeCall);
          if (conn != null)
            return conn;
        }
      }
      if (msecs <= 0L)
        return null;

      WaitQueue.WaitNode w = new Node(writeCall);
      boolean putOnTop = false;
      try
      {
        do
        {
          if (!w.doTimedWait(this, msecs, deadline, putOnTop))
          {
            synchronized (getLockObject())
            {
              wq_.remove(w);
              return null;
            }
          }

          //The node can re-assigned a connection or pool in signal().
          //If re-assigned a connection, no need to re-assign a pool.
          //If re-assigned a pool, we need to assign a connection.
          
          //we can assume that the node will be assigned EITHER a Connection OR a Pool. 
          //The node will not be assigned both a Pool and a Connection. 
          
          synchronized (getLockObject())
          {
            conn = w.getAssignedConnection();
            if (conn != null)
              return conn;
            
            conn = getConnection(w.getAssignedPool(), writeCall);
            if (conn != null)
              return conn;
          }

          //wait again, timeout might have changed
          msecs = deadline - System.nanoTime();
          if (msecs <= 0L)
            return null;

          w = new Node(writeCall);
          putOnTop = true;
        }
        while (true);
      }
      catch (final InterruptedException ex)
      {
        synchronized (getLockObject())
        {
          wq_.remove(w);
          //if there is a pool that was reassigned by this node and it won't
          //be passed to other thread, since this thread was interrupted
          //this is believed to be OK as this is an extremely rare scenario
        }
        throw ex;
      }

    }

    protected boolean precheck(final boolean writeCall)
    {
      boolean pass = false;
      if (writeCall)
      {
        pass = writepermits_ >= 1 && permits_ >= 1;
        if (pass)
        {
          --writepermits_;
          --permits_;
        }
      }
      else
      {
        pass = permits_ >= 1;
        if (pass)
          --permits_;
      }
      return pass;
    }

    public boolean recheck(final WaitQueue.WaitNode w, final boolean putOnTop)
    {
      synchronized (getLockObject())
      {
        boolean pass = false;
       
        if (w.writeCall)
        {            
          pass = writepermits_ >= 1 && permits_ >= 1 && pools.getPrimary() != null;
          if (pass)
          {
            --writepermits_;
            --permits_;
          }
          else
          {
            if (putOnTop)
              wq_.putBack(w);
            else
              wq_.insert(w);
          }
        }
        else
        {
          pass = permits_ >= 1;
          if (pass)
            --permits_;
          else
            if (putOnTop)
              wq_.putBack(w);
            else
              wq_.insert(w);
        }
        
        return pass;
      }
    }

    /*
     * Releases n permits (also into the write permits counter if a write permit
     * was released), then takes the next waiting Node that can use them, if any.
     */
    protected Node getSignallee(final boolean readOnly, // do not attempt to retrieve a Node that can use a write Pool
                                final boolean writeCallReleased, // is the released permit a write permit
                                final int n) {             // how many permits are released
        synchronized (getLockObject()) {
            if (writeCallReleased)
              this.writepermits_ += n;
     
            this.permits_ += n;
            
            return returnSignallee(readOnly); 
        }
    }
    
    protected Node returnSignallee(final boolean readOnly) {
        synchronized (getLockObject()) {
            final Node w = (Node) wq_.extract(readOnly); 
            if (w == null)
                return null;
            if (!w.writeCall) { // Read Connection
                if (1 > permits_){ // Should be using a ReadOnly queue, but to be safe, return Node to queue and return null
                    wq_.putBack(w);
                    return null;
                }
                
                --permits_;
                return w;
            }
            else if (1 > writepermits_ || 1 > permits_){ // Writer 
                wq_.putBack(w);
                return null;
            }
            // Writer with proper permits
            
            --this.writepermits_;
            --this.permits_;
            return w;
        }
    }


    //it is believed that this method should only be called if
    //there is an awaiter that needs to be notified and is interested
    //in this pool
    @Override
    public void signal(final ConnectionPool pool)
    {
      synchronized (getLockObject())
      {
        Node w = returnSignallee(!pool.isPrimary()); 
          
        if (w == null) {
          return;
        }

        // Signalled the Node, now return if the Node snagged the Connection
        if (w.signal(pool)) {
          return;
        } else {
          // Node refused the pool, release it
          release(pool, w.writeCall, 1);
        }
      }
    }

    @Override
    public void release(final PoolableConnection poolConn)
    {
      synchronized (getLockObject())
      {
        ConnectionPool pool = poolConn.getConnectionPool();

        try
        {
          pool.returnObject(poolConn);
        }
        catch (Exception e)
        {
          LOG.error("Error while returning a connnection to its own pool", e);
        }
        finally
        {
          release(pool, poolConn.isUpdateFlag(), 1);
        }
      }
    }
    
    @Override
    void release(final ConnectionPool pool, boolean writeCallReleased, int n) 
    {
        synchronized (getLockObject()) {
      
            boolean readOnlys = writeCallReleased ? false : !pool.isPrimary();
            Node w;
            
            while ((w = getSignallee(readOnlys, writeCallReleased, n)) != null) {
                if (w.signal(pool)) {
                    n = 0; // the permits left go to the next waiters
                }
                else {
                    n = 1;
                    writeCallReleased = w.writeCall; 
                }
            }
        }
    }
    @Override
    public boolean hasQueuedThreads()
    {
      synchronized (getLockObject())
      {
        return wq_.hasNodes();
      }
    }

    @Override
    public int getQueueLength()
    {
      synchronized (getLockObject())
      {
        return wq_.getLength();
      }
    }

    @Override
    public Collection getQueuedThreads()
    {
      synchronized (getLockObject())
      {
        return wq_.getWaitingThreads();
      }
    }

    static final class Node extends WaitQueue.WaitNode
    {

      Node(final boolean writeCall)
      {
        super(writeCall);
      }

    }

    private void readObject(final ObjectInputStream in)
      throws IOException, ClassNotFoundException
    {
      in.defaultReadObject();
      synchronized (getLockObject())
      {
        wq_ = new FIFOWaitQueue();
      }
    }

  }

  Semaphore(final PoolManager manager, ConcurrentPools pools)
  {
    this.manager = manager;
    Iterator it = pools.getConnectionPools().values().iterator();
    ConnectionPool pool = null;
    if (it.hasNext())
    {
      pool = (ConnectionPool) it.next();
    }
    if (pool != null)
    {
      this.maxWait = pool.getMaxWait();
    }
    else
    {
      this.maxWait = KougarConnectionConfiguration.DEFAULT_POOL_MAX_WAIT;
    }
    sync = new FairSync(manager, pools);
    server = manager.getServerId();
  }

  public PoolableConnection acquireConnection(final boolean writeCall, final long wait)
  {
    try
    {
      final PoolableConnection conn = sync.attempt(writeCall, wait == -1 ? maxWait : wait);
      if (conn == null)
      {
        throw writeCall ? new SafeRetryException("Unable to acquire a Write connection. Safe to retry.") : new SafeRetryException("Unable to acquire a Read connection. Safe to retry.");
      }
      else
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Connection acquired from (" + this.server + "), availables : " + availablePermits() + " write permits: " + availableWritePermits());
        }
        conn.setUpdateFlag(writeCall);
        return conn;
      }
    }
    catch (final InterruptedException ie)
    {
      Thread.currentThread().interrupt();
      LOG.error((writeCall ? "Read-Write" : "Read-Only") + " semaphore has been interrupted");
      throw new KougarException(ie);
    }
    catch (SafeRetryException safeRetryException)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug(safeRetryException.getMessage() + "(" + this.server + "), availables : " + availablePermits() + " write permits: " + availableWritePermits());
      }
      this.manager.checkActivePools();
      throw safeRetryException;
    }
  }

  public void releaseConnection(PoolableConnection conn)
  {
    sync.release(conn);
    if (LOG.isDebugEnabled())
    {
      LOG.debug((conn.isUpdateFlag() ? "Read-Write " : "Read-Only ") + "permit released (" + this.server + "), availables : " + availablePermits() + " write permits: " + availableWritePermits());
    }
  }

  /**
   * Returns the current number of permits available.
   */
  public int availablePermits()
  {
    return sync.getPermits();
  }

  /**
   * Returns the current number of write permits available.
   */
  public int availableWritePermits()
  {
    return sync.getWritePermits();
  }
  
  public void signal(ConnectionPool pool)
  {
    if (pool == null)
    {
      throw new IllegalArgumentException();
    }
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Signalling waiting threads (" + this.server + ")");
    }
    sync.signal(pool);
  }
  
  public void increaseSemaphore(final ConnectionPool pool, final int increase)
  {
    if (increase < 0)
    {
      throw new IllegalArgumentException();
    }
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Increasing semaphore permits by: " + increase + " (" + this.server + ")");
    }
    sync.increasePermits(pool, increase);
  }
  
  public void reduceSemaphore(final int reduction)
  {
    if (reduction < 0)
    {
      throw new IllegalArgumentException();
    }
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Reducing semaphore permits by: " + reduction + " (" + this.server + ")");
    }
    sync.reducePermits(reduction);
  }

  /**
   * Queries whether any threads are waiting to acquire
   */
  public final boolean hasQueuedThreads()
  {
    return sync.hasQueuedThreads();
  }

  /**
   * Returns an estimate of the number of threads waiting to acquire. The
   * magnitude of the value indicates the degree of contention.
   */
  public final int getQueueLength()
  {
    return sync.getQueueLength();
  }

  /**
   * Returns the threads waiting to acquire.
   */
  protected Collection getQueuedThreads()
  {
    return sync.getQueuedThreads();
  }

  /**
   * Returns a string identifying this semaphore, as well as its state. The
   * state, in brackets, includes a String representation of Permits = number of
   * available connection permits.
   */
  @Override
  public String toString()
  {
    return super.toString() + "[Permits = " + sync.getPermits() + "]";
  }
  
  public Object getLockObject()
  {
    if (sync == null)
      return this;
    else
      return sync.getLockObject();
  }

}
