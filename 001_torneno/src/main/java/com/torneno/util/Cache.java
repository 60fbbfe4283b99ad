/*
 * A cache of CacheableObjects by key, bounded by the limits it was created with (see CacheFactory).
 */
package com.torneno.util;

import java.util.Date;

public interface Cache {

  /** @return the entry under the key, or null */
  CacheableObject getFromCache(String key);

  /**
   * @return true when there is no entry under the key, the entry has outlived its time to live, or
   *         the source was modified after the entry's last-modified time
   */
  boolean needFreshCopy(String key, Date sourceLastModified);

  /** Marks the entry as the most recently used. */
  void notifyRepeatAccess(String key);

  /** Puts the entry, replacing any under the same key. */
  void putInCache(String key, CacheableObject value);

  /** Drops expired entries, then the least recently used ones until the limits hold. */
  void rightsize();

  void removeFromCache(String key);
}
