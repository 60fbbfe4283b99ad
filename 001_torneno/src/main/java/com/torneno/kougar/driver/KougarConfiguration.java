/*
 * Builds the connection configurations for every engine that a topology lists. For each engine
 * name, it takes the engine ids the topology knows and wraps each id in a
 * KougarConnectionConfiguration. It then attaches the IPC server configurations that the topology
 * finds under that id's topology name. Every attached server configuration gets the socket timeout
 * of the connection configuration that owns it.
 */
package com.torneno.kougar.driver;

import com.appian.komodo.config.EngineId;
import com.appian.komodo.config.EngineName;
import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class KougarConfiguration {

  private static final Logger LOG = Logger.getLogger(KougarConfiguration.class);

  private final List<KougarConnectionConfiguration> connections;
  private final Topology topology;

  public KougarConfiguration() {
    // An empty filename is skipped by Topology.createTopology, so this constructor searches only
    // the two default classpath resources.
    this("");
  }

  @VisibleForTesting
  public KougarConfiguration(String topologyFilename) {
    this(Topology.createTopology(topologyFilename));
  }

  @VisibleForTesting
  public KougarConfiguration(Topology topology) {
    this.topology = topology;
    // Connections are built exactly once, here, and must come after the topology field is set,
    // because makeConfigurations reads it.
    this.connections = makeConfigurations();
  }

  private List<KougarConnectionConfiguration> makeConfigurations() {

    final List<KougarConnectionConfiguration> connections = new ArrayList<>();
    for (final EngineName name : EngineName.values()) {
      // Engine names the topology does not know yield an empty set, so they add no configuration.
      for (EngineId id : topology.getEngineIdsByEngineName(name)) {
        connections.add(new KougarConnectionConfiguration(id));
      }
    }

    for (final KougarConnectionConfiguration kcc : connections) {
      final String id = kcc.getId().toTopologyName();
      // findConfiguration throws IllegalArgumentException when no engine matches, which aborts
      // construction of the whole configuration.
      final List<IpcConnectionConfiguration> servers = topology.findConfiguration(id);
      servers.forEach(icc -> {
        // The returned objects are the same instances the topology's servers hold, so this timeout
        // is written into the topology's own engine entries.
        icc.setSocketTimeout(kcc.getSocketTimeout());
      });
      kcc.setServers(servers);
    }

    return connections;
  }

  public List<KougarConnectionConfiguration> getConnections() {
    return connections;
  }

  public Topology getTopology() {
    return topology;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || this.getClass() != o.getClass()) {
      return false;
    }
    final KougarConfiguration that = (KougarConfiguration)o;
    return Objects.equals(this.connections, that.connections) &&
           Objects.equals(this.topology, that.topology);
    }

  @Override
  public int hashCode() {
    return Objects.hash(this.connections, this.topology);
  }
}
