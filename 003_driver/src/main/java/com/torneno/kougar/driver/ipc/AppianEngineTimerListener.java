/*
 * Callback receiving a Timer and a trigger code: negative constants mark invalid triggers,
 * positive ones valid.
 */
package com.torneno.kougar.driver.ipc;

public interface AppianEngineTimerListener {

  int INVALID_TIMER_NOT_CONTROLLING = -1;

  int INVALID_TIMER_TOO_SOON = -2;

  int VALID_TIMER = 1;

  int VALID_TIMER_SWITCH_TO_NEW_APPSERVER = 2;

  int VALID_TIMER_FIRST_FIRE = 3;

  void triggered(Timer timer, int trigger);

}
