/*
 * Reads and writes text files either on local disk or in an object store, and builds prepended
 * paths for read, write and delete use. The prepend settings are fixed at construction, and
 * createKeyFromFixedPath maps a write-prefixed path back to its read form. When the supplied
 * manager has a client and enables storage for minis and notes, writeFile writes to both the store
 * and disk, and readFile tries the store first and falls back to disk. Store keys come from
 * getObjectStoragePath, and each store read, write or error increments a Prometheus counter chosen
 * by the key's prefix.
 */
package com.torneno.util;

import com.appian.objects.ObjectStoreClient;
import com.appian.objects.StoredObject;
import com.appian.objects.StoredObjectMetadata;
import com.appian.objects.UploadObject;
import com.torneno.kougar.driver.AeHome;
import com.torneno.objectstorage.ObjectStorageClientManager;
import com.torneno.objectstorage.ObjectStoragePrometheusMetrics;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.prometheus.client.Counter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Utility class for dealing with file creation and reading, with or without a prepended directory structure.
 */
public class FileSystemAccessor {

  private static final String LOG_NAME = FileSystemAccessor.class.getName();
  private static final Logger LOG = Logger.getLogger(LOG_NAME);
  
  /**
   * Used whenever a constructor receives a null charset.
   */
  private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
  
  /**
   * Number of chars taken per read call in readFile; contents accumulate in a StringBuilder, so
   * file size is not limited by this.
   */
  private static final int BUFFER_SIZE = 32768;
  

  /**
   * Prefix stripped in getObjectStoragePath after the AE home is removed. It is static and
   * mutable, so a change through overwriteAdminPathForTesting affects every instance.
   */
  static String adminSubPath = "/_admin/";

  // Is at least one of the read and write path prepends set?
  private boolean _isPrependOn = false;
  
  /**
   * Each holds File.separator plus the given prepend, or an empty string when only the other
   * prepend was given. Both stay null when prepending is off.
   */
  private String _readPrepend;
  private String _writePrepend;
  /**
   * Length of _writePrepend, used by createKeyFromFixedPath to cut the write prefix off a path,
   * e.g. "/w" gives 2.
   */
  private int _writePrependLength;
  
  private Charset _charset;

  /**
   * Consulted on every useObjectStorage call, so a change in whether object storage is enabled is
   * picked up without rebuilding this accessor.
   */
  private Supplier<ObjectStorageClientManager> objectStorageClientManagerSupplier;

  /**
   * Resolved by getObjectStoreClient on first use and reused for the rest of this instance's life.
   */
  private ObjectStoreClient objectStoreClient;

  /**
   * Result of readFile and writeFile: the text, plus the modification time reported by whichever
   * store supplied or received it.
   */
  public class FileContents {
    private long lastModified;
    private String contents;
    
    public FileContents(final long lastModified_, final String contents_) {
      lastModified = lastModified_;
      contents = contents_;
    }
    
    public String getContents() {
      return contents;
    }
    
    public long getLastModified() {
      return lastModified;
    }
  }
  
  /**
   * Sets up the class with no prepends and using UTF-8 as the default charset.
   */
  public FileSystemAccessor() {
    this(null, null, null, null);
  }

  /**
   * @param cs_
   *          the charset in which to read and write files, or null to indicate the default.
   */
  public FileSystemAccessor(final Charset cs_) {
    this(null, null, null, cs_);
  }
  
  /**
   * Note that the write prepend comes before the read prepend in the argument list.
   */
  public FileSystemAccessor(final Supplier<ObjectStorageClientManager> objectStorageClientManagerSupplier, final String writePrepend_, final String readPrepend_) {
    this(objectStorageClientManagerSupplier, writePrepend_, readPrepend_, null);
  }

