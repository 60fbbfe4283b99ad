/*
 * Stand-in for the engine client's engine id (the real client is not available): an engine name
 * and, for sharded engines, the shard number.
 */
package com.appian.komodo.config;

import java.util.Objects;
import java.util.Optional;

public final class EngineId {

  private final EngineName name;
  private final Optional<Integer> shard;

  private EngineId(EngineName name, Optional<Integer> shard) {
    this.name = Objects.requireNonNull(name);
    this.shard = shard;
  }

  public static EngineId fromEngineName(EngineName name) {
    return new EngineId(name, Optional.empty());
  }

  public static EngineId fromParts(EngineName name, Optional<Integer> shard) {
    return new EngineId(name, shard);
  }

  public EngineName getName() {
    return name;
  }

  public Optional<Integer> getShard() {
    return shard;
  }

  /** The engine's name in the topology file: the engine name followed by its shard, if any. */
  public String toTopologyName() {
    return name.toTopologyName() + shard.map(String::valueOf).orElse("");
  }

  public String getExternalId() {
    return toTopologyName();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof EngineId)) {
      return false;
    }
    EngineId other = (EngineId) o;
    return name == other.name && shard.equals(other.shard);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, shard);
  }

  @Override
  public String toString() {
    return toTopologyName();
  }
}
