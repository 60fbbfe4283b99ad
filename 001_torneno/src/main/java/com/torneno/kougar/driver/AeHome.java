/*
 * Finds the AE_HOME directory named in the appian-home.properties classpath resource once, when
 * the class loads, and keeps it in a static field. The static block runs initAeHome, which throws
 * if the resource, the key or an existing directory is missing; getAeHome then returns that File,
 * and setAeHome lets tests replace it.
 */
package com.torneno.kougar.driver;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

public final class AeHome {

  private static final Logger LOG = Logger.getLogger(AeHome.class);
  private static final String AE_HOME_KEY = "AE_HOME";

  private static File aeHome;

  static {
    // Any exception thrown here reaches the first user of the class as
    // ExceptionInInitializerError, and later uses of the class get NoClassDefFoundError.
    initAeHome();
  }

  private AeHome()
  {
  }

  private static void initAeHome()
  {
    // The leading slash makes the lookup start at the classpath root instead of this class's
    // package.
    final URL appianHomeUrl = AeHome.class.getResource("/appian-home.properties");
    if (appianHomeUrl == null) {
      String msg = "Cannot find appian-home.properties on classpath, typically found under conf";
      LOG.error(msg);
      throw new IllegalArgumentException(msg);
    }
    try {
      final Properties props = new Properties();
      try (final InputStream is = appianHomeUrl.openStream();) {
        props.load(is);
      }
      String aeHomeString = (String) props.get(AE_HOME_KEY);
      if (aeHomeString == null) {
        String msg = "AE_HOME not set in appian-home.properties";
        LOG.error(msg);
        throw new NullPointerException(msg);
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("AE_HOME properties set to: " + aeHomeString);
      }
      // A relative value resolves against the process working directory.
      File f = new File(aeHomeString);
      if (!f.exists()) {
        throw new IllegalArgumentException("AE_HOME does not exist: " + aeHomeString);
      }

      if (!f.isDirectory()) {
        throw new IllegalArgumentException("AE_HOME is not a directory: " + aeHomeString);
      }
      // Assigned only after both checks pass, so a failed check never leaves aeHome set to a bad
      // path.
      aeHome = f;
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot get contents of appian-home.properties");
    }
  }

  /**
   * Returns the location of AE_HOME, or null if none exists.
   */
  public static File getAeHome()
  {
    return aeHome;
  }

  @VisibleForTesting
  public static void setAeHome(File newAeHome)
  {
    aeHome = newAeHome;
  }

}
