/*
 * Holds one IPC endpoint's host, port, socket timeout, directory and name, exposed as XML
 * attributes through the JAXB annotations on its getters. Setting the name also splits it into an
 * engine name and an optional shard number, which have no setters of their own. Equality and
 * hashing use only host, port and socket timeout.
 */
package com.torneno.kougar.driver.ipc;

import com.torneno.kougar.driver.exceptions.KougarException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

public class IpcConnectionConfiguration implements Cloneable
{
  /**
   * Lowercase letters and hyphens with optional trailing digits: "ab-c12" gives group 1 "ab-c" and
   * group 2 "12".
   */
  private static final Pattern ENGINE_AND_MAYBE_SHARD = Pattern.compile("^([a-z-]+)(\\d+)?$");

  private String engineName;
  private Integer shard;
  private String name;

  private String host;
  /**
   * Stays -1 until a constructor or setter supplies a port.
   */
  private int port = -1;
  private int socketTimeout;

  private String dir;

  private static final int TOKEN_LENGTH = 8;

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }

  public IpcConnectionConfiguration()
  {
  }

  public IpcConnectionConfiguration(String host, int port, int socketTimeout)
  {
    this.host = host;
    this.port = port;
    this.socketTimeout = socketTimeout;
  }

  @XmlAttribute
  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
    Matcher matcher = ENGINE_AND_MAYBE_SHARD.matcher(name);
    boolean matched = matcher.find();
    // A name the pattern rejects, such as "Ab1", becomes the engine name whole with shard null;
    // trailing digits too large for an int make parseInt throw NumberFormatException.
    engineName = matched ? matcher.group(1) : name;
    shard = matched && matcher.group(2) != null ? Integer.valueOf(Integer.parseInt(matcher.group(2))) : null;
  }

  @XmlAttribute
  public String getHost()
  {
    return host;
  }

  @XmlAttribute(name = "gw-port")
  public int getPort()
  {
    return port;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == this)
    {
      return true;
    }
    if (o == null || !(o instanceof IpcConnectionConfiguration))
    {
      return false;
    }
    IpcConnectionConfiguration other = (IpcConnectionConfiguration)o;
    // Name, dir, engine name and shard are ignored here, matching the three fields hashCode mixes,
    // so equal objects hash alike.
    return other.getHost().equals(host) && other.getPort() == port
      && other.getSocketTimeout() == socketTimeout;
  }

  @Override
  public int hashCode()
  {
    int result = 17;
    result = 37 * result + host.hashCode();
    result = 37 * result + port;
    result = 37 * result + socketTimeout;
    return result;
  }

  public int getSocketTimeout()
  {
    return socketTimeout;
  }

  public void setSocketTimeout(int socketTimeout)
  {
    this.socketTimeout = socketTimeout;
  }

  @XmlTransient
  public boolean isPrimary() throws KougarException
  {
    return IpcConnection.isPrimary(this);
  }

  @Override
  public String toString()
  {
    if (name != null)
    {
      return name + " (" + host + ":" + port + ")";
    }
    return host + ":" + port;
  }

  @XmlAttribute
  public String getDir()
  {
    return dir;
  }

  public void setDir(String dir)
  {
    this.dir = dir;
  }

  public String getEngineName()
  {
    return engineName;
  }

  public Integer getShard()
  {
    return shard;
  }

}
