/*
 * Stand-in for the engine client's credentials (the real client is not available): who a request
 * is made for.
 */
package com.appian.komodo.api;

public interface EngineCredentials {

  String getIdentity();
}
