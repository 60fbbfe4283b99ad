/*
 * Root of the JAXB topology document, holding a default port and a list of ServerTopology entries.
 * createTopology loads the document from a file path or from classpath resources, then runs init.
 * init gives servers that lack a port the default one, lets each server assign engine hosts and
 * ports, indexes engine ids by engine name, and rejects duplicate ports within a server.
 * findConfiguration gathers matching engine configurations across all servers.
 * getEngineIdsByEngineName reads the index, so init must have run with servers present.
 */
package com.torneno.kougar.driver;

import com.appian.komodo.config.EngineId;
import com.appian.komodo.config.EngineName;
import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;
import com.torneno.util.JAXBUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@XmlRootElement
public class Topology {

  private static final Logger LOG = Logger.getLogger(Topology.class);

  public static final EngineId CHANNELS = EngineId.fromEngineName(EngineName.CHANNELS);
  public static final EngineId CONTENT = EngineId.fromEngineName(EngineName.CONTENT);
  public static final EngineId PROCESS_DESIGN = EngineId.fromEngineName(EngineName.PROCESS_DESIGN);
  public static final EngineId NOTIFICATIONS = EngineId.fromEngineName(EngineName.NOTIFICATIONS);
  public static final EngineId NOTIFICATIONS_EMAIL = EngineId.fromEngineName(EngineName.NOTIFICATIONS_EMAIL);
  public static final EngineId PORTAL = EngineId.fromEngineName(EngineName.PORTAL);
  public static final EngineId GROUPS = EngineId.fromEngineName(EngineName.GROUPS);
  public static final EngineId FORUMS = EngineId.fromEngineName(EngineName.FORUMS);

  private Integer port;

  private List<ServerTopology> servers;

  /**
   * This index is filled only by init and stays null when the document has no servers.
   */
  private Map<EngineName, Set<EngineId>> engineIdsByName;

  @XmlAttribute
  public Integer getPort() {
    return port;
  }

  public void setPort(final Integer port) {
    this.port = port;
  }

  @XmlElement(name="server")
  public List<ServerTopology> getServers() {
    return servers;
  }

  public void setServers(final List<ServerTopology> servers) {
    this.servers = servers;
  }

  @VisibleForTesting
  public void init() {
    if (getServers() == null) {
      return;
    }

    engineIdsByName = new HashMap<>();

    for (final ServerTopology s : getServers()) {
      // Ports are tracked per server, so the same port on two different servers is allowed.
      final Set<Integer> ports = new HashSet<>();
      final Set<Integer> duplicates = new HashSet<>();
      if (s.getPort() == null) {
        // A server inherits the topology port only when it has none of its own, and this must
        // happen before s.init, which uses that port for defaults.
        s.setPort(getPort());
      }
      s.init();

      final List<IpcConnectionConfiguration> engines = s.getEngines();
      if (engines != null) {
        for (final IpcConnectionConfiguration icc : engines) {
          // Ids are grouped by engine name, one per shard, with a null shard becoming
          // Optional.empty(); a repeated name and shard pair collapses in the set.
          engineIdsByName.compute(EngineName.fromTopologyName(icc.getEngineName()), (k, v) -> {
            if (v == null) {
              Set<EngineId> ids = new HashSet<>();
              ids.add(EngineId.fromParts(k, Optional.ofNullable(icc.getShard())));
              return ids;
            } else {
              v.add(EngineId.fromParts(k, Optional.ofNullable(icc.getShard())));
              return v;
            }
          });

          // Ports are checked after s.init, so assigned default ports count too; for example,
          // ports 5000, 5002 and 5000 give duplicates {5000}.
          if (!ports.add(icc.getPort())) {
            duplicates.add(icc.getPort());
          }
        }
      }

      if (!duplicates.isEmpty()) {

        // The exception is thrown after the whole server is scanned, so the message lists every
        // duplicate; the index already holds that server's ids.
        throw new IllegalArgumentException("Duplicate port number detected for server [" + s.getHost() + "]: " + Arrays.toString(duplicates.toArray()));
      }
    }
  }

