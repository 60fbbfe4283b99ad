package com.torneno.kougar.driver.pooling.concurrent.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A first-in first-out queue of waiting threads, linked through the nodes' next fields. Callers hold
 * the semaphore's lock.
 */
public class FIFOWaitQueue extends WaitQueue {

    protected transient WaitNode head_ = null;
    protected transient WaitNode tail_ = null;

    /**
     * Add a waiting node at the end of the queue.
     */
    @Override
    public void insert(WaitNode w) {
        w.next = null;
        if (tail_ == null) {
            head_ = tail_ = w;
        } else {
            tail_.next = w;
            tail_ = w;
        }
    }

    /**
     * Put a node back at the head of the queue.
     */
    @Override
    public void putBack(WaitNode w) {
        w.next = head_;
        head_ = w;
        if (tail_ == null) {
            tail_ = w;
        }
    }

    /**
     * @param readOnly when true, only the first node that does not need a primary is taken
     * @return the first matching node, or null
     */
    @Override
    public WaitNode extract(boolean readOnly) {
        WaitNode prev = null;
        for (WaitNode w = head_; w != null; prev = w, w = w.next) {
            if (!readOnly || !w.writeCall) {
                unlink(prev, w);
                return w;
            }
        }
        return null;
    }

    @Override
    public void remove(WaitNode node) {
        WaitNode prev = null;
        for (WaitNode w = head_; w != null; prev = w, w = w.next) {
            if (w == node) {
                unlink(prev, w);
                return;
            }
        }
    }

    private void unlink(WaitNode prev, WaitNode w) {
        if (prev == null) {
            head_ = w.next;
        } else {
            prev.next = w.next;
        }
        if (tail_ == w) {
            tail_ = prev;
        }
        w.next = null;
    }

    @Override
    public boolean hasNodes() {
        return head_ != null;
    }

    @Override
    public int getLength() {
        int count = 0;
        for (WaitNode w = head_; w != null; w = w.next) {
            if (w.waiting) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Collection getWaitingThreads() {
        List<Thread> threads = new ArrayList<>();
        for (WaitNode w = head_; w != null; w = w.next) {
            if (w.waiting) {
                threads.add(w.owner);
            }
        }
        return threads;
    }

    @Override
    public boolean isWaiting(Thread t) {
        for (WaitNode w = head_; w != null; w = w.next) {
            if (w.waiting && w.owner == t) {
                return true;
            }
        }
        return false;
    }
}
