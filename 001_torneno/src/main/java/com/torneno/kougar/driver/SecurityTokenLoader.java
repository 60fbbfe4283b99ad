/*
 * Loads the engine security token from conf/appian.sec under AE_HOME and falls back to the default
 * token on any problem. The public method finds the file through AeHome, so a failure to
 * initialize AeHome is also caught and turned into the default token. The private overload reads
 * the file only when it is a regular file and logs why it could not be used.
 */
package com.torneno.kougar.driver;

import com.appian.komodo.security.SecurityToken;

import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Logger;

public final class SecurityTokenLoader {

  private static final Logger LOG = Logger.getLogger(SecurityTokenLoader.class);

  private static final String APPIAN_SEC_FILENAME = "appian.sec";

  private static final String RELATIVE_PATH_TO_APPIAN_SEC_FILENAME = "conf/appian.sec";

  private SecurityTokenLoader() {
    //Not instantiable
  }

  private static SecurityToken initSecurityToken(File appianSecFile) {
    if (!appianSecFile.exists()) {
      LOG.warn("The security token file \"" + appianSecFile + "\" is not present.");
    } else if (appianSecFile.isFile()) {
      try (FileInputStream fis = new FileInputStream(appianSecFile)){
        return SecurityToken.fromInputStream(fis);
      } catch (Throwable t) {
        LOG.warn("The security token file \"" + appianSecFile + "\" is invalid.");
      }
    } else {
      LOG.warn("The security token file \"" + appianSecFile + "\" is unreadable.");
    }
    // All three failure branches reach this line, so each failure logs a warning and then this
    // error.
    LOG.error("An error occurred while trying to read the security token from \"" + appianSecFile + "\". No security token will be sent when connecting to engines.");
    return SecurityToken.defaultToken();
  }

  public static SecurityToken initSecurityToken() {
    try {
      // A null AE_HOME makes new File resolve conf/appian.sec against the working directory. An
      // error from AeHome's class initialization is an Error, which the Throwable catch handles.
      File appianSecFile = new File(AeHome.getAeHome(), RELATIVE_PATH_TO_APPIAN_SEC_FILENAME);
      return initSecurityToken(appianSecFile);
    } catch (Throwable t) {
      LOG.warn("AE Home not configured correctly, using default token.");
      return SecurityToken.defaultToken();
    }
  }
}
