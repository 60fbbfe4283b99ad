/*
 * Stand-in for the object store client's stored object (the real client is not available): the
 * object's content, which the caller closes, and its metadata.
 */
package com.appian.objects;

import java.io.InputStream;

public class StoredObject {

  private final InputStream object;
  private final StoredObjectMetadata metadata;

  public StoredObject(InputStream object, StoredObjectMetadata metadata) {
    this.object = object;
    this.metadata = metadata;
  }

  public InputStream getObject() {
    return object;
  }

  public StoredObjectMetadata getMetadata() {
    return metadata;
  }
}
