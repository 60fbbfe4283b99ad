/*
 * Builds Connections configurations from an XML connections file and an XML topology, and feeds
 * them to a new or existing ConnectionManager. The connections file comes from the classpath or
 * the file system and is validated against the bundled XSD, while the topology is picked from
 * classpath resources. Ids ending in * expand into one configuration per matching topology engine.
 * Each configuration then takes its server list from the topology by id. Any exception while
 * loading surfaces as a RuntimeException wrapping the cause.
 */
package com.torneno.kougar.driver;

import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;
import com.torneno.util.ClassLoaderUtils;
import com.torneno.util.JAXBUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConnectionManagerConfigurator {

  private static final Logger LOG = Logger.getLogger(ConnectionManagerConfigurator.class);

  private static final String XSD_LOCATION = "/com/torneno/kougar/driver/connections.xsd";

  public static ConnectionManager create(String filename, boolean useClasspath) {
    return create(filename, useClasspath, null);
  }

  public static ConnectionManager create(String filename, boolean useClasspath, String topologyFilename) {
    return new ConnectionManager(makeConfigurations(filename, useClasspath, topologyFilename));
  }

  /**
   * Passes no topology name, so only the two default topology resources are searched.
   */
  public static void update(ConnectionManager cm, String filename, boolean useClasspath) {
    cm.update(makeConfigurations(filename, useClasspath, null));
  }

  private static Connections makeConfigurations(InputStream connectionsStream, Topology t) {
    Connections conns = (Connections) JAXBUtils.unmarshalWithXsd(
        connectionsStream, Connections.class, XSD_LOCATION);
    t.init();
    List<KougarConnectionConfiguration> connections = new ArrayList<KougarConnectionConfiguration>();
    for (final KougarConnectionConfiguration kcc : conns.getConnections()) {
      String id = kcc.getId();
      // A trailing * marks a prefix. With id eng* and engines eng00 and eng01, the star is dropped
      // and two clones with ids eng00 and eng01 are added, each marked multiple, while those
      // engines get the multiple flag and base eng. Matching is a plain prefix test, so engineX
      // matches too. The starred entry itself is never kept, so a prefix with no match adds
      // nothing.
      boolean multiple = id.endsWith("*");
      if (multiple) {
        id = id.substring(0, id.length() - 1);
        final List<ServerTopology> servers = t.getServers();
        if (servers != null) {
          for (final ServerTopology serverTopology : servers) {
            for (final IpcConnectionConfiguration icc : serverTopology.getEngines()) {
              String iccName = icc.getName();
              if (iccName.startsWith(id)) {
                icc.setMultiple(true);
                icc.setBase(id);
                try {
                  final KougarConnectionConfiguration clone = (KougarConnectionConfiguration) kcc.clone();
                  clone.setId(iccName);
                  clone.setMultiple(true);
                  connections.add(clone);
                } catch (final CloneNotSupportedException e) {
                  LOG.error("Could not clone KougarConnectionConfiguration", e );
                }
              }
            }
          }
        }
      } else {
        connections.add(kcc);
      }
    }
    conns.setConnections(connections);
    // Every resulting configuration, expanded or not, has its servers replaced by what the
    // topology returns for its id, so server lists written in the connections file do not survive.
    for (KougarConnectionConfiguration kcc : conns.getConnections()) {
      String id = kcc.getId();
      final List<IpcConnectionConfiguration> servers = t.findConfiguration(id);
      kcc.getServers().setIpcConnectionConfigurations(servers);
    }
    return conns;
  }

  /**
   * useClasspath decides whether filename is a classpath resource name or a file path. A missing
   * resource gives IllegalArgumentException, which, like every other exception here, is rethrown
   * inside a RuntimeException; the stream is closed on every path.
   */
  private static Connections makeConfigurations(
      String filename, boolean useClasspath, String topologyFilename) {
    InputStream is = null;
    try {
      if (useClasspath) {
        is = ClassLoaderUtils.loadResourceFromClasspath(filename);
      } else {
        is = new FileInputStream(filename);
      }
      if (is == null) {
        throw new IllegalArgumentException("Unable to find [" + filename + "]");
      }
      final Topology t = createTopology(topologyFilename);
      return makeConfigurations(is, t);
    } catch( final Exception e ) {
      throw new RuntimeException( e );
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Candidates are the given name, then /appian-topology.xml, then /appian-local-topology.xml. All
   * are read as classpath resources, even the given name, and blank or null names are skipped.
   */
  private static Topology createTopology(String filename) {
    final List<String> locations = new ArrayList<String>(4);
    locations.add(filename);
    locations.add("/appian-topology.xml");
    locations.add("/appian-local-topology.xml");

    Topology serversTopology = null;
    for (String location : locations) {
      if (StringUtils.isNotBlank(location)) {
        InputStream in = ConnectionManagerConfigurator.class.getResourceAsStream(location);
        if (in != null) {
          LOG.info("Examining Appian Topology from [" + location + "].");
          final Topology t;
          try {
            t = (Topology) JAXBUtils.unmarshal(in, Topology.class);
          } finally {
            IOUtils.closeQuietly(in);
          }
          // Every resource found is unmarshalled, but only the first with a non-empty server list
          // is kept, so later locations cannot override an earlier one. If none qualifies, an
          // IllegalArgumentException lists all candidates.
          if (serversTopology == null) {
            final List<ServerTopology> servers = t.getServers();
            if (servers != null && servers.size() > 0) {
              LOG.info("Using Appian Topology from [" + location + "] for servers.");
              serversTopology = t;
            }
          }
        }
      }
    }

    if (serversTopology != null) {
      return serversTopology;
    }
    throw new IllegalArgumentException(
        "The network topology file can not be found. Looked for: " + locations);
  }
}
