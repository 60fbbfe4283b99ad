/*
 * Base for engine connections that passes every request and response through a process-wide list
 * of filters around the subclass's internalCall. The filter list is static, so adding a filter
 * affects every connection; the copy-on-write list lets calls iterate while filters are added or
 * removed.
 */
package com.torneno.kougar.driver;

import com.appian.komodo.api.EngineRequest;
import com.appian.komodo.api.EngineResponse;
import com.appian.komodo.config.EngineId;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class KougarConnection {

  private static final List<KougarConnectionFilter> filters = new CopyOnWriteArrayList<>();

  protected abstract EngineResponse internalCall(EngineRequest engineRequest);

  public abstract boolean isPrimaryAvailable();

  public abstract EngineId getEngineId();

  public EngineResponse call(EngineRequest engineRequest) {
    for (KougarConnectionFilter fil : filters) {
      // Filters run in the order they were added, and each sees the request left by the one
      // before; returning null keeps the current request.
      EngineRequest mrequest = fil.request(engineRequest);
      if (mrequest != null) {
        engineRequest = mrequest;
      }
    }
    EngineResponse response = internalCall(engineRequest);
    for (KougarConnectionFilter fil : filters) {
      // Response filters receive the possibly rewritten request, not the caller's original.
      EngineResponse mresponse = fil.response(engineRequest, response);
      if (mresponse != null) {
        response = mresponse;
      }
    }
    return response;
  }

  public static void addFilter(KougarConnectionFilter f) {
    // A filter equal to one already registered is not added again.
    if (!filters.contains(f)) {
      filters.add(f);
    }
  }

  public static void removeFilter(KougarConnectionFilter f) {
    filters.remove(f);
  }
}