  /**
   * To use a prepend directory, set the read and/or write prepend paths to non-null values.  If both values are null,
   * the class will not use any prepending; a null value alone is treated as an empty prepend.
   * 
   * @param readPrepend_
   *          the path prepend to use at read time
   * @param writePrepend_
   *          the path prepend to use at write time
   * @param cs_
   *          the charset in which to write files, or null to indicate the default.
   */
  public FileSystemAccessor(final Supplier<ObjectStorageClientManager> objectStorageClientManagerSupplier, final String writePrepend_, final String readPrepend_, final Charset cs_) {
    // Prepends are set first so the debug lines below report the final state.
    initializePrepends(writePrepend_, readPrepend_);

    if (LOG.isDebugEnabled()) {
      LOG.debug("prepend is " + (_isPrependOn ? "on" : "off"));
      if (_isPrependOn) {
        LOG.debug("CachingFilesystemFacade prepend settings. write = \"" + _writePrepend + "\" read = \"" + _readPrepend + "\"");
      }
    }
    
    if (cs_ != null) {
      _charset = cs_;
    } else {
      _charset = DEFAULT_CHARSET;
    }

    this.objectStorageClientManagerSupplier = objectStorageClientManagerSupplier;
  }

  /**
   * Sets up the read and write prepend directory values, unless both values are null.
   * 
   * @param writePrepend_
   *          the directory to be used when writing new files.
   * @param readPrepend_
   *          the directory to be used when reading existing files.
   */
  private void initializePrepends(final String writePrepend_, final String readPrepend_) {
    // Prepending is off only when both are null; the createXxxPath methods then return paths
    // unchanged.
    if (readPrepend_ == null && writePrepend_ == null) {
      _isPrependOn = false;
      return;
    }

    _isPrependOn = true;

    if (readPrepend_ == null) {
      _readPrepend = "";
    }
    else {
      // For example, with '/' as separator, a read prepend "r" becomes "/r", and
      // createReadPath("/a.txt") then gives "/r/a.txt".
      _readPrepend = File.separator + readPrepend_;
    }

    if (writePrepend_ == null) {
      _writePrepend = "";
    }
    else {
      _writePrepend = File.separator + writePrepend_;
    }

    _writePrependLength = _writePrepend.length();
  }

  /**
   * Creates the path to be used to read a file, which may include a directory prepended to the provided path
   * 
   * @param rawPath_
   *          the path you wish to add the directory prepend to
   * 
   * @return
   *    null if the provided path was null
   *    the original path value if prepending is disabled
   *    the path with the read prepend included if prepending is enabled
   */
  public String createReadPath(final String rawPath_) {
    if (rawPath_ == null) {
      return rawPath_;
    }

    if (!_isPrependOn) {
      return rawPath_;
    }

    return _readPrepend + rawPath_;
  }

  /**
   * Creates the path to be used to write a file, which may include a directory prepended to the provided path
   * 
   * @param rawPath_
   *          the path you wish to add the directory prepend to
   * 
   * @return
   *    null if the provided path was null
   *    the original path value if prepending is disabled
   *    the path with the write prepend included if prepending is enabled
   */
  public String createWritePath(final String rawPath_) {
    if (rawPath_ == null) {
      return rawPath_;
    }

    if (!_isPrependOn) {
      return rawPath_;
    }

    return _writePrepend + rawPath_;

  }
  
  /**
   * Creates the path to be used to delete a file, which may include or exclude a directory prepended to the provided path
   * 
   * @param rawPath_
   *          the path you wish to add the directory prepend to
   * 
   * @return
   *    null if the provided path was null
   *    the original path value if prepending is disabled
   *    the path with the read prepend temporarily included if prepending is enabled
   */
  public String createDeletePath(final String rawPath_) {
    if (rawPath_ == null) {
      return rawPath_;
    }

    if (!_isPrependOn) {
      return rawPath_;
    }

    // Uses the read prepend, so a delete path always equals what createReadPath returns for the
    // same raw path.
    return _readPrepend + rawPath_;
  }
  
  /**
   * Takes a fully formed path and creates the compatible read key by replacing the
   * write prepend directory at its start with the read prepend directory.
   * 
   * @param path_
   *          the fully formed path
   * @return
   *    null if the provided path was null
   *    the original path value if prepending is disabled or if the path does not include
   *      the current write prepend directory
   *    in any other case, a path compatible with read operations
   */
  public String createKeyFromFixedPath(final String path_) {
    if (!_isPrependOn) {
      return path_;
    }

    if (path_ == null) {
      return path_;
    }
    
    // Check that the path has the write prepend directory on it...
    if (!path_.startsWith(_writePrepend)) {
      return path_;
    }
    
    // Example: with write "/w" and read "/r", "/w/a.txt" becomes "/r/a.txt", while "/x/a.txt" is
    // returned unchanged. When only the read prepend was set, _writePrepend is empty, every path
    // matches, and the read prepend is simply added in front.
    StringBuilder sb = new StringBuilder();
    sb.append(_readPrepend);
    sb.append(path_.substring(_writePrependLength));
    return sb.toString();
  }

