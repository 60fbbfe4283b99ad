/*
 * Holds the settings for one IPC endpoint, bound as XML attributes through the annotated getters.
 * Setting the name also derives an engine name and an optional shard number. Equality and hash
 * code use only host, port and socket timeout, so configurations that differ in name, token, base
 * or directory compare equal.
 */
package com.torneno.kougar.driver.ipc;

import com.torneno.kougar.driver.exceptions.KougarException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

public class IpcConnectionConfiguration implements Cloneable {

  /**
   * Group 1 is lowercase letters and hyphens, group 2 optional trailing digits; for example
   * "engine-a12" yields engine "engine-a" and shard 12.
   */
  private static final Pattern ENGINE_AND_MAYBE_SHARD = Pattern.compile("^([a-z-]+)(\\d+)?$");

  @Override
  public Object clone() throws CloneNotSupportedException {
    IpcConnectionConfiguration copy = (IpcConnectionConfiguration) super.clone();
    // super.clone copies fields shallowly, so the token array is cloned to keep the copy from
    // sharing it with the original.
    if (securityToken != null)
      copy.securityToken = securityToken.clone();
    return copy;
  }

  public IpcConnectionConfiguration() {
  }

  public IpcConnectionConfiguration(String host, int port, int socketTimeout) {
    this.host = host;
    this.port = port;
    this.socketTimeout = socketTimeout;
  }

  @XmlAttribute
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
    // If the name does not match the whole pattern, such as "Engine1" with an uppercase letter,
    // the full name becomes the engine name and shard is null; a name with no trailing digits also
    // gives a null shard.
    Matcher m = ENGINE_AND_MAYBE_SHARD.matcher(name);
    boolean matched = m.find();
    engineName = matched ? m.group(1) : name;
    shard = !matched || m.group(2) == null ? null : Integer.parseInt(m.group(2));
  }

  @XmlAttribute
  public String getHost() {
    return host;
  }

  @XmlAttribute(name = "gw-port")
  public int getPort() {
    return port;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public byte[] getSecurityToken() {
    return securityToken;
  }

  public void setSecurityToken(byte[] sec) {
    // Null clears the token; any non-null array must be exactly TOKEN_LENGTH (8) bytes long.
    if (sec != null && sec.length != TOKEN_LENGTH)
      throw new IllegalArgumentException("Invalid Token Length");
    securityToken = sec;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o == null || !(o instanceof IpcConnectionConfiguration)) {
      return false;
    }

    IpcConnectionConfiguration cc = (IpcConnectionConfiguration) o;
    return cc.getHost().equals(host) && cc.getPort() == port && cc.getSocketTimeout() == socketTimeout;
  }

  @Override
  public int hashCode() {
    int result = 17;
    // Built from the same three fields that equals compares, so equal configurations get equal
    // hash codes.
    result = 37 * result + host.hashCode();
    result = 37 * result + port;
    result = 37 * result + socketTimeout;
    return result;
  }

  public int getSocketTimeout() {
    return socketTimeout;
  }

  public void setSocketTimeout(int socketTimeout) {
    this.socketTimeout = socketTimeout;
  }

  /**
   * @return true if connection is to primary instance, false if standby
   */
  @XmlTransient
  public boolean isPrimary() throws KougarException {
    return IpcConnection.isPrimary(this);
  }

  @XmlTransient
  public boolean isMultiple() {
    return multiple;
  }

  public void setMultiple(boolean state) {
    multiple = state;
  }

  @XmlTransient
  public String getBase() {
    return base;
  }

  public void setBase(String base) {
    this.base = base;
  }

  @Override
  public String toString() {
    if (name != null) {
      return name + " (" + host + ":" + port + ")";
    }
    return host + ":" + port;
  }

  @XmlAttribute
  public String getDir() {
    return dir;
  }

  public void setDir(String dir) {
    this.dir = dir;
  }

  public String getEngineName() {
    return engineName;
  }

  public Integer getShard() {
    return shard;
  }

  private String engineName;
  private Integer shard;
  private String name;
  private String host;
  /**
   * -1 marks a port not yet set, which is what the no-argument constructor leaves.
   */
  private int port = -1;
  private int socketTimeout;
  private byte[] securityToken;
  private boolean multiple;
  private String base;
  private String dir;
  private static final int TOKEN_LENGTH = 8;
}
