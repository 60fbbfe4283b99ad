/*
 * Stand-in for the engine client's load balancer (the real client is not available): chooses the
 * address that a call goes to.
 */
package com.appian.komodo.client;

import java.net.InetSocketAddress;
import java.util.List;

public interface LoadBalancer {

  InetSocketAddress pick(List<InetSocketAddress> addresses);
}
