/*
 * A value held in a Cache together with the last-modified time of its source, which the cache
 * compares with the source's current time to decide whether a fresh copy is needed.
 */
package com.torneno.util;

public abstract class CacheableObject {

  private final long lastModified;
  private final Object cachedObject;

  protected CacheableObject(long lastModified, Object cachedObject) {
    this.lastModified = lastModified;
    this.cachedObject = cachedObject;
  }

  public Object getCachedObject() {
    return cachedObject;
  }

  /** @return the source's last-modified time in milliseconds */
  public long getLastModified() {
    return lastModified;
  }

  /** @return the size that counts toward the cache's byte limit */
  public abstract long getContentSizeInBytes();
}
