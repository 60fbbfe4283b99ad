/*
 * Schedules and fires one named engine timer over a set of IPC connections, taking its name from
 * the first connection and choosing one call connection, preferably one with the update flag, to
 * send a fireEngineTimer request on. fire submits the request to the executor, reads an integer
 * result (waiting only on groups connections), tells the registered listeners, and sets the next
 * attempt to the interval alone or to the interval plus a doubling backoff. add, remove and
 * connection-closed recovery change the connection fields under the instance lock; fire updates
 * backoff, timestamps and lastException without it. compareTo orders timers by next attempt time,
 * then by interval.
 */
package com.torneno.kougar.driver.ipc;

import com.torneno.kougar.driver.exceptions.ConnectionClosedException;
import com.torneno.kougar.driver.exceptions.TcpException;
import com.torneno.services.KougarCredentials;
import com.torneno.services.SimpleKougarCredentials;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class Timer implements Comparable {
    /**
     * Ten minutes: once this much time has passed since the last success, failures are logged at
     * error level instead of info.
     */
    private static final long MS_SINCE_LAST_SUCCESS_ERROR = 10 * 60 * 1000L;
    /**
     * Floor for any gap between attempts, even when the interval is 0.
     */
    private static final int MINIMUM_DELAY_MS = 1000;
    /**
     * Configuration name of the connection on which fireInner waits for the engine's reply.
     */
    private static final String PERSONALIZATION_CONNECTION_NAME = "groups";

    private final long intervalTimeMs;

    /**
     * Set at construction, so the ten-minute error threshold counts from creation until the first
     * success.
     */
    private long lastSuccessfulTimestamp;
    private long nextAttemptedTimestamp;
    /**
     * Sent to the engine as the second request parameter; it is empty after a successful call and
     * otherwise holds the last failure's toString.
     */
    private String lastException = "";

    private final String name;
    private final ExecutorService executorService;

    /**
     * Current backoff in ms; 0 after an accepted fire, otherwise the last value from backoff(int).
     */
    private int backoff;

    private final Set<IpcConnection> ipcConnections = Collections.newSetFromMap(new ConcurrentHashMap<IpcConnection, Boolean>());
    // The connection the timer is fired on; preferably one that can update.
    private volatile IpcConnection callIpcConnection;

    /**
     * The first attempt is one full interval after construction, with no minimum applied; for
     * example, 30 SECONDS gives intervalTimeMs 30000 and a first attempt at now + 30000.
     */
    public Timer(IpcConnection ipcConnection, long timerInterval, TimeUnit timeUnit, ExecutorService executorService) {
        this.name = ipcConnection.getName();
        this.add(ipcConnection);
        long now = System.currentTimeMillis();
        this.lastSuccessfulTimestamp = now;
        this.intervalTimeMs = TimeUnit.MILLISECONDS.convert(timerInterval, timeUnit);
        this.nextAttemptedTimestamp = now + intervalTimeMs;
        this.executorService = executorService;
    }

    /**
     * Stores the new value, so repeated failures keep growing the delay until the maximum.
     */
    private int backoff() {
        backoff = backoff(backoff);
        return backoff;
    }

    /**
     * Doubles the previous backoff, raises it to at least the configured minimum and caps it at
     * the configured maximum. With a minimum of 1000 and a maximum of 60000, 0 gives 1000, 1000
     * gives 2000 and 40000 gives 60000. Both limits are read from the shared engine timer on every
     * call.
     */
    @VisibleForTesting
    public static int backoff(int backoff) {
        AppianEngineTimer appianEngineTimer = AppianEngineTimer.getAppianEngineTimer();
        return Math.min(appianEngineTimer.getBackoffMaximumMs(), Math.max(backoff << 1, appianEngineTimer.getBackoffMinimumMs()));
    }

    public String getName() {
        return name;
    }

    /**
     * The first connection ever added becomes the call connection even without the update flag,
     * and later adds never replace it.
     */
    public void add(IpcConnection ipcConnection) {
        synchronized (this) {
            ipcConnections.add(ipcConnection);
            // Pick the first ipcConnection, even if not update to kick things off
            if (callIpcConnection == null) {
                callIpcConnection = ipcConnection;
            }
        }
    }

    public void remove(IpcConnection ipcConnection) {
        synchronized (this) {
            ipcConnections.remove(ipcConnection);
            // A replacement is picked only when the removed connection was the call connection,
            // and only among update-flag connections; if none has the flag, the field stays null
            // and fire just backs off.
            if (callIpcConnection == ipcConnection) {
                // if we are removing the current ipcConnection, pick another one that can update
                callIpcConnection = null;
                for (IpcConnection ipc : ipcConnections) {
                    if (ipc.isUpdateFlag()) {
                        callIpcConnection = ipc;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Uses the wall clock; fire(long) takes the time explicitly.
     */
    public void fire() {
        fire(System.currentTimeMillis());
    }

    /**
     * These result handlers only log; the return value of fireInner, not these methods, decides
     * whether a backoff is applied.
     */
    private void invalidTimerNotControlling() throws InterruptedException {
        if (AppianEngineTimer.LOG.isDebugEnabled()) {
            AppianEngineTimer.LOG.debug("Timer is not controlled by this application server for " + name);
        }
    }

    private void invalidTimerTooSoon() throws InterruptedException {
        if (AppianEngineTimer.LOG.isDebugEnabled()) {
            AppianEngineTimer.LOG.debug("Timer invoked too soon for " + name);
        }
    }

    /**
     * VALID_TIMER is the normal outcome, so nothing is logged.
     */
    private void validTimer() throws InterruptedException {
        // noop
    }

    private void validTimerFirstFire() throws InterruptedException {
        if (AppianEngineTimer.LOG.isInfoEnabled()) {
            AppianEngineTimer.LOG.info("First timer fire for " + name);
        }
    }

    private void validTimerSwitchToNewApplicationServer() throws InterruptedException {
        if (AppianEngineTimer.LOG.isInfoEnabled()) {
            AppianEngineTimer.LOG.info("Switched timer control to this application server for " + name);
        }
    }

    /**
     * Builds a fresh request on every fire, so each call gets a new timestamp and random value.
     * Its parameters are this server's id and the previous failure text, and it is sent as an
     * update call with the default locale and time zone under Administrator credentials.
     */
    private RequestCall generateRequestCall() {
        String appserverId = IpcConnection.getUuid();
        Object[] params = { appserverId, lastException };
        KougarCredentials credentials = new SimpleKougarCredentials("Administrator");
        String functionName = "fireEngineTimer";
        boolean updateFlag = true;
        Locale locale = Locale.getDefault();
        TimeZone timeZone = TimeZone.getDefault();
        return new RequestCall(credentials, functionName, params, updateFlag, locale, timeZone);
    }

    /**
     * Return true if the engine timer was updated and the interval timer should be set to the default for this timer for future calls.
     * Return false if the engine timer was not updated and a backoff should be implemented.
     */
    private boolean fireInner(IpcConnection callIpcConnection) throws InterruptedException, ExecutionException {
        final Future<Object> future;
        // A TcpException raised while building or submitting the request counts as an unaccepted
        // fire and leads to a backoff instead of propagating.
        try {
            final RequestCall requestCall = generateRequestCall();
            future = executorService.submit(new FireAppianEngineTimerCallable(callIpcConnection, requestCall));
        } catch (TcpException exception) {
            AppianEngineTimer.LOG.info("fireInner received exception, will backoff timer " + getName(), exception);
            return false;
        }

        // Only groups connections wait for the engine's answer; others are treated as a valid fire.
        final Object incomingKMessage = PERSONALIZATION_CONNECTION_NAME.equals(callIpcConnection.getConnectionConfiguration().getName()) ? future.get() : Integer.valueOf(1);
        // A non-Integer reply falls through to false, which means a backoff.
        if (incomingKMessage instanceof Integer) {
            final Integer result = (Integer) incomingKMessage;

            final CopyOnWriteArrayList<AppianEngineTimerListener> listeners = AppianEngineTimer.getAppianEngineTimer().getAppianEngineTimerListeners();
            // Listeners see every integer result, unknown codes included, before it is
            // interpreted.
            for (final AppianEngineTimerListener listener : listeners) {
                listener.triggered(this, result);
            }

            // Too-soon and not-controlling replies mean the timer was not updated here, so the
            // caller backs off; the three valid codes reset the backoff to 0.
            switch (result) {
            case AppianEngineTimerListener.INVALID_TIMER_TOO_SOON:
                invalidTimerTooSoon();
                return false;
            case AppianEngineTimerListener.INVALID_TIMER_NOT_CONTROLLING:
                invalidTimerNotControlling();
                return false;
            case AppianEngineTimerListener.VALID_TIMER:
                validTimer();
                return true;
            case AppianEngineTimerListener.VALID_TIMER_SWITCH_TO_NEW_APPSERVER:
                validTimerSwitchToNewApplicationServer();
                return true;
            case AppianEngineTimerListener.VALID_TIMER_FIRST_FIRE:
                validTimerFirstFire();
                return true;
            default:
                // For future expansion and control, default to a backoff
                return false;
            }
        }
        return false;
    }

    /**
     * Called on the fire path but takes the instance lock, because add and remove change the same
     * fields.
     */
    private void fireConnectionClosed(ConnectionClosedException connectionClosedException, IpcConnection callIpcConnection) {
        if (AppianEngineTimer.LOG.isDebugEnabled()) {
            AppianEngineTimer.LOG.debug("Could not fireEngineTimer: " + callIpcConnection, connectionClosedException);
        }

        // Find a new ipcConnection to recover in case the timer goes away
        synchronized (this) {
            if (this.callIpcConnection == callIpcConnection) {
                this.callIpcConnection = null;
            }
            // Picks the first update-flag connection other than the failed one, skipping the
            // failed one even though it is still in the set. This runs even if the field had
            // already moved to another connection, so it can replace that one too. If nothing
            // qualifies, the field keeps its value, which is null when the failed connection was
            // current.
            for (IpcConnection ipc : ipcConnections) {
                if (ipc != callIpcConnection && ipc.isUpdateFlag()) {
                    this.callIpcConnection = ipc;
                    break;
                }
            }
        }
    }

    private void fireException(Exception exception, IpcConnection callIpcConnection) {
        AppianEngineTimer.LOG.error("Could not fireEngineTimer: " + callIpcConnection, exception);
    }

    /**
     * The given now is used for every timestamp this call records, including the next attempt and
     * the last success.
     */
    public void fire(long now) {
        // Reads the volatile field once, so a concurrent remove cannot change the connection
        // partway through this call.
        IpcConnection callIpcConnection = this.callIpcConnection;
        if (callIpcConnection == null) {
            // No connection to fire on: schedule the next attempt with a backoff.
            this.nextAttemptedTimestamp = nextAttemptedTimestamp(now, backoff());
            return;
        }

        // Stays 0 after an accepted fire, so the next attempt comes one plain interval later.
        int delayNextTimer = 0;
        try {
            try {
                boolean updatedTimer = fireInner(callIpcConnection);
                if (updatedTimer) {
                    backoff = 0;
                } else {
                    // A call that got a reply but was not accepted still reaches the success
                    // bookkeeping below; lastSuccessfulTimestamp and lastException are reset and
                    // only the delay grows.
                    delayNextTimer = backoff();
                }

            } catch (InterruptedException e) {
                // Restores the interrupt status; the attempt then goes through the success
                // bookkeeping with no backoff added.
                Thread.currentThread().interrupt();
            } catch (ConnectionClosedException connectionClosedException) {
                fireConnectionClosed(connectionClosedException, callIpcConnection);
                // Both closed-connection and other failures are logged and then rethrown, so the
                // outer handler records the failure text and applies the backoff.
                throw connectionClosedException;
            } catch (Exception exception) {
                fireException(exception, callIpcConnection);
                throw exception;
            }
            lastSuccessfulTimestamp = now;
            lastException = "";
        } catch (Exception exception) {
            // The failure text travels with the next request as its second parameter.
            lastException = exception.toString();
            delayNextTimer = backoff();
            long msSinceLastSuccess = now - lastSuccessfulTimestamp;
            // Example: a last success at 0 and now at 700000 gives 700000 ms, above the 600000
            // limit, so an error is logged; a gap of 300000 would be logged at info.
            if (msSinceLastSuccess > MS_SINCE_LAST_SUCCESS_ERROR) {
                AppianEngineTimer.LOG.error("There have been [" + msSinceLastSuccess + "] ms since the last successful fireEngineTimer for " + callIpcConnection + "; engines are unresponsive", exception);
            } else if (AppianEngineTimer.LOG.isInfoEnabled()) {
                AppianEngineTimer.LOG.info("There have been [" + msSinceLastSuccess + "] ms since the last successful fireEngineTimer for " + callIpcConnection, exception);
            }
        }

        this.nextAttemptedTimestamp = nextAttemptedTimestamp(now, delayNextTimer);
    }

    /**
     * Interval plus delay, floored at one second: interval 0 with no backoff still waits 1000 ms,
     * and interval 30000 with backoff 2000 waits 32000.
     */
    private long nextAttemptedTimestamp(long now, int delayNextTimer) {
        return now + Math.max(MINIMUM_DELAY_MS, intervalTimeMs + delayNextTimer);
    }

    /**
     * Shifts the schedule without firing; a negative ms moves it earlier.
     */
    public void advance(long ms) {
        this.nextAttemptedTimestamp += ms;
    }

    public long msUntilNextFire() {
        return msUntilNextFire(System.currentTimeMillis());
    }

    /**
     * Clamps an overdue timer to 0, so callers never get a negative wait.
     */
    public long msUntilNextFire(long now) {
        long waitMs = this.nextAttemptedTimestamp - now;
        return waitMs < 0 ? 0 : waitMs;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the name, while compareTo uses timing, so compareTo can
        // return 0 for timers with different names.
        if (!(o instanceof Timer)) {
            return false;
        }
        final Timer timer = (Timer)o;
        return this.name.equals(timer.name);
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        // Any non-Timer argument compares as greater than this timer. The ordering keys change on
        // fire and advance, so a timer's position in a sorted structure holds only until one of
        // those calls.
        if (!(o instanceof Timer)) {
            return -1;
        }
        final Timer timer = (Timer)o;
        if (this.nextAttemptedTimestamp < timer.nextAttemptedTimestamp) {
            return -1;
        } else if (this.nextAttemptedTimestamp > timer.nextAttemptedTimestamp) {
            return 1;
        } else if (this.intervalTimeMs < timer.intervalTimeMs) {
            return -1;
        } else if (this.intervalTimeMs > timer.intervalTimeMs) {
            return 1;
        } else {
            return 0;
        }
    }
}
