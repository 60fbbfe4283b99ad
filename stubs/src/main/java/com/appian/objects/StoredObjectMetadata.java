/*
 * Stand-in for the object store client's object metadata (the real client is not available): the
 * last-modified time in epoch seconds.
 */
package com.appian.objects;

public class StoredObjectMetadata {

  private final long lastModified;

  public StoredObjectMetadata(long lastModified) {
    this.lastModified = lastModified;
  }

  /** @return epoch seconds */
  public long getLastModified() {
    return lastModified;
  }
}
