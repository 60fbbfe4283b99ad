/*
 * Stand-in for the engine client's engine definition (the real client is not available): one
 * engine entry of the topology, with the host and port where it listens.
 */
package com.appian.komodo.topology;

import com.appian.komodo.config.EngineId;

public final class EngineDefinition {

  private final EngineId engineId;
  private final String host;
  private final int port;

  public EngineDefinition(EngineId engineId, String host, int port) {
    this.engineId = engineId;
    this.host = host;
    this.port = port;
  }

  public EngineId getEngineId() {
    return engineId;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }
}