  @SuppressFBWarnings("PATH_TRAVERSAL_IN")
  public Date getFileLastModified(String fname_) {
    // Stays 0 if the metadata lookup fails, so the returned Date is the epoch. On disk,
    // File.lastModified also gives 0 for a missing file.
    long lastModified = 0;
    if (useObjectStorage()) {
        try {
          String objectStoragePath = getObjectStoragePath(fname_);
          // Calls the client directly rather than readFromObjectStore, so no read metric or error
          // counter is recorded here.
          StoredObjectMetadata objectMetadata = getObjectStoreClient().getObjectMetadata(objectStoragePath);
          lastModified = objectMetadata.getLastModified() * 1000;
        } catch (Exception e) {
          LOG.warn("Unable to look up object metadata for " + fname_ + " in order to calculate last modified time", e);
        }
      } else {
       lastModified = new File(fname_).lastModified();
    }

    return new Date(lastModified);
  }

  /**
   * This function will look in object storage first, then disk if not found
   * @param fname_
   *
   * @return
   * @throws FileNotFoundException
   * @throws IOException
   */
  public FileContents readFile(String fname_) throws FileNotFoundException, IOException {
    StringBuilder filecontents = new StringBuilder();

    boolean inObjectStorage = false;
    InputStream is = null;
    InputStreamReader isr = null;
    BufferedReader br = null;
    long lastModified = -1;
    
    try {
      // A null from readFromObjectStore means either missing or failed, and both cases fall
      // through to disk. There, a missing file throws FileNotFoundException.
      if (useObjectStorage()) {
        // first look in object storage
        StoredObject storedObject = readFromObjectStore(fname_);

        if (storedObject != null) {
          inObjectStorage = true;
          is = storedObject.getObject();
          lastModified = storedObject.getMetadata().getLastModified() * 1000;
        }
      }

      if (!inObjectStorage) {
        // if not found in object storage, look on disk
        final File f = new File(fname_);
        is = new FileInputStream(f);
        lastModified = f.lastModified();
      }

      // Both sources are decoded with _charset. An empty file ends the loop at once and yields an
      // empty string.
      isr = new InputStreamReader(is, _charset);
      br = new BufferedReader(isr);

      int len = 0;
      char[] buffer = new char[BUFFER_SIZE];

      while ((len = br.read(buffer, 0, buffer.length)) > 0) {
          filecontents.append(buffer, 0, len);
      }
    } finally {
      // Closing starts with the outermost wrapper; closing the BufferedReader also closes the
      // reader and stream it wraps.
      if (br != null) {
        br.close();
      }
      if (isr != null) {
        isr.close();
      }
      if (is != null) {
        is.close();
      }
    }

    return new FileContents(lastModified, filecontents.toString());
  }

  /**
   * Returns null both when the key is absent and on any failure, so callers cannot tell the two
   * apart. A failure while computing the key is only logged. A failure from getObject is logged
   * and also increments the READ error counter.
   */
  private StoredObject readFromObjectStore(String fname_) {
    try {
      String objectStoragePath = getObjectStoragePath(fname_);
      try {
        StoredObject objectWithMetadata = getObjectStoreClient().getObject(objectStoragePath);

        if (objectWithMetadata == null) {
          return null;
        } else {
          // object found, emit a metric
          logObjectStorageMetric(objectStoragePath, ObjectStoragePrometheusMetrics.READS_COUNTER);
          return objectWithMetadata;
        }
      } catch (Exception e) {
        LOG.error("There was an error retrieving an object from object storage", e);
        logObjectStorageErrorsMetric(objectStoragePath, ObjectStoragePrometheusMetrics.ErrorType.READ);
        return null;
      }
    } catch (Exception e) {
      LOG.error("There was an error getting the path to retrieve the object from object storage", e);
      return null;
    }
  }

