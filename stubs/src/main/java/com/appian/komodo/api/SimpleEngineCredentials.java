/*
 * Stand-in for the engine client's plain credentials (the real client is not available).
 */
package com.appian.komodo.api;

public class SimpleEngineCredentials implements EngineCredentials {

  private final String identity;

  public SimpleEngineCredentials(String identity) {
    this.identity = identity;
  }

  @Override
  public String getIdentity() {
    return identity;
  }
}
