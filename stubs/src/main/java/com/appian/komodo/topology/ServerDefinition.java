/*
 * Stand-in for the engine client's server definition (the real client is not available): the
 * engines of one server of the topology.
 */
package com.appian.komodo.topology;

import java.util.List;

public final class ServerDefinition {

  private final List<EngineDefinition> engineDefinitions;

  public ServerDefinition(List<EngineDefinition> engineDefinitions) {
    this.engineDefinitions = engineDefinitions;
  }

  public List<EngineDefinition> getEngineDefinitions() {
    return engineDefinitions;
  }
}
