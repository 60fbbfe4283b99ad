/*
 * Pair of hooks that KougarConnection.call runs around every engine call, once for each registered
 * filter in order. Returning null from either method leaves the current request or response as it
 * is; any other value replaces it for later filters and for the caller.
 */
package com.torneno.kougar.driver;

import com.appian.komodo.api.EngineRequest;
import com.appian.komodo.api.EngineResponse;

public interface KougarConnectionFilter {

  /**
   * Invoked before each request is made to the {@link KougarConnection}.
   *
   * @param request The request.
   *
   * @return The new engine request.
   */
  EngineRequest request(EngineRequest request);

  /**
   * Invoked for each response recieved by the {@link KougarConnection}.
   *
   * @param request The original request.
   * @param response The response.
   *
   * @return The new response to return for the request.
   */
  EngineResponse response(EngineRequest request, EngineResponse response);
}
