/*
 * Stand-in for the engine client's round-robin load balancer (the real client is not available):
 * the calls go to the addresses in turn.
 */
package com.appian.komodo.client;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RoundRobinLoadBalancer implements LoadBalancer {

  private final AtomicInteger next = new AtomicInteger();

  @Override
  public InetSocketAddress pick(List<InetSocketAddress> addresses) {
    return addresses.get(Math.floorMod(next.getAndIncrement(), addresses.size()));
  }
}
