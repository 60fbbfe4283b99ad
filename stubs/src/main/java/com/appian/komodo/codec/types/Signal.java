/*
 * Stand-in for the engine client's signal value (the real client is not available): the text of a
 * signal that an engine answered.
 */
package com.appian.komodo.codec.types;

public final class Signal {

  private final String name;

  private Signal(String name) {
    this.name = name;
  }

  public static Signal of(String name) {
    return new Signal(name);
  }

  public String getName() {
    return name;
  }
}