  /**
   * This method creates a equivalent file in object storage AND on disk.
   * Note that this could still throw an error
   *
   * @param fname_
   * @param contents_
   * @return
   * @throws IOException
   */
  public FileContents writeFile(String fname_, String contents_) throws IOException {
    FileContents objStoreFileContents = null;

    if (useObjectStorage()) {
      String objectStoragePath = "";
      try {
        objectStoragePath = getObjectStoragePath(fname_);
        try {
          objStoreFileContents = writeFileToObjectStore(objectStoragePath, contents_);
        } catch (Exception e) {
          LOG.error("Unable to write file to object storage. Continuing to attempt to write file to disk", e);
        }
      } catch (Exception e) {
        LOG.error("There was an error getting the path to write to object storage", e);
      }

    }

    // The disk write always runs, whether the store write succeeded or failed. An IOException here
    // propagates even if the store already holds the new content.
    FileContents diskFileContents = writeFileToDisk(fname_, contents_);

    // The store result, timestamped with the clock at upload, is preferred over the disk file's
    // modification time.
    return objStoreFileContents == null ? diskFileContents : objStoreFileContents;
  }

  /**
   * The first call takes the client out of the manager's holder with get(). Every caller reaches
   * this only after useObjectStorage has seen a client present. The client is then cached even if
   * the manager later offers another.
   */
  private ObjectStoreClient getObjectStoreClient() {
    if (objectStoreClient == null) {
      ObjectStorageClientManager objectStorageClientManager = objectStorageClientManagerSupplier.get();
      objectStoreClient = objectStorageClientManager.getClient().get();
    }
    return objectStoreClient;
  }

  /**
   * True only when the manager has a client and reports storage enabled for minis and notes. It is
   * evaluated afresh on every read and write. Without a supplier the disk alone is used.
   */
  private boolean useObjectStorage() {
    if (objectStorageClientManagerSupplier == null) { return false; }
    ObjectStorageClientManager objectStorageClientManager = objectStorageClientManagerSupplier.get();
    return objectStorageClientManager.getClient().isPresent()
      ? objectStorageClientManager.isObjectStorageEnabledForMinisAndNotes()
      : false;
  }

  /**
   * This method converts the filesystem path to an object store path - setting up an object storage
   * directory structure that will roughly mirror the filesystem structure for files.
   * The canonical path has the AE home prefix and then the admin sub path removed from its start.
   * Paths under /server/msg in the AE home are transposed to discussions/... instead.
   *
   * @param path
   */
  @SuppressFBWarnings("PATH_TRAVERSAL_IN")
  @VisibleForTesting
  static String getObjectStoragePath(String path) throws IOException {
    // Example with AE home "/opt/ae": "/opt/ae/server/msg/x.txt" becomes "/server/msg/x.txt", then
    // "discussions/msg/x.txt". "/opt/ae/_admin/mini/T/index.html" becomes
    // "/_admin/mini/T/index.html", then "mini/T/index.html". Canonicalizing first resolves ".."
    // segments so the home prefix matches textually.
    String canonicalizedPath = new File(path).getCanonicalPath();
    String strippedPath = StringUtils.removeStart(canonicalizedPath, getAeHomePath());
    if (strippedPath.startsWith("/server/msg")) {
      strippedPath = StringUtils.removeStart(strippedPath, "/server/");
      return "discussions/" + strippedPath;
    }
    return StringUtils.removeStart(strippedPath, adminSubPath);
  }

