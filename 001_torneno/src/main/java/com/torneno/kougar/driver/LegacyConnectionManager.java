/*
 * Holds one LegacyKougarConnection per engine id taken from a KougarConfiguration, serving lookups
 * from a map filled only in the constructor. Engine-name queries are answered by the topology kept
 * from that same configuration.
 */
package com.torneno.kougar.driver;

import com.torneno.kougar.driver.exceptions.KougarException;
import com.appian.komodo.config.EngineId;
import com.appian.komodo.config.EngineName;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class LegacyConnectionManager implements ConnectionManager {

  private static final Logger LOG = Logger.getLogger(LegacyConnectionManager.class);

  private final Map<EngineId, KougarConnection> connectionMap = new HashMap<>();
  private Topology topology;

  public LegacyConnectionManager(final KougarConfiguration kougarConfig) {

    if (kougarConfig == null) {
      throw new IllegalArgumentException("Can not call update with null.");
    }

    this.topology = kougarConfig.getTopology();

    for (final KougarConnectionConfiguration config : kougarConfig.getConnections()) {
      // Entries with a null configuration or null servers are skipped with a warning, because
      // LegacyKougarConnection would reject them with NullPointerException. A later getConnection
      // for such an id throws KougarException.
      if (config != null && config.getServers() != null) {
        // If two configurations share an id, the later one replaces the earlier one.
        connectionMap.put(config.getId(), new LegacyKougarConnection(config));
      } else {
        LOG.warn("Null connection configuration provided.");
      }
    }
  }

  @Override
  public KougarConnection getConnection(final EngineId id) {
    KougarConnection connection = connectionMap.get(id);
    if(connection == null) {
      // A missing id throws rather than returning null, so callers never receive a null
      // connection.
      throw new KougarException("Connection not found with ID <" + id.getExternalId() + ">");
    }
    return connection;
  }

  @Override
  public Collection<KougarConnection> getConnections() {
    // This is the map's live values view, not a copy.
    return connectionMap.values();
  }

  @Override
  public Set<EngineId> getEngineIdsByEngineName(EngineName name) {
    return topology.getEngineIdsByEngineName(name);
  }
}
