/*
 * Signals that a synchronous call was refused because its connection is already closed, optionally
 * naming the connection's configuration.
 */
package com.torneno.kougar.driver.exceptions;

import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;

public class ConnectionClosedException extends KougarException {

  public ConnectionClosedException() {
    super("Abort synchronous call: already closed");
  }

  public ConnectionClosedException(IpcConnectionConfiguration config) {
    // A null configuration yields an empty suffix after the fixed message.
    super("Abort synchronous call: already closed: " + (config != null ? config.toString() : ""));
  }
}
