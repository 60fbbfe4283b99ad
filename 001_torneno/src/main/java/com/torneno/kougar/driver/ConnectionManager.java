/*
 * Contract for looking up live engine connections, either by EngineId or all at once, and for
 * mapping a logical EngineName to the set of EngineIds that share it.
 */
package com.torneno.kougar.driver;

import com.appian.komodo.config.EngineId;
import com.appian.komodo.config.EngineName;

import java.util.Collection;
import java.util.Set;

public interface ConnectionManager {

  /**
   * Get the live connection for an engine.
   *
   * @return the connection;
   */
  KougarConnection getConnection(EngineId gridPlacement);

  /**
   * Get a collection of the live connections.
   *
   * @return The connections.
   */
  Collection<KougarConnection> getConnections();

  /**
   * Get the EngineIds for a logical engine by its {@link EngineName}.
   *
   * @param engineName The engine name.
   *
   * @return The {@link EngineId}s of the logical engine.
   */
  Set<EngineId> getEngineIdsByEngineName(EngineName engineName);
}
