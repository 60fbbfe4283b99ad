/*
 * Stand-in for the engine client's signal exception (the real client is not available): the
 * project's Signal, built from a signal value; its message is exactly the signal text.
 */
package com.appian.komodo.api.exceptions;

import com.appian.komodo.codec.types.Signal;

public class SignalException extends com.torneno.kougar.driver.exceptions.Signal {

  public SignalException(Signal signal) {
    super(signal.getName());
  }
}