  public List<IpcConnectionConfiguration> findConfiguration(String id) {
    if (getServers() == null) {
      throw new IllegalArgumentException("Unable to find engines for [" + id + "]");
    }

    // The collaboration engine is looked up under the content engine's name
    if ("collaboration".equals(id)) {
      id = "content";
    }

    final List<IpcConnectionConfiguration> engines = new ArrayList<>();

    for (final ServerTopology s : getServers()) {
      // Results follow server order, then engine order within each server.
      engines.addAll(s.findConfiguration(id));
    }

    // Finding no engine throws rather than returning an empty list.
    if (engines.isEmpty()) {
      throw new IllegalArgumentException("Unable to find engines for [" + id + "]");
    }

    return engines;
  }

  public static Topology createTopology(final Path topologyPath) {
    // Preconditions turns a missing file into an IllegalArgumentException before any read is
    // attempted.
    Preconditions.checkArgument(Files.exists(topologyPath), topologyPath + " does not exist");
    InputStream in = null;
    try {
      in = Files.newInputStream(topologyPath);
      LOG.info("Examining Appian Topology from [" + topologyPath + "].");
      Topology t = (Topology) JAXBUtils.unmarshal(in, Topology.class);
      t.init();
      return t;
    } catch (final IOException e) {
      throw new IllegalArgumentException("The network topology file can not be found. Looked for: " + topologyPath);
    } finally {
      // The stream is closed on success and on failure.
      IOUtils.closeQuietly(in);
    }
  }

  @SuppressFBWarnings(value = "OBL_UNSATISFIED_OBLIGATION_EXCEPTION_EDGE", justification="This method may fail to clean up the InputStream. I'm not brave enough to refactor it (using try-with-resources)")
  public static Topology createTopology(final String filename) {
    // The search order is the given name first, then the two defaults; all are looked up with
    // getResourceAsStream, so the name is a classpath resource name.
    final List<String> locations = new ArrayList<>(4);
    if (!Strings.isNullOrEmpty(filename)) {
      locations.add(filename);
    }
    locations.add("/appian-topology.xml");
    locations.add("/appian-local-topology.xml");
    InputStream in;
    Topology t;
    Topology serversTopology = null;
    for (final String location : locations) {
      if (StringUtils.isNotBlank(location)) {
        in = Topology.class.getResourceAsStream(location);

        if (in != null) {
          LOG.info("Examining Appian Topology from [" + location + "].");
          // Every resource found is unmarshalled, even after one has been chosen; later ones are
          // parsed and then discarded.
          t = (Topology) JAXBUtils.unmarshal(in, Topology.class);
          IOUtils.closeQuietly(in);

          // only the first topology file that defines servers is used
          if (serversTopology == null) {
            List<ServerTopology> servers = t.getServers();
            if (servers != null && servers.size() > 0) {
              LOG.info("Using Appian Topology from [" + location + "] for servers.");
              t.init();
              serversTopology = t;
            }
          }
        }
      }
    }

    if (serversTopology != null) {
      return serversTopology;
    }

    // The message lists every location that was searched.
    throw new IllegalArgumentException("The network topology file can not be found. Looked for: " + locations);
  }

  public Set<EngineId> getEngineIdsByEngineName(EngineName name) {
    // Unknown names get an empty immutable set; known names return the set stored in the index
    // itself.
    return engineIdsByName.getOrDefault(name, ImmutableSet.of());
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || this.getClass() != o.getClass()) {
      return false;
    }
    final Topology topology = (Topology)o;
    return Objects.equals(this.port, topology.port) &&
           Objects.equals(this.servers, topology.servers) &&
           Objects.equals(this.engineIdsByName, topology.engineIdsByName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.port, this.servers, this.engineIdsByName);
  }
}
