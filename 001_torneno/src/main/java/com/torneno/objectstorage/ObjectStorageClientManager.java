/*
 * Holds the object store client, if there is one, and whether minis and notes are kept in the
 * store. Callers pass it through a Supplier to FileSystemAccessor and CachingTextFileFacade.
 */
package com.torneno.objectstorage;

import com.appian.objects.ObjectStoreClient;

import java.util.Optional;

public class ObjectStorageClientManager {

  private final Optional<ObjectStoreClient> client;
  private final boolean enabledForMinisAndNotes;

  /**
   * @param client the store's client, or null when there is no object store
   * @param enabledForMinisAndNotes whether minis and notes are read from and written to the store
   */
  public ObjectStorageClientManager(ObjectStoreClient client, boolean enabledForMinisAndNotes) {
    this.client = Optional.ofNullable(client);
    this.enabledForMinisAndNotes = enabledForMinisAndNotes;
  }

  public Optional<ObjectStoreClient> getClient() {
    return client;
  }

  public boolean isObjectStorageEnabledForMinisAndNotes() {
    return enabledForMinisAndNotes;
  }
}
