/*
 * Builds one connection per EngineId found in the client configuration's server topology, and
 * indexes those ids by their logical engine name. The constructor only stores the configuration
 * and interceptors; start must run before lookups return anything, because it fills both maps.
 * Each connection wraps an EngineChannel whose load balancer and heartbeat timeout depend on how
 * many addresses the topology resolves for that engine.
 */
package com.torneno.kougar.driver;

import com.appian.komodo.client.EngineChannel;
import com.appian.komodo.client.LoadBalancer;
import com.appian.komodo.client.NameResolver;
import com.appian.komodo.client.PickFirstLoadBalancer;
import com.appian.komodo.client.RoundRobinLoadBalancer;
import com.appian.komodo.client.TopologyFileNameResolver;
import com.appian.komodo.client.config.ClientConfiguration;
import com.appian.komodo.config.EngineId;
import com.appian.komodo.config.EngineName;
import com.appian.komodo.topology.EngineDefinition;
import com.appian.komodo.topology.ServerDefinition;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EngineConnectionManager implements ConnectionManager {

  /**
   * Applied to the configured heartbeat timeout when an engine resolves to one address, so 10
   * seconds becomes 30.
   */
  private static final int STANDALONE_HEARTBEAT_TIMEOUT_MULTIPLIER = 3;

  @VisibleForTesting
  public final Map<EngineId, KougarConnection> connectionMap;
  private final ClientConfiguration clientConfiguration;
  private final Map<EngineName, Set<EngineId>> engineIdsByName;
  private final List<EngineChannel.EngineResponseCallback> interceptors;

  public EngineConnectionManager(ClientConfiguration clientConfiguration) {
    this(clientConfiguration, ImmutableList.of());
  }

  public EngineConnectionManager(ClientConfiguration clientConfiguration,
                                 List<EngineChannel.EngineResponseCallback> interceptors) {
    this.clientConfiguration = clientConfiguration;
    this.interceptors = interceptors;
    connectionMap = new HashMap<>();
    engineIdsByName = new HashMap<>();
  }

  @Override
  public KougarConnection getConnection(EngineId id) {
    return connectionMap.get(id);
  }

  @Override
  public Collection<KougarConnection> getConnections() {
    // Returns the map's live values view, so it reflects entries that start adds later.
    return connectionMap.values();
  }

  @Override
  public Set<EngineId> getEngineIdsByEngineName(EngineName name) {
    // Returns null for a name that start has not seen, not an empty set, and hands out the
    // internal set itself.
    return engineIdsByName.get(name);
  }

  public void start() {
    for (ServerDefinition serverDefinition : clientConfiguration.getServerTopology().getServerDefinitions()) {
      for (EngineDefinition engineDefinition : serverDefinition.getEngineDefinitions()) {
        EngineId engineId = engineDefinition.getEngineId();
        // A repeated EngineId keeps its first connection, so running start again does not rebuild
        // channels.
        if (connectionMap.get(engineId) == null) {
          connectionMap.put(engineId, createConnectionForEngineId(engineId));
        }
        // Runs for repeated ids too; the HashSet ignores an id it already holds.
        addToEngineNameMap(engineId);
      }
    }
  }

  private void addToEngineNameMap(EngineId engineId) {
    Set<EngineId> idSet = engineIdsByName.get(engineId.getName());
    if (idSet == null) {
      idSet = new HashSet<>();
      engineIdsByName.put(engineId.getName(), idSet);
    }
    idSet.add(engineId);
  }

  @VisibleForTesting
  EngineKougarConnection createConnectionForEngineId(EngineId engineId) {
    NameResolver nameResolver = new TopologyFileNameResolver(clientConfiguration.getServerTopology(), engineId);
    LoadBalancer loadBalancer;
    ClientConfiguration clientConfig;
    // One address gets pick-first with a tripled heartbeat timeout; several addresses get round
    // robin with the configuration unchanged. The same resolver is then given to the channel.
    if (nameResolver.resolve().size() == 1) {
      loadBalancer = new PickFirstLoadBalancer();
      int timeout = clientConfiguration.getHeartbeatTimeoutSeconds() * STANDALONE_HEARTBEAT_TIMEOUT_MULTIPLIER;
      // The clientConfiguration field is not reassigned, so other engines keep the original
      // configuration object.
      clientConfig = clientConfiguration.toBuilder().setHeartbeatTimeoutSeconds(timeout).build();
    } else {
      loadBalancer = new RoundRobinLoadBalancer();
      clientConfig = clientConfiguration;
    }
    EngineChannel engineChannel = EngineChannel.builder()
      .setEngineId(engineId)
      .setNameResolver(nameResolver)
      .setLoadBalancer(loadBalancer)
      .setClientConfiguration(clientConfig)
      .setSubchannelResponseCallbacks(interceptors)
      .build();
    return new EngineKougarConnection(engineChannel);
  }
}
