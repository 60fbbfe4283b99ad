package com.torneno.kougar.driver.ipc;

import com.google.common.annotations.VisibleForTesting;

import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Singleton class that maintains a priority queue of Timers, one per
 * IpcConnection name, and fires them from a single daemon thread.
 * <p>
 * Access to the priority queue is synchronized during mutation and access.
 * Timers are removed from the queue while being fired and added back
 * afterwards.
 **/
public final class AppianEngineTimer {
  final static Logger LOG = Logger.getLogger(AppianEngineTimer.class);

  private static final long NO_TIMERS_WAIT_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

  private static final String THREAD_NAME = "Appian Engine Timer";

  public static AppianEngineTimer getAppianEngineTimer() {
    return singleton;
  }
  /*
   * One interrupt can and should clear the sleep and allow the timers to adjust
   * to the new sleep state.
   */
  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    }
    catch (InterruptedException e) {
      Thread.interrupted();
    }
  }
  
  private static void status(String msg) {
    Thread.currentThread().setName(THREAD_NAME + " (" + msg + ")");
  }

  public void startTimer(IpcConnection ipcConnection, long timerInterval, TimeUnit timeUnit) {
    String name = ipcConnection.getName();
    Timer timer = getTimerByName(name);
    if (timer != null) {
      if (ipcConnection.isUpdateFlag()) {
        timer.add(ipcConnection);
      }
      return;
    }

    timer = new Timer(ipcConnection, timerInterval, timeUnit, fireAppianEngineTimerPool);
    if (timers.putIfAbsent(name, timer) != null) {
      startTimer(ipcConnection, timerInterval, timeUnit); // another thread registered a timer for this name first
      return;
    }
    synchronized (priorityQueue) {
      priorityQueue.add(timer);
    }

    if (appianEngineTimerThread.isAlive() == false) {
      synchronized (appianEngineTimerThread) {
        if (shutdown == false && appianEngineTimerThread.isAlive() == false) {
          Runtime.getRuntime().addShutdownHook(new ShutdownHook(singleton));
          appianEngineTimerThread.setDaemon(true);
          appianEngineTimerThread.setName(THREAD_NAME);
          appianEngineTimerThread.start();
        }
      }
    }
    else {
      appianEngineTimerThread.interrupt();
    }
  }

  public void stopTimer(IpcConnection ipcConnection) {
    timers.remove(ipcConnection.getName());
  }

  private Timer getTimerByName(String name) {
    return timers.get(name);
  }

  public void readOnly(IpcConnection ipcConnection) {
    Timer timer = getTimerByName(ipcConnection.getName());
    if (timer != null)
      timer.remove(ipcConnection);
  }

  public void readWrite(IpcConnection ipcConnection) {
    Timer timer = getTimerByName(ipcConnection.getName());
    if (timer != null)
      timer.add(ipcConnection);
  }

  private volatile CountDownLatch countDownLatch;

  @VisibleForTesting
  public void pause() {
    if (countDownLatch == null)
      countDownLatch = new CountDownLatch(1);
  }

  @VisibleForTesting
  public void resume() {
    if (countDownLatch != null) {
      countDownLatch.countDown();
      countDownLatch = null;
    }
  }

  private void pauseWhenNecessary() {
    CountDownLatch countDownLatch = this.countDownLatch;
    if (countDownLatch != null) {
      boolean rename = countDownLatch.getCount() > 0;
      boolean interrupted = false;
      do {
        interrupted = false;
        try {
          if (rename)
            status("paused");
          countDownLatch.await();
        }
        catch (InterruptedException e) {
          interrupted = true;
          Thread.interrupted();
        }
      } while (interrupted);
      if (rename)
        status("resumed");
    }
  }

  /*
   * Polls the next still registered timer from the priority queue. Returns
   * null when no timer is available.
   */
  private Timer firePriorityQueue() {
    Timer nextTimer = null;
    try {
      do {
        synchronized (priorityQueue) {
          nextTimer = priorityQueue.poll();
        }

        if (nextTimer == null) {
          status("no timers");
          sleep(NO_TIMERS_WAIT_MS);
          return null; // loop-back up to the pause
        }

        if (timers.get(nextTimer.getName()) != nextTimer) {
          nextTimer = null;
          continue; // this is locally null-ed not returned so loop again
        }
      } while (nextTimer == null);
    }
    catch (Exception e) {
      LOG.error("Error running AppianEngineTimer, will sleep for " + SLEEP_ON_FIRE_EXCEPTION_MS + "ms then try again", e);
      sleep(SLEEP_ON_FIRE_EXCEPTION_MS);
      return null;
    }
    return nextTimer;
  }

  private final static long SLEEP_ON_FIRE_EXCEPTION_MS = 1000l;

  /**
   * Returns the delay until the next timer is due. Rethrows the caught
   * throwable to terminate the thread on ThreadDeath or once shut down.
   */
  public long fire() {
    while (true) {
      try {
        pauseWhenNecessary();
        Timer nextTimer = firePriorityQueue();
        if (nextTimer == null)
          continue;


        final long ms = nextTimer.msUntilNextFire();
        if (ms > 0l) {
          /*
           * here we add the nextTimer back into the priority queue since we
           * just removed it by calling firePriorityQueue().
           */
          status("delay on " + nextTimer.getName() + " for " + ms + " ms");
          synchronized (priorityQueue) {
            priorityQueue.add(nextTimer);
          }
          return ms;
        }

        try {
          status(nextTimer.getName() + " triggering");
          nextTimer.fire();
          status(nextTimer.getName() + " triggered");
        }
        catch (Exception e) {
          nextTimer.advance(SLEEP_ON_FIRE_EXCEPTION_MS);
          status(nextTimer.getName() + " exception");
          LOG.error(nextTimer.getName() + " will next trigger in " + nextTimer.msUntilNextFire() + "ms", e);
        }
        finally {
          /*
           * here we add the nextTimer back into the priority queue since while
           * it is being fired it is removed from the priority queue.
           */
          synchronized (priorityQueue) {
            priorityQueue.add(nextTimer);
          }
        }

      } /* try */
      catch (ThreadDeath t) {
        LOG.info("AppianEngineTimer exiting due to ThreadDeath", t);
        throw t;
      }
      catch (Throwable t) {
        if (shutdown) {
          LOG.info("AppianEngineTimer exiting due to shutdown", t);
          throw t;
        }

        /*
         * sleep before continuing so an exception that happens immediately
         * again does not cause a tight loop
         */
        sleep(SLEEP_ON_FIRE_EXCEPTION_MS);
        LOG.error("Caught unexpected exception in Appian Engine Timer", t);

        /*
         * A Timer may have been pulled from priorityQueue and never added back,
         * so re-add any registered timer that is missing.
         */
        if (priorityQueue.size() < timers.size()) {
          if (LOG.isDebugEnabled())
            LOG.debug("Appian Engine Timer was not added back to priority queue", t);
          Iterator<Timer> iterator = timers.values().iterator();
          while (iterator.hasNext()) {
            Timer timer = iterator.next();
            try {
              synchronized (priorityQueue) {
                if (priorityQueue.contains(timer) == false) {
                  timer.advance(SLEEP_ON_FIRE_EXCEPTION_MS);
                  priorityQueue.add(timer);
                }
              }
            }
            catch (Exception repairException) {
              if (LOG.isDebugEnabled())
                LOG.debug("Appian Engine Timer could not add back " + timer, repairException);
            }
          }
        }
      }
    } /* while(true) forever */
  }

  private int backoffMinimumMs = 5000;
  private int backoffMaximumMs = (1000 * 60 * 10);

  public int getBackoffMinimumMs() {
    return backoffMinimumMs;
  }

  public void setBackoffMinimumMs(int ms) {
    backoffMinimumMs = ms;
  }

  public int getBackoffMaximumMs() {
    return backoffMaximumMs;
  }

  public void setBackoffMaximumMs(int ms) {
    backoffMaximumMs = ms;
  }

  public void addAppianEngineTimerListener(AppianEngineTimerListener appianEngineTimerListener) {
    appianEngineTimerListeners.add(appianEngineTimerListener);
  }

  public void removeAppianEngineTimerListener(AppianEngineTimerListener appianEngineTimerListener) {
    appianEngineTimerListeners.remove(appianEngineTimerListener);
  }

  public CopyOnWriteArrayList<AppianEngineTimerListener> getAppianEngineTimerListeners() {
    return appianEngineTimerListeners;
  }

  public void shutdown() {
    shutdown = true;
    appianEngineTimerThread.shutdown();
  }

  private AppianEngineTimer() {
  } // singleton

  ExecutorService fireAppianEngineTimerPool = Executors.newWorkStealingPool();
  private final PriorityQueue<Timer> priorityQueue = new PriorityQueue<Timer>();
  private final ConcurrentHashMap<String, Timer> timers = new ConcurrentHashMap<String, Timer>();
  private volatile boolean shutdown;
  private final CopyOnWriteArrayList<AppianEngineTimerListener> appianEngineTimerListeners = new CopyOnWriteArrayList<>();

  // instantiated explicitly below otherwise static fields referenced before
  // defined and in failed state
  static AppianEngineTimer singleton = new AppianEngineTimer();
  private static AppianEngineTimerThread appianEngineTimerThread = new AppianEngineTimerThread(singleton);
}
