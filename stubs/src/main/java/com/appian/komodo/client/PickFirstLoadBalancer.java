/*
 * Stand-in for the engine client's pick-first load balancer (the real client is not available):
 * every call goes to the first address.
 */
package com.appian.komodo.client;

import java.net.InetSocketAddress;
import java.util.List;

public class PickFirstLoadBalancer implements LoadBalancer {

  @Override
  public InetSocketAddress pick(List<InetSocketAddress> addresses) {
    return addresses.get(0);
  }
}
