/*
 * Describes one host in the topology document, bound by JAXB from host and port attributes and a
 * list of engine elements. init stamps this host onto each engine and assigns default ports.
 * findConfiguration selects engines by exact name, or by prefix when the id ends in "*". The host
 * defaults to localhost when the attribute is absent.
 */
package com.torneno.kougar.driver;

import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class ServerTopology {

  private String host = "localhost";

  private Integer port;

  private List<IpcConnectionConfiguration> engines;

  @XmlAttribute
  public String getHost() {
    return host;
  }

  public void setHost(final String host) {
    this.host = host;
  }

  @XmlAttribute
  public Integer getPort() {
    return port;
  }

  public void setPort(final Integer port) {
    this.port = port;
  }

  @XmlElement(name="engine")
  public List<IpcConnectionConfiguration> getEngines() {
    return engines;
  }

  public void setEngines(List<IpcConnectionConfiguration> engines) {
    this.engines = engines;
  }

  public List<IpcConnectionConfiguration> findConfiguration(String id) {
    final List<IpcConnectionConfiguration> found;

    // A trailing star switches to prefix matching: "abc*" matches any engine whose name starts
    // with "abc", while "abc" matches only that exact name.
    final boolean multiple = id.endsWith("*");
    if (multiple) {
      id = id.substring(0, id.length()-1);
    }

    found = new ArrayList<>();
    // A server with no engine elements yields an empty list rather than an error.
    if (getEngines() == null) {
      return found;
    }
    for (final IpcConnectionConfiguration icc : getEngines()) {
      final String iccName = icc.getName();
      if (multiple ? iccName.startsWith(id) : id.equals(iccName)) {
        found.add(icc);
      }
    }

    return found;
  }

  /**
   * Overwrites every engine's host with this server's host. Engines whose port is -1 get this
   * server's port plus an offset that grows by 2 for every engine in the list, including engines
   * with explicit ports. For example, with port 5000 and three engines where the second sets its
   * own port, the first gets 5000 and the third gets 5004.
   */
  public void init() {
    if (getEngines() == null) {
      return;
    }
    int offset = 0;
    for (final IpcConnectionConfiguration icc : getEngines()) {
      icc.setHost(getHost());
      if (icc.getPort() == -1) {
        if (getPort() == null) {
          // A missing server port is an error only when some engine needs a default port.
          throw new IllegalArgumentException("Unable to determine the default port for server [" + getHost() + "/" + icc.getName() + "]");
        }
        icc.setPort(getPort().intValue() + offset);
      }

      offset += 2;
    }
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();

    sb.append(host)
      .append(':')
      .append(port)
      .append(" [");

    // The catch lets toString still produce output when engines is null; the result then reads as
    // host:port followed by empty brackets.
    try {
      boolean first = true;
      for (final IpcConnectionConfiguration engine : engines) {
        if (first) {
          first = false;
        } else {
          sb.append(',');
        }
        sb.append(engine);
      }
    } catch (final Exception ignored) { }

    sb.append("]");

    return sb.toString();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || this.getClass() != o.getClass()) {
      return false;
    }
    final ServerTopology that = (ServerTopology)o;
    return Objects.equals(this.host, that.host) &&
           Objects.equals(this.port, that.port) &&
           Objects.equals(this.engines, that.engines);
    }

  @Override
  public int hashCode() {
    return Objects.hash(this.host, this.port, this.engines);
  }
}
