/*
 * Creates caches bounded by entry count, total bytes and seconds to live, where a null limit means
 * none. Entries are kept in least-recently-used order.
 */
package com.torneno.util;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class CacheFactory {

  private CacheFactory() {
  }

  /** @return a cache that is safe to share between threads */
  public static Cache getSynchronizedCache(Integer maxCount, Long maxBytes, Long secondsToLive) {
    // Each call makes a new, independent cache whose public methods all synchronize on that cache.
    return new LruCache(maxCount, maxBytes, secondsToLive);
  }

  private static final class Entry {
    final CacheableObject value;
    /**
     * Taken when putInCache builds the entry, and kept when notifyRepeatAccess moves it. The time
     * to live therefore counts from the put, not from the last access.
     */
    final long putAt = System.currentTimeMillis();

    Entry(CacheableObject value) {
      this.value = value;
    }
  }

  private static final class LruCache implements Cache {
    private final Integer maxCount;
    private final Long maxBytes;
    private final Long secondsToLive;
    // Insertion order; notifyRepeatAccess and putInCache move an entry to the end.
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Running total of the entries' sizes, updated by every put and removal. It assumes each value
     * reports the same size each time it is asked.
     */
    private long bytes;

    LruCache(Integer maxCount, Long maxBytes, Long secondsToLive) {
      this.maxCount = maxCount;
      this.maxBytes = maxBytes;
      this.secondsToLive = secondsToLive;
    }

    private boolean isExpired(Entry e, long now) {
      // With secondsToLive 60, an entry older than 60000 ms is expired; one exactly 60000 ms old
      // is not.
      return secondsToLive != null && now - e.putAt > secondsToLive * 1000;
    }

    public synchronized CacheableObject getFromCache(String key) {
      Entry e = entries.get(key);
      return e == null ? null : e.value;
    }

    public synchronized boolean needFreshCopy(String key, Date sourceLastModified) {
      Entry e = entries.get(key);
      // A null sourceLastModified skips the comparison, so only a missing or expired entry asks
      // for a fresh copy.
      return e == null || isExpired(e, System.currentTimeMillis())
          || (sourceLastModified != null && sourceLastModified.getTime() > e.value.getLastModified());
    }

    public synchronized void notifyRepeatAccess(String key) {
      Entry e = entries.remove(key);
      if (e != null) {
        entries.put(key, e);
      }
    }

    public synchronized void putInCache(String key, CacheableObject value) {
      // Removing first subtracts the old value's size before the new one is added, and re-inserts
      // the key at the end as most recently used.
      removeFromCache(key);
      entries.put(key, new Entry(value));
      bytes += value.getContentSizeInBytes();
    }

    public synchronized void rightsize() {
      long now = System.currentTimeMillis();
      Iterator<Entry> it = entries.values().iterator();
      while (it.hasNext()) {
        Entry e = it.next();
        if (isExpired(e, now)) {
          bytes -= e.value.getContentSizeInBytes();
          it.remove();
        }
      }
      // The second pass evicts from the front, the least recently used, until both limits hold or
      // the cache is empty. With maxCount 2 and three entries, only the oldest is dropped.
      it = entries.values().iterator();
      while (it.hasNext() && ((maxCount != null && entries.size() > maxCount) || (maxBytes != null && bytes > maxBytes))) {
        bytes -= it.next().value.getContentSizeInBytes();
        it.remove();
      }
    }

    public synchronized void removeFromCache(String key) {
      Entry e = entries.remove(key);
      if (e != null) {
        bytes -= e.value.getContentSizeInBytes();
      }
    }
  }
}
