/*
 * Checks that a WaitQueue WaitNode signalled before it waits returns from doTimedWait at once. The
 * port is bound and released so nothing listens on it, and the topology puts process-execution90
 * there. Its PoolManager's single pool stays inactive, leaving no permit and no primary, so a fast
 * return can only come from the earlier signal.
 */
package com.torneno.kougar.driver.pooling.concurrent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.kougar.driver.KougarConfiguration;
import com.torneno.kougar.driver.KougarConnectionConfiguration;
import com.torneno.kougar.driver.Topology;
import com.torneno.kougar.driver.pooling.PoolManager;
import com.torneno.kougar.driver.pooling.PoolManagerList;
import com.torneno.kougar.driver.pooling.concurrent.util.WaitQueue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** D9: the wait for a pooled connection (Semaphore, WaitQueue), here with the pools of an engine that does not answer. */
class DriverPoolsJobsTest {

  @Test
  void d9AWaiterSignalledBeforeItWaitsReturnsAtOnce() throws IOException, InterruptedException {
    int port;
    try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    Path topology = Files.createTempFile("driver-topology", ".xml");
    topology.toFile().deleteOnExit();
    Files.writeString(topology, "<topology><server host=\"127.0.0.1\"><engine name=\"process-execution90\" gw-port=\"" + port + "\"/></server></topology>");
    KougarConnectionConfiguration kcc = new KougarConfiguration(Topology.createTopology(topology)).getConnections().get(0);
    PoolManager manager = (PoolManager) PoolManagerList.getPoolManager(kcc);
    ConcurrentPools pools = (ConcurrentPools) manager.getPools(); // its one pool is inactive, so no permit and no primary
    Semaphore.FairSync sync = new Semaphore.FairSync(manager, pools);
    WaitQueue.WaitNode node = new WaitQueue.WaitNode(false);
    // The signal is delivered with the pool before any wait begins and is accepted.
    assertTrue(node.signal(pools.getConnectionPools().values().iterator().next()));
    long start = System.nanoTime();
    // Allows up to 5 s; the deadline is start plus the same 5,000,000,000 ns.
    assertTrue(node.doTimedWait(sync, 5_000_000_000L, start + 5_000_000_000L, false));
    // Under 2 s shows the wait did not run into its 5 s timeout.
    assertTrue(System.nanoTime() - start < 2_000_000_000L, "no wait for a notify that came before");
  }
}
