/*
 * Stand-in for the object store client (the real client is not available): each object is a file
 * under a root folder, its key being the path relative to that folder. An object's last-modified
 * time is its file's, in epoch seconds.
 */
package com.appian.objects;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class ObjectStoreClient {

  private final Path root;

  public ObjectStoreClient(Path root) {
    this.root = root.toAbsolutePath().normalize();
  }

  private Path fileOf(String key) throws IOException {
    Path file = root.resolve(key.startsWith("/") ? key.substring(1) : key).normalize();
    if (!file.startsWith(root) || file.equals(root)) {
      throw new IOException("Key outside the object store: " + key);
    }
    return file;
  }

  /** @return the object, or null when there is none under the key */
  public StoredObject getObject(String key) throws IOException {
    Path file = fileOf(key);
    if (!Files.isRegularFile(file)) {
      return null;
    }
    StoredObjectMetadata metadata = getObjectMetadata(key);
    return new StoredObject(Files.newInputStream(file), metadata);
  }

  /** @throws NoSuchFileException when there is no object under the key */
  public StoredObjectMetadata getObjectMetadata(String key) throws IOException {
    Path file = fileOf(key);
    if (!Files.isRegularFile(file)) {
      throw new NoSuchFileException(key);
    }
    return new StoredObjectMetadata(Files.getLastModifiedTime(file).toMillis() / 1000);
  }

  /** Stores the content under the key, replacing any object there at once. */
  public void putObject(String key, UploadObject upload) throws IOException {
    Path file = fileOf(key);
    Files.createDirectories(file.getParent());
    Path temp = Files.createTempFile(file.getParent(), ".upload", null);
    try (InputStream in = upload.getContent()) {
      Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
      Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } finally {
      Files.deleteIfExists(temp);
    }
  }
}