  /**
   * The upload is always encoded as UTF-8, independent of _charset. On failure the WRITE error
   * counter is bumped and the exception rethrown, so the success metric below is reached only
   * after putObject returns.
   */
  private FileContents writeFileToObjectStore(String path, String contents) throws IOException {
    try (InputStream is = new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8))) {

      UploadObject uploadObject = new UploadObject(is);

      getObjectStoreClient().putObject(path, uploadObject);
    } catch (Exception e) {
      logObjectStorageErrorsMetric(path, ObjectStoragePrometheusMetrics.ErrorType.WRITE);
      throw e;
    }
    logObjectStorageMetric(path, ObjectStoragePrometheusMetrics.WRITES_COUNTER);
    return new FileContents(System.currentTimeMillis(), contents);
  }

  private FileContents writeFileToDisk(final String fname_, final String contents_) throws IOException {
    // Strip the first backslash from the path
    String fname_abs = fname_;
    // Removes the first backslash wherever it appears in the name, not only at the start; names
    // without backslashes are unchanged.
    fname_abs = fname_abs.replaceFirst("\\\\", "");
    File f = new File(fname_abs);
    // Missing parent directories are created first. The results of mkdirs and createNewFile are
    // not checked, so a failure there surfaces as an exception from FileOutputStream.
    if (!f.exists()) {
        File dir = f.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs(); //note plural
        }
        f.createNewFile();
    }
    FileOutputStream fos = null;
    OutputStreamWriter osw = null;
    BufferedWriter bw = null;
    
    try {
      // Opening without append truncates the file, so it ends up holding only contents_.
      fos = new FileOutputStream(f);
      
      osw = new OutputStreamWriter(fos, _charset);
      
      bw = new BufferedWriter(osw);
      bw.write(contents_);
      bw.flush();
    } finally {
      if (bw != null) {
        bw.close();
      }
      if (osw != null) {
        osw.close();
      }
      if (fos != null) {
        fos.close();
      }
    }

    // Read after the streams are closed, so the time reflects this write.
    return new FileContents(f.lastModified(), contents_);
  }
  
  /**
   * Deletes the named file from the file system, logging a warning if it could not be deleted.
   * 
   * @param fname_ - the path of the file to delete
   */
  public void deleteFileFromFilesystem(final String fname_) {
    // File.delete also returns false for a file that does not exist, so deleting an absent file
    // logs a warning instead of throwing.
    if(!new File(fname_).delete())
      LOG.warn(String.format("The file could not be deleted: %s", fname_));
  }

  /**
   * Sends object storage metrics to prometheus. Derives the type of object from the start of the path, which may be fragile
   * @param objectStoragePath - the path of the object e.g. mini/TestMini/index.html
   * @param counter - the counter to add
   */
  private void logObjectStorageMetric(String objectStoragePath, Counter counter) {
       // Only keys starting with "mini" or "process_notes" are counted. Others, such as the
       // "discussions/..." keys from getObjectStoragePath, record nothing.
       if (objectStoragePath.startsWith("mini")) {
          counter.labels(ObjectStoragePrometheusMetrics.ObjectType.MINI_WEBSITES.toString()).inc();
       } else if (objectStoragePath.startsWith("process_notes")) {
          counter.labels(ObjectStoragePrometheusMetrics.ObjectType.PROCESS_NOTES.toString()).inc();
      }
  }

  /**
   * Sends object storage errors to prometheus. Derives the type of object from the start of the path, which may be fragile
   * @param objectStoragePath - the path of the object e.g. mini/TestMini/index.html
   * @param errorType - type of the error
   */
  private void logObjectStorageErrorsMetric(String objectStoragePath, ObjectStoragePrometheusMetrics.ErrorType errorType) {
    // The same prefix rule as logObjectStorageMetric decides which error label, if any, is
    // incremented.
    if (objectStoragePath.startsWith("mini")) {
      ObjectStoragePrometheusMetrics.ERRORS_COUNTER.labels(ObjectStoragePrometheusMetrics.ObjectType.MINI_WEBSITES.toString(), errorType.toString()).inc();
    } else if (objectStoragePath.startsWith("process_notes")) {
      ObjectStoragePrometheusMetrics.ERRORS_COUNTER.labels(ObjectStoragePrometheusMetrics.ObjectType.PROCESS_NOTES.toString(), errorType.toString()).inc();
    }
  }


  private static String getAeHomePath() {
		// Prefix removed from canonical paths in getObjectStoragePath.
		return AeHome.getAeHome().getAbsolutePath();
	}

  @VisibleForTesting
  static void overwriteAdminPathForTesting(String overwrittenAdminSubPath) {
    adminSubPath = overwrittenAdminSubPath;
  }

}
