/*
 * Stand-in for the engine client's server topology (the real client is not available): the
 * servers and engines of the project's topology file (com.torneno.kougar.driver.Topology), so one
 * file describes the engines for both connection managers.
 */
package com.appian.komodo.topology;

import com.appian.komodo.config.EngineId;
import com.appian.komodo.config.EngineName;
import com.torneno.kougar.driver.Topology;
import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ServerTopology {

  private final List<ServerDefinition> serverDefinitions;

  private ServerTopology(List<ServerDefinition> serverDefinitions) {
    this.serverDefinitions = serverDefinitions;
  }

  /** The servers and engines of a topology read (and initialised) by Topology.createTopology. */
  public static ServerTopology from(Topology topology) {
    List<ServerDefinition> servers = new ArrayList<>();
    for (var server : topology.getServers()) {
      List<EngineDefinition> engines = new ArrayList<>();
      if (server.getEngines() != null) {
        for (IpcConnectionConfiguration icc : server.getEngines()) {
          EngineId id = EngineId.fromParts(EngineName.fromTopologyName(icc.getEngineName()), Optional.ofNullable(icc.getShard()));
          engines.add(new EngineDefinition(id, icc.getHost(), icc.getPort()));
        }
      }
      servers.add(new ServerDefinition(engines));
    }
    return new ServerTopology(servers);
  }

  public List<ServerDefinition> getServerDefinitions() {
    return serverDefinitions;
  }
}
