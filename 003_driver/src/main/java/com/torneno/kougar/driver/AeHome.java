package com.torneno.kougar.driver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

public final class AeHome {

  /**
   * Helper class that provides a convenient means to getting the Appian Engine Home
   * directory on the system.
   */

  private final static Logger LOG = Logger.getLogger(AeHome.class);

  private final static String AE_HOME_KEY = "AE_HOME";

  private static File aeHome = null;

  static {
    initAeHome();
  }

  private AeHome() {
    // nothing to do
  }

  /**
   * @throws IllegalArgumentException if an error occurs retrieving AE_HOME.
   */
  private static void initAeHome() {
    URL appianHomeUrl = AeHome.class.getResource("/appian-home.properties");
    if (appianHomeUrl == null) {
      String msg =
          "Cannot find appian-home.properties on classpath,"
              + " typically found under ear/suite.ear/conf";
      LOG.error(msg);
      throw new IllegalArgumentException(msg);
    }

    try (InputStream is = appianHomeUrl.openStream()) {
      Properties props = new Properties();
      props.load(is);

      // Now try to access AE_HOME
      String aeHomeString = (String) props.get(AE_HOME_KEY);
      if (aeHomeString == null) {
        String msg = "AE_HOME not set in appian-home.properties";
        LOG.error(msg);
        throw new NullPointerException(msg);
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("AE_HOME properties set to: " + aeHomeString);
      }

      // Check whether aeHome exists, and is a directory - it should be
      File f = new File(aeHomeString);

      if (!f.exists()) {
        throw new IllegalArgumentException("AE_HOME does not exist: " + aeHomeString);
      }

      if (!f.isDirectory()) {
        throw new IllegalArgumentException("AE_HOME is not a directory: " + aeHomeString);
      }

      aeHome = f;

    } catch (IOException e) {
      throw new IllegalArgumentException(
          "Cannot get contents of appian-home.properties");
    }
  }

  /**
   * Gets the Appian Engine Home directory on the system.
   * @return the engine install directory
   */
  public static File getAeHome() {
    return aeHome;
  }

}
