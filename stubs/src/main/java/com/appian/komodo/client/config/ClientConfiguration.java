/*
 * Stand-in for the engine client's configuration (the real client is not available): the server
 * topology, the heartbeat timeout and this client's UUID. It is created from the same topology
 * file that the project's Topology reads: ClientConfiguration.builder(topologyFile).build().
 */
package com.appian.komodo.client.config;

import com.appian.komodo.topology.ServerTopology;
import com.torneno.kougar.driver.Topology;

import java.nio.file.Path;
import java.util.UUID;

public final class ClientConfiguration {

  private static final int DEFAULT_HEARTBEAT_TIMEOUT_SECONDS = 10;

  private final ServerTopology serverTopology;
  private final int heartbeatTimeoutSeconds;
  private final UUID clientUUID;

  private ClientConfiguration(Builder b) {
    serverTopology = b.serverTopology;
    heartbeatTimeoutSeconds = b.heartbeatTimeoutSeconds;
    clientUUID = b.clientUUID;
  }

  /** A builder for the engines of the topology file at the path, with a new client UUID. */
  public static Builder builder(Path topologyFile) {
    return new Builder(ServerTopology.from(Topology.createTopology(topologyFile)), DEFAULT_HEARTBEAT_TIMEOUT_SECONDS, UUID.randomUUID());
  }

  public ServerTopology getServerTopology() {
    return serverTopology;
  }

  public int getHeartbeatTimeoutSeconds() {
    return heartbeatTimeoutSeconds;
  }

  public UUID getClientUUID() {
    return clientUUID;
  }

  public Builder toBuilder() {
    return new Builder(serverTopology, heartbeatTimeoutSeconds, clientUUID);
  }

  public static final class Builder {
    private final ServerTopology serverTopology;
    private int heartbeatTimeoutSeconds;
    private final UUID clientUUID;

    private Builder(ServerTopology serverTopology, int heartbeatTimeoutSeconds, UUID clientUUID) {
      this.serverTopology = serverTopology;
      this.heartbeatTimeoutSeconds = heartbeatTimeoutSeconds;
      this.clientUUID = clientUUID;
    }

    public Builder setHeartbeatTimeoutSeconds(int heartbeatTimeoutSeconds) {
      this.heartbeatTimeoutSeconds = heartbeatTimeoutSeconds;
      return this;
    }

    public ClientConfiguration build() {
      return new ClientConfiguration(this);
    }
  }
}
