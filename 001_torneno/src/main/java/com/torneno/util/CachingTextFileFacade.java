/*
 * Serves text file contents through a synchronized cache, bounded by count, bytes and age, that
 * sits in front of a FileSystemAccessor. Each operation turns the caller's relative path into a
 * fixed path using the read, write or delete prefix, passes it through the static test transformer
 * if one is set, and derives the cache key from that fixed path. fetchFile returns the cached text
 * unless the entry is missing or the cache asks for a fresh copy given the file's last-modified
 * date. storeFile writes through and caches the result, and removeFile evicts the entry and then
 * deletes the file.
 */
package com.torneno.util;

import com.torneno.objectstorage.ObjectStorageClientManager;
import com.google.common.annotations.VisibleForTesting;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * A caching facade for text files accessed through a {@link FileSystemAccessor}.
 * Files are cached under a key derived from their fixed path and re-read when the cache needs a fresh copy.
 */
public class CachingTextFileFacade {

  private static final String LOG_NAME = CachingTextFileFacade.class.getName();
  private static final Logger LOG = Logger.getLogger(LOG_NAME);
  /**
   * Pairs the file text with its last-modified date, which the base class keeps so that the cache
   * can judge freshness and size.
   */
  protected static class FileEntry extends CacheableObject {
    // Java Chars are UTF-16 and thus are 2 bytes long
    private static final long BYTES_PER_CHAR = 2;

    public FileEntry(FileSystemAccessor.FileContents fileContents){ super(fileContents.getLastModified(), fileContents.getContents());}

    public String getContents() {
      return (String) getCachedObject();
    }

    @Override
    public long getContentSizeInBytes() {
      // The size is estimated at two bytes per char, so a 1,000-character file counts as 2,000
      // bytes toward maxBytes.
      return getContents().length() * BYTES_PER_CHAR;
    }
  }

  protected Cache _cache;
  protected FileSystemAccessor fileSystem;

  /**
   * Creates a caching facade with the given prepend strings and cache limits.
   * @param objectStorageClientManagerSupplier is a supplier of an object storage client manager
   * @param writePrependString is the string prepended to the relative path given when writing
   * @param readPrependString is the string prepended to the relative path given when reading
   */
  public CachingTextFileFacade(Supplier<ObjectStorageClientManager> objectStorageClientManagerSupplier,
      Integer maxCount,
      Long maxBytes,
      Long secondsToLive,
      String writePrependString,
      String readPrependString) {

    fileSystem = new FileSystemAccessor(objectStorageClientManagerSupplier, writePrependString, readPrependString);
    // The limits are passed straight to CacheFactory, and the synchronized cache lets concurrent
    // callers share one instance.
    _cache = CacheFactory.getSynchronizedCache(maxCount, maxBytes, secondsToLive);
  }

  /**
   *
   * @param path, relative to the read prepend string supplied at construction
   * @return the contents of the file
   * @throws FileNotFoundException if the file doesn't exist in the filesystem
   * @throws IOException if there's any sort of IO problem
   */
  public String fetchFile(String path) throws FileNotFoundException, IOException {
    boolean isDebug = LOG.isDebugEnabled();
    String fixedPath = fileSystem.createReadPath(path);
    // The transformer is static, so once it is set it changes the paths and keys of every instance
    // in the JVM.
    if(internalFilenameTransformer != null){
      fixedPath = internalFilenameTransformer.apply(fixedPath);
    }
    String key = fileSystem.createKeyFromFixedPath(fixedPath);
    if(isDebug)
      LOG.debug("in fetchFile, fixedPath=\""+fixedPath+"\", key=\"" +key +"\"");
    FileEntry fe = (FileEntry)_cache.getFromCache(key);
    // The last-modified date is fetched even on a cache hit, because it is what lets a change made
    // outside this facade force a reread.
    Date fileLastModified = fileSystem.getFileLastModified(fixedPath);
    boolean needFresh = _cache.needFreshCopy(key, fileLastModified);
    // Both conditions must hold to use the cache; a present but stale entry is replaced by a new
    // read.
    if(fe != null && !needFresh)
    {
      if(isDebug)
        LOG.debug("Retrieving from cache");
      // The hit path returns early, so it neither re-puts the entry nor calls rightsize.
      _cache.notifyRepeatAccess(key);
      return fe.getContents();
    }
    else
    {
      if(isDebug)
        LOG.debug("Reading from filesystem\n"
                +"\tFile entry is "+(fe == null? "":"not ")+"null\n"
                +"\tNeed fresh? "+needFresh);
      fe = new FileEntry(fileSystem.readFile(fixedPath));
    }
    // The new entry replaces any stale one under the same key, and rightsize follows every put so
    // that the new entry is weighed against the limits.
    _cache.putInCache(key, fe);
    _cache.rightsize();
    return fe.getContents();
  }

  /**
   * Writes text to the given path relative to the write prepend string supplied at construction.  The file is
   * written to the filesystem and put in the cache
   * @param path file path
   * @throws IOException if there is any problem writing to the filesystem
   */
  public void storeFile(String path, String contents) throws IOException {
    boolean isDebug = LOG.isDebugEnabled();
    String fixedPath = fileSystem.createWritePath(path);
    if(internalFilenameTransformer != null){
      fixedPath = internalFilenameTransformer.apply(fixedPath);
    }
    String key = fileSystem.createKeyFromFixedPath(fixedPath);
    if(isDebug)
      LOG.debug("in storeFile, fixedPath=\""+fixedPath+"\", key=\"" +key +"\"");
    // The entry is built from what writeFile returns, so its last-modified date is the one from
    // the write, which later freshness checks compare against.
    FileEntry fe = new FileEntry(fileSystem.writeFile(fixedPath, contents));
    _cache.putInCache(key, fe);
    _cache.rightsize();
  }

  /**
   * Removes a file from the cache and deletes it from the filesystem.
   * @param path file path
   */
  public void removeFile(String path) {
    boolean isDebug = LOG.isDebugEnabled();
    String fixedPath = fileSystem.createDeletePath(path);
    if(internalFilenameTransformer != null){
      fixedPath = internalFilenameTransformer.apply(fixedPath);
    }
    String key = fileSystem.createKeyFromFixedPath(fixedPath);
    if(isDebug)
      LOG.debug("in removeFile, fixedPath=\""+fixedPath+"\", key=\"" +key +"\"");
    // Eviction happens before deletion, so a later fetch of this key goes to the filesystem
    // instead of returning the old text.
    _cache.removeFromCache(key);
    fileSystem.deleteFileFromFilesystem(fixedPath);
  }

  /** ONLY FOR USE IN TESTS: TRANSFORMS EACH FIXED PATH BEFORE IT IS USED AS A FILENAME AND KEY
   */
  private static Function<String, String> internalFilenameTransformer = null;
  @VisibleForTesting
  public static void setInternalFilenameTransformer(Function<String, String> transform){
    CachingTextFileFacade.internalFilenameTransformer = transform;
  }

}
