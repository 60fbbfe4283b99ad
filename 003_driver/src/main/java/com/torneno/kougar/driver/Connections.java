package com.torneno.kougar.driver;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.log4j.Logger;

@XmlRootElement
public class Connections {
  private static final Logger LOG = Logger.getLogger(Connections.class);
  private static final Logger SEC_LOG = Logger.getLogger(LOG.getName() + ".sec");
  static final int SECURITY_TOKEN_FILE_LENGTH = 256;
  static final int[] SECURITY_TOKEN_TARGET_INDICES = { 8, 13, 21, 34, 55, 89, 144, 233 };
  private static final String APPIAN_SEC_FILENAME = "appian.sec";
  /** This is the path of the sec file relative to the AE_HOME directory. */
  private static final String RELATIVE_PATH_TO_APPIAN_SEC_FILENAME =
      "ear/suite.ear/conf/" + APPIAN_SEC_FILENAME;

  private static boolean initialized = false;
  private static byte[] securityToken;


  static {
    init();
  }

  /**
   * Given the path of the sec file relative to a base directory, attempts to extract a
   * shared secret (a security token) out of it. The {@link #securityToken} will be set
   * to either the shared secret -- upon successful extraction -- or set to null.
   * @param aeHome the base directory
   * @param relativePath the path of the sec file relative to aeHome
   * @see #initSecurityToken(File)
   * @see #initSecurityToken(byte[])
   */
  private static void initSecurityToken(File aeHome, String relativePath) {
    initSecurityToken(new File(aeHome, relativePath));
  }

  /**
   * Given a File representation of the sec file, attempts to extract a
   * shared secret (a security token) out of it. The {@link #securityToken} will be set
   * to either the shared secret -- upon successful extraction -- or set to null.
   * @param appianSecFile the File representation of the sec file
   * @return what the security token was prior to calling this method
   * @see #securityToken
   */
  @VisibleForTesting
  static byte[] initSecurityToken(final File appianSecFile) {
    byte[] previousSecurityToken = securityToken;

    // Validate the sec file. If it's bad it'll be treated like there's no sec file.
    if (!appianSecFile.exists()) {
      SEC_LOG.warn("The security token file \"" + appianSecFile + "\" is not present.");

    } else if (!appianSecFile.isFile()) {
      SEC_LOG.warn("The security token file \"" + appianSecFile + "\" is unreadable.");

    } else if (appianSecFile.length() == SECURITY_TOKEN_FILE_LENGTH) {
      // Try to extract the security token from the sec file
      try (FileInputStream fis = new FileInputStream(appianSecFile)) {
        initSecurityToken(create(appianSecFile.toString(), fis));
        return previousSecurityToken;

      } catch (IOException e) {
        SEC_LOG.warn("The security token file \"" + appianSecFile + "\" is invalid.");
      }

    }

    // Something went wrong, so clear the security token.
    initSecurityToken((byte[])null);
    SEC_LOG.error("An error occurred while trying to read the security token from \"" +
        appianSecFile + "\". No security token will be sent when connecting to engines.");
    return previousSecurityToken;
  }

  /**
   * Sets the shared secret, or sets it to null.
   * @param securityTokenData the shared secret to set (nullable)
   */
  @VisibleForTesting
  static void initSecurityToken(final byte[] securityTokenData) {
    securityToken = securityTokenData;
  }

  /**
   * Grab's the security token from the appian.sec file. The {@link #securityToken} will be set
   * to either the shared secret -- upon successful extraction -- or set to null.
   * @see #securityToken
   */
  public static void init() {
    if (!initialized) {
      initSecurityToken(AeHome.getAeHome(), RELATIVE_PATH_TO_APPIAN_SEC_FILENAME);
      initialized = true;
    }
  }

  // XML INFRASTRUCTURE
  private List<KougarConnectionConfiguration> connections;


  // INSTANCE METHODS

  /**
   * @return a list of configuration objects for each connection
   */
  @XmlElement(name="connection")
  public List<KougarConnectionConfiguration> getConnections() {
    return connections;
  }

  /**
   * @see #connections
   */
  public void setConnections(List<KougarConnectionConfiguration> connections) {
    this.connections = connections;
  }

  /** @return the security token */
  @XmlTransient
  public byte[] getSecurityToken() {
    return securityToken;
  }


  /**
   * @param location The file location or resource path from where the security token file was
   *    retrieved
   * @param is must be passed with a valid stream to a valid security token file
   * @return the security token extracted from the input stream
   * @throws IOException if an I/O error occurs
   */
  private static byte[] create(final String location, final InputStream is)
      throws IOException {
    byte[] data = new byte[SECURITY_TOKEN_FILE_LENGTH];

    int numBytesRead = is.read(data);

    if ((numBytesRead < data.length) || (is.available() != 0)) {
      throw new IOException(
          "The file \"" + location + "\" is not a valid security token file.");
    }

    byte[] securityToken = new byte[SECURITY_TOKEN_TARGET_INDICES.length];
    for (int i = 0; i < securityToken.length; i++) {
      securityToken[i] = data[SECURITY_TOKEN_TARGET_INDICES[i]];
    }
    SEC_LOG.debug("Read security token from: " + location);
    return securityToken;
  }

}
