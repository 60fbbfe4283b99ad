/*
 * Stand-in for the engine client's response (the real client is not available): the value and the
 * engine's duration (in days) of a legacy IPC API call's answer (see KomodoResponseField).
 */
package com.appian.komodo.api;

import com.torneno.kougar.driver.ipc.KomodoResponseField;

public final class EngineResponse {

  private final Object value;
  private final Double duration;

  private EngineResponse(Object value, Double duration) {
    this.value = value;
    this.duration = duration;
  }

  public static EngineResponse from(Object[] komodoResult) {
    Object duration = KomodoResponseField.IDX_KOMODO_API_RESULT_DURATION.get(komodoResult);
    return new EngineResponse(KomodoResponseField.IDX_KOMODO_API_RESULT_VALUE.get(komodoResult),
      duration instanceof Number ? ((Number) duration).doubleValue() : 0.0);
  }

  public Object getValue() {
    return value;
  }

  public Double getDuration() {
    return duration;
  }
}
