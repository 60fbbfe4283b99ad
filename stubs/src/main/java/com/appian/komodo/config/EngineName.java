/*
 * Stand-in for the engine client's engine names (the real client is not available): one constant
 * for each engine the project's ServiceDefinition knows, under its topology name.
 */
package com.appian.komodo.config;

public enum EngineName {
  CHANNELS("channels"),
  FORUMS("forums"),
  NOTIFICATIONS("notify"),
  NOTIFICATIONS_EMAIL("notify-email"),
  COLLABORATION_STATISTICS("collaboration-statistics"),
  COLLABORATION("collaboration"),
  CONTENT("content"),
  PORTAL("portal"),
  GROUPS("personalization"),
  PROCESS_DESIGN("process-design"),
  PROCESS_ANALYTICS("process-analytics"),
  PROCESS_EXECUTION("process-execution");

  private final String topologyName;

  EngineName(String topologyName) {
    this.topologyName = topologyName;
  }

  public String toTopologyName() {
    return topologyName;
  }

  public String toExternalName() {
    return topologyName;
  }

  public static EngineName fromTopologyName(String topologyName) {
    for (EngineName name : values()) {
      if (name.topologyName.equals(topologyName)) {
        return name;
      }
    }
    throw new IllegalArgumentException("Unknown engine name: " + topologyName);
  }

  public static EngineName parse(String name) {
    return fromTopologyName(name);
  }
}
