/*
 * Stand-in for the engine client's topology name resolver (the real client is not available): the
 * host and port of every engine entry of the server topology that carries the engine id.
 */
package com.appian.komodo.client;

import com.appian.komodo.config.EngineId;
import com.appian.komodo.topology.EngineDefinition;
import com.appian.komodo.topology.ServerDefinition;
import com.appian.komodo.topology.ServerTopology;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class TopologyFileNameResolver implements NameResolver {

  private final ServerTopology serverTopology;
  private final EngineId engineId;

  public TopologyFileNameResolver(ServerTopology serverTopology, EngineId engineId) {
    this.serverTopology = serverTopology;
    this.engineId = engineId;
  }

  @Override
  public List<InetSocketAddress> resolve() {
    List<InetSocketAddress> addresses = new ArrayList<>();
    for (ServerDefinition server : serverTopology.getServerDefinitions()) {
      for (EngineDefinition engine : server.getEngineDefinitions()) {
        if (engine.getEngineId().equals(engineId)) {
          addresses.add(new InetSocketAddress(engine.getHost(), engine.getPort()));
        }
      }
    }
    return addresses;
  }
}
