/*
 * Exception whose message is built from the engine's shard id, the HostAndPort's string form and
 * the transaction id bound.
 */
package com.torneno.kougar.driver.exceptions;

import com.google.common.net.HostAndPort;

public class ReadRequestRejectedException extends KougarException {

  private static String MSG_FORMAT = "Engine %s at %s has a transaction id less than %d.";

  public ReadRequestRejectedException(
    final String shardId, 
    final HostAndPort hostAndPort, 
    final long txId
    ) {
    super(String.format(MSG_FORMAT, shardId, hostAndPort, txId));
  }
}
