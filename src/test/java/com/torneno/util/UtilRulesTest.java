/*
 * Covers the edge cases behind the utility jobs: integer-size thresholds in type guessing, a
 * missing properties file, FileSystemAccessor falling back to disk when the object store has no
 * copy or its manager flag is false, and the entry-count limit of CachingTextFileFacade's cache.
 */
package com.torneno.util;

import static org.junit.jupiter.api.Assertions.*;

import com.appian.objects.ObjectStoreClient;
import com.torneno.kougar.driver.AeHome;
import com.torneno.objectstorage.ObjectStorageClientManager;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules, branches and error paths that the utilities jobs rest on. */
class UtilRulesTest {

  @Test
  void smallestIntegerTypeAndMissingProperties() {
    // Thresholds follow the Java ranges: 300 exceeds Byte's 127, 70000 exceeds Short's 32767, and
    // 5000000000 exceeds Integer's 2147483647.
    assertEquals(Short.class, AppianBeanUtils.bestFitType("300", true));
    assertEquals(Integer.class, AppianBeanUtils.bestFitType("70000", true));
    assertEquals(Long.class, AppianBeanUtils.bestFitType("5000000000", true));
    assertNull(AppianBeanUtils.convertToBestFitType(null));
    assertTrue(AppianProperties.getProperties("no.such.file").isEmpty());
  }

  @Test
  void objectStoreMissesFallBackToDisk(@TempDir Path tmp) throws Exception {
    Path home = tmp.toRealPath();
    File oldHome = AeHome.getAeHome();
    AeHome.setAeHome(home.toFile());
    try {
      ObjectStoreClient store = new ObjectStoreClient(home.resolve("store"));
      Path disk = home.resolve("_admin/process_notes/n.txt");
      Files.createDirectories(disk.getParent());
      Files.writeString(disk, "on disk");
      FileSystemAccessor on = new FileSystemAccessor(() -> new ObjectStorageClientManager(store, true), null, null);
      assertEquals("on disk", on.readFile(disk.toString()).getContents());
      // The store has no object for this path, so the read comes from disk and the reported time
      // is 0.
      assertEquals(0, on.getFileLastModified(disk.toString()).getTime());

      FileSystemAccessor off = new FileSystemAccessor(() -> new ObjectStorageClientManager(store, false), null, null);
      off.writeFile(disk.toString(), "changed");
      // With the flag false, a write goes to disk only, and the time comes from the disk file.
      assertFalse(Files.exists(home.resolve("store/process_notes/n.txt")));
      assertEquals(Files.getLastModifiedTime(disk).toMillis(), off.getFileLastModified(disk.toString()).getTime());

      assertThrows(FileNotFoundException.class, () -> new FileSystemAccessor().readFile(home.resolve("none").toString()));
    } finally {
      AeHome.setAeHome(oldHome);
    }
  }

  @Test
  void cacheDropsLeastRecentlyUsedOverCount(@TempDir Path tmp) throws Exception {
    String dir = tmp.toString().substring(1);
    // The count limit of 1 keeps at most one entry.
    CachingTextFileFacade facade = new CachingTextFileFacade(null, 1, null, null, dir, dir);
    facade.storeFile("/a", "1");
    assertEquals("1", facade.fetchFile("/a"));
    // a change on disk that keeps the old time is seen only once the entry is gone
    Path a = tmp.resolve("a");
    FileTime time = Files.getLastModifiedTime(a);
    Files.writeString(a, "2");
    // Restoring the old time hides the change from any check based on modification time.
    Files.setLastModifiedTime(a, time);
    assertEquals("1", facade.fetchFile("/a"));
    // Storing b evicts a, so the next fetch of a reads the disk again.
    facade.storeFile("/b", "x");
    assertEquals("2", facade.fetchFile("/a"));
  }
}
