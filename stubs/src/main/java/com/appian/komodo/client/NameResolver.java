/*
 * Stand-in for the engine client's name resolver (the real client is not available): the
 * addresses where one engine can be reached.
 */
package com.appian.komodo.client;

import java.net.InetSocketAddress;
import java.util.List;

public interface NameResolver {

  List<InetSocketAddress> resolve();
}
