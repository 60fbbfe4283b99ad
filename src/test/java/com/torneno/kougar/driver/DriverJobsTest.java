/*
 * Runs the engine driver's jobs against a StandInEngine started once for the class. The jobs are
 * calls through the engine client and through the legacy pools, topology and configuration
 * loading, filters, engine initialisation, the security token, timing records and the concurrent
 * pools. startEngine writes one topology holding process-execution81 to 89 on free loopback ports,
 * plus a second server for 86. The legacy tests share the KougarConfiguration and
 * LegacyConnectionManager built from that topology, and each uses a shard of its own so no test
 * sees another's pools or initialisation. Filters and call tracking switched on by a test are
 * switched off in a finally block, so later tests run without them.
 */
package com.torneno.kougar.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appian.komodo.api.EngineRequest;
import com.appian.komodo.api.EngineResponse;
import com.appian.komodo.api.SimpleEngineCredentials;
import com.appian.komodo.api.exceptions.SignalException;
import com.appian.komodo.client.config.ClientConfiguration;
import com.appian.komodo.config.EngineId;
import com.appian.komodo.config.EngineName;
import com.torneno.kougar.driver.exceptions.KougarException;
import com.torneno.kougar.driver.exceptions.SafeRetryException;
import com.torneno.kougar.driver.exceptions.Signal;
import com.torneno.kougar.driver.ipc.DataConsistencyKomodoFilter;
import com.torneno.kougar.driver.ipc.IpcConnection;
import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;
import com.torneno.kougar.driver.ipc.KomodoFilter;
import com.torneno.kougar.driver.pooling.ConnectionPool;
import com.torneno.kougar.driver.pooling.PoolManager;
import com.torneno.kougar.driver.pooling.PoolManagerList;
import com.torneno.kougar.driver.pooling.PoolableConnection;
import com.torneno.kougar.driver.pooling.concurrent.ConcurrentPools;
import com.torneno.util.KougarTimingService;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.engine.StandInEngine;

/**
 * The driver's jobs D1-D7 and D9 against the stand-in engine. The legacy pools and the engine
 * initialisation are kept per engine name for the whole JVM, so each legacy test has an engine
 * name of its own (process-execution81 to 89; DriverPoolsJobsTest has 90).
 */
class DriverJobsTest {

  /**
   * Shared by all tests and set once in startEngine; closed in stopEngine after the last test.
   */
  private static StandInEngine engine;
  private static KougarConfiguration configuration;
  private static LegacyConnectionManager legacy;

  @BeforeAll
  static void startEngine() throws IOException {
    // Each shard gets a fresh free port, so the engine elements never collide with each other or
    // with ports in use.
    StringBuilder engines = new StringBuilder();
    for (int shard = 81; shard <= 89; shard++) {
      engines.append(engine("process-execution" + shard, freePort()));
    }
    engines.append(engine("process-execution86", freePort())); // a second server of 86: both claim to be primary
    // The whole topology goes into a temporary file that both the StandInEngine and the driver's
    // configuration read.
    Path topology = topologyFile(engines.toString());
    engine = new StandInEngine(topology);
    configuration = new KougarConfiguration(Topology.createTopology(topology));
    // Built once, so the legacy pools of shards 81 to 89 are created lazily on the first
    // getConnection for each shard.
    legacy = new LegacyConnectionManager(configuration);
  }

  @AfterAll
  static void stopEngine() {
    engine.close();
  }

  @Test
  void d1CallsAnEngineThroughTheEngineClient() throws IOException {
    // Two free ports for two forums servers, so the order in which calls reach them can be checked
    // by port.
    int first = freePort();
    int second = freePort();
    Path topology = topologyFile(engine("content", freePort()) + engine("forums", first) + engine("forums", second));
    List<Integer> ports = new ArrayList<>();
    try (StandInEngine engines = new StandInEngine(topology)) {
      // The listener records the port of every call's address, which shows which forums server
      // took each call.
      EngineConnectionManager manager = new EngineConnectionManager(ClientConfiguration.builder(topology).build(),
        List.of((address, request, response, error) -> ports.add(address.getPort())));
      manager.start();
      KougarConnection content = manager.getConnection(Topology.CONTENT);
      // echo returns its parameters as an array, here with a String and an Integer.
      assertArrayEquals(new Object[] { "a", 2 }, (Object[]) content.call(request("echo", false, "a", 2)).getValue());
      // A signal call makes the engine answer with a signal whose text becomes the
      // SignalException's message.
      assertEquals("NOT_FOUND@id=7", assertThrows(SignalException.class, () -> content.call(request("signal", false, "NOT_FOUND@id=7"))).getMessage());
      // The content calls above were recorded too; clearing leaves only the forums calls.
      ports.clear();
      for (int i = 0; i < 4; i++) {
        assertEquals(i, manager.getConnection(Topology.FORUMS).call(request("save", true, i)).getValue());
      }
      // Four writes alternate between the two forums servers: first, second, first, second.
      assertEquals(List.of(first, second, first, second), ports);
      assertTrue(content.isPrimaryAvailable());
      // Closing the engines early makes the primary unavailable while the manager still holds the
      // connection.
      engines.close();
      assertFalse(content.isPrimaryAvailable());
    }
  }

  @Test
  void d1OneAddressWaitsThreeHeartbeats() throws IOException {
    // The socket accepts connections into its backlog of 50 but never answers, so a call to it can
    // only time out.
    try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      Path topology = topologyFile(engine("portal", silent.getLocalPort()));
      // Heartbeat timeout of 1 s; with the single address, the wait below must last at least three
      // of them.
      EngineConnectionManager manager = new EngineConnectionManager(ClientConfiguration.builder(topology).setHeartbeatTimeoutSeconds(1).build());
      manager.start();
      long start = System.nanoTime();
      KougarException e = assertThrows(KougarException.class, () -> manager.getConnection(Topology.PORTAL).call(request("echo", false)));
      assertInstanceOf(SocketTimeoutException.class, e.getCause());
      // 2.9 s rather than 3 s leaves a margin for timer granularity.
      assertTrue(System.nanoTime() - start >= 2_900_000_000L, "3 x the heartbeat timeout of 1 s");
    }
  }

  @Test
  void d2CallsAnEngineOverTheLegacyPools() {
    KougarConnection connection = legacy.getConnection(shard(81));
    assertArrayEquals(new Object[] { "a", 2, 1.5 }, (Object[]) connection.call(request("echo", false, "a", 2, 1.5)).getValue());
    assertEquals("one", connection.call(request("save", true, "one")).getValue());
    assertEquals("NOT_FOUND@id=7", assertThrows(Signal.class, () -> connection.call(request("signal", false, "NOT_FOUND@id=7"))).getMessage());
    // The topology holds no channels engine, so the legacy manager refuses it with a
    // KougarException.
    assertThrows(KougarException.class, () -> legacy.getConnection(Topology.CHANNELS));
  }

  @Test
  void d3LoadsTheTopologyAndTheEngineConfiguration(@TempDir Path dir) throws Exception {
    // Loaded from the classpath by name; the next line loads the same resource by file path and
    // expects an equal Topology.
    Topology topology = Topology.createTopology("/driver-topology.xml");
    assertEquals(topology, Topology.createTopology(Path.of(getClass().getResource("/driver-topology.xml").toURI())));
    Map<String, Integer> ports = new HashMap<>();
    // Records the first server's port of each connection under its topology name.
    for (KougarConnectionConfiguration kcc : new KougarConfiguration(topology).getConnections()) {
      ports.put(kcc.getId().toTopologyName(), kcc.getServers().get(0).getPort());
    }
    assertEquals(Map.of("content", 5400, "process-execution0", 5002, "process-execution1", 5004), ports);
    assertEquals(Set.of(shard(0), shard(1)), topology.getEngineIdsByEngineName(EngineName.PROCESS_EXECUTION));
    // A name with no engine in the file gives an empty set, not an error.
    assertEquals(Set.of(), topology.getEngineIdsByEngineName(EngineName.FORUMS));
    // Two engines on the same port 5400 make the topology invalid.
    Path duplicate = Files.writeString(dir.resolve("t.xml"), "<topology><server>" + engine("content", 5400) + engine("portal", 5400) + "</server></topology>");
    assertThrows(IllegalArgumentException.class, () -> Topology.createTopology(duplicate));
    // The first server has no engines; the second holds two numbered process-execution engines.
    Path twoServers = Files.writeString(dir.resolve("two.xml"), "<topology><server host=\"127.0.0.1\"/><server host=\"127.0.0.1\">"
      + engine("process-execution0", 5002) + engine("process-execution1", 5004) + "</server></topology>");
    Topology shards = Topology.createTopology(twoServers);
    assertEquals(1, shards.findConfiguration("process-execution0").size()); // the server without engines is passed over
    assertEquals(2, shards.findConfiguration("process-execution*").size()); // every numbered engine of the name
  }

  @Test
  void d4AReadAfterAWriteAsksForTheWrittenTransaction() {
    // The write's response and the read's request are appended last, so the final two entries are
    // compared.
    List<Object> transactionIds = new ArrayList<>(); // of each write's response and each read's request
    KomodoFilter consistency = new DataConsistencyKomodoFilter();
    KomodoFilter seen = new KomodoFilter() {
      public Object[] request(IpcConnection connection, Object[] message) {
        // Index 1 holds the update flag: reads log the transaction id they send at index 11,
        // writes log the id answered at index 2.
        if (!EngineRequest.TRUE.equals(message[1])) {
          transactionIds.add(message[11]);
        }
        // Returning null leaves the message as it is; the engineError filter below shows that a
        // returned array replaces it.
        return null;
      }

      public Object[] response(IpcConnection connection, Object[] message, Object[] response) {
        if (EngineRequest.TRUE.equals(message[1])) {
          transactionIds.add(response[2]);
        }
        return null;
      }
    };
    KougarConnectionFilter marked = new KougarConnectionFilter() {
      public EngineRequest request(EngineRequest request) {
        return null;
      }

      public EngineResponse response(EngineRequest request, EngineResponse response) {
        // Replaces the response's value with a marked copy, so the read below shows the filter
        // ran, as "filtered y".
        return EngineResponse.from(new Object[] { "filtered " + response.getValue(), 0, null, 0, response.getDuration() });
      }
    };
    IpcConnection.addKomodoFilter(consistency);
    IpcConnection.addKomodoFilter(seen);
    KougarConnection.addFilter(marked);
    try {
      KougarConnection connection = legacy.getConnection(shard(82));
      connection.call(request("save", true, "x"));
      assertEquals("filtered y", connection.call(request("load", false, "y")).getValue());
      int n = transactionIds.size();
      // The read asks for exactly the transaction the write produced, which is what
      // DataConsistencyKomodoFilter adds.
      assertArrayEquals((int[]) transactionIds.get(n - 2), (int[]) transactionIds.get(n - 1));
    } finally {
      IpcConnection.removeKomodoFilter(consistency);
      IpcConnection.removeKomodoFilter(seen);
      KougarConnection.removeFilter(marked);
    }
  }

  @Test
  void d5TheFirstWriteInitialisesTheEngineOnce() {
    KougarConnection connection = legacy.getConnection(shard(83));
    connection.call(request("save", true, 1));
    connection.call(request("save", true, 2));
    // Initialisation happens before the first save only; the second save reaches the engine
    // without it.
    assertEquals(List.of(".a.gw write", "initializeEngine", ".a.gw startEngineTimer", "save", "save"),
      engine.received().stream().filter(s -> s.startsWith("process-execution83 ")).map(s -> s.substring(20)).collect(Collectors.toList()));
  }

  @Test
  void d5AFailedInitialisationIsDoneAgainByTheNextConnection() {
    // The first server configuration of shard 89, used to open raw IpcConnections outside the
    // pools.
    IpcConnectionConfiguration server = configuration.getConnections().stream().filter(c -> c.getId().equals(shard(89))).findFirst().get().getServers().get(0);
    KomodoFilter engineError = new KomodoFilter() {
      public Object[] request(IpcConnection connection, Object[] message) {
        if (!"initializeEngine".equals(message[3])) {
          return null;
        }
        // Clones the initializeEngine message and turns it into a signal call, so the engine
        // answers the initialisation with NOT_READY.
        Object[] signal = message.clone();
        signal[3] = "signal";
        signal[4] = new Object[] { "NOT_READY@id=89" };
        return signal;
      }

      public Object[] response(IpcConnection connection, Object[] message, Object[] response) {
        return null;
      }
    };
    IpcConnection.addKomodoFilter(engineError);
    IpcConnection first = new IpcConnection(server);
    try {
      // The first write on this connection triggers the engine initialisation that the filter
      // turns into a signal.
      first.setUpdateFlag(true); // the engine answers the initialisation with a signal
    } finally {
      // The filter is removed before the second connection opens, so that connection's
      // initialisation reaches the engine unchanged.
      IpcConnection.removeKomodoFilter(engineError);
      first.close();
    }
    IpcConnection second = new IpcConnection(server);
    second.setUpdateFlag(true);
    second.close();
    // The failed attempt leaves only "signal"; the second connection initialises again and starts
    // the engine timer.
    assertEquals(List.of("signal", "initializeEngine", ".a.gw startEngineTimer"),
      engine.received().stream().filter(s -> s.startsWith("process-execution89 ")).map(s -> s.substring(20)).collect(Collectors.toList()));
  }

  @Test
  void d6LoadsTheSecurityToken(@TempDir Path home) throws IOException {
    // Kept so the finally block restores the home directory for later tests.
    File aeHome = AeHome.getAeHome();
    // Each of the 256 bytes holds its own index, from 0 to 255.
    byte[] file = new byte[256];
    for (int i = 0; i < file.length; i++) {
      file[i] = (byte) i;
    }
    Path sec = Files.createDirectories(home.resolve("conf")).resolve("appian.sec");
    AeHome.setAeHome(home.toFile());
    try {
      Files.write(sec, file);
      assertArrayEquals(new byte[] { 8, 13, 21, 34, 55, 89, (byte) 144, (byte) 233 }, SecurityTokenLoader.initSecurityToken().getBytes());
      // One byte short of 256 yields eight zero bytes instead of an exception.
      Files.write(sec, Arrays.copyOf(file, 255));
      assertArrayEquals(new byte[8], SecurityTokenLoader.initSecurityToken().getBytes());
    } finally {
      AeHome.setAeHome(aeHome);
    }
  }

  @Test
  void d7TimingLinesAndCallRecords() {
    // A name containing a space is quoted, null fields print as "-", and 1,500,000 ns prints as
    // 1.5.
    assertEquals("\"my engine\" getX - 5400 Call - 1.5 0.0", KougarTimingUtils.timing("my engine", "getX", null, "5400", "Call", null, 1_500_000L));
    assertEquals("- getX - - Call bob 2.0 0.0", KougarTimingUtils.timing((IpcConnectionConfiguration) null, "getX", "Call", "bob", 2_000_000L));
    // listenForMessages goes to the polling-calls timing log.
    assertEquals("com.appian.kougar-timing.polling-calls", KougarTimingUtils.getTimingLog("listenForMessages").getName());
    KougarTimingService timing = KougarTimingService.getInstance();
    // Tracking records each data call in thread-local data; the earlier clear drops records left
    // by other calls on this thread.
    KougarTimingService.setDataCallTrackingEnabled(true);
    try {
      timing.clearThreadLocalData();
      legacy.getConnection(shard(84)).call(request("load", false, "p"));
      KougarTimingService.KDataCall call = timing.getThreadLocalData().get(0);
      // The record holds the engine id, function and user taken from the request built by
      // request().
      assertEquals(List.of("process-execution84", "load", "alice"), List.of(call.getService(), call.getMethod(), call.getUsername()));
      assertArrayEquals(new Object[] { "p" }, call.getParameters());
      assertEquals(1, timing.getThreadLocalData().size());
    } finally {
      KougarTimingService.setDataCallTrackingEnabled(false);
      timing.clearThreadLocalData();
    }
  }

  @Test
  void d9PooledConnections() {
    KougarConnectionConfiguration kcc = configuration.getConnections().stream().filter(c -> c.getId().equals(shard(85))).findFirst().get();
    PoolManager pools = (PoolManager) PoolManagerList.getPoolManager(kcc);
    // Shard 85 is answered by the StandInEngine, so its pools are ready before any connection is
    // taken.
    assertTrue(pools.poolsReady());
    PoolableConnection connection = pools.getWriteConnection(1000);
    pools.returnConnection(connection);

    pools.badConnection(connection); // deactivates the engine's only server
    assertFalse(pools.poolsReady());
    // With no active server, a 100 ms wait for a write connection ends in SafeRetryException.
    assertThrows(SafeRetryException.class, () -> pools.getWriteConnection(100));
    assertTrue(pools.activateServer(connection.getConnectionConfiguration()));
    assertTrue(pools.poolsReady());

    List<PoolableConnection> all = new ArrayList<>();
    // Takes maxActive connections, the pool's whole capacity, so the next request below cannot be
    // served.
    for (int i = 0; i < kcc.getPooling().maxActive; i++) {
      all.add(pools.getWriteConnection(1000));
    }
    assertThrows(SafeRetryException.class, () -> pools.getWriteConnection(200)); // the pool is exhausted
    // Returning all of them restores the capacity, and a read connection is then taken and
    // returned.
    all.forEach(pools::returnConnection);
    pools.returnConnection(pools.getReadConnection(1000));
  }

  @Test
  void d9OfTwoPrimariesOneStaysDeactivated() {
    // Shard 86 has two servers in the topology, so its pools hold two ConnectionPools.
    ConcurrentPools pools = (ConcurrentPools) poolManager(86).getPools();
    assertEquals(2, pools.getNumberPools());
    pools.lookForNewPrimary();
    List<ConnectionPool> active = new ArrayList<>();
    pools.getActivePools().forEachRemaining(active::add);
    // After lookForNewPrimary, only the chosen primary's pool remains active.
    assertEquals(List.of(pools.getPrimary()), active);
  }

  @Test
  void d9ReactivatingAPoolWakesEveryWaiter() throws Exception {
    ConcurrentPools pools = (ConcurrentPools) poolManager(87).getPools();
    String key = pools.getConnectionPools().keySet().iterator().next();
    // With the pool deactivated and no permits, both waiters below must block until it is
    // reactivated.
    pools.deactivatePool(key, false); // no permits left
    List<Object> got = new ArrayList<>();
    List<Thread> waiters = new ArrayList<>();
    for (int i = 0; i < 2; i++) {
      waiters.add(new Thread(() -> {
        Object result;
        try {
          result = pools.getReadConnection(5000);
        } catch (RuntimeException e) {
          // An exception is stored instead of a connection, so a failed waiter shows up as a wrong
          // type in the check below.
          result = e;
        }
        // Both threads append to the same list, so they lock on it.
        synchronized (got) {
          got.add(result);
        }
      }));
    }
    waiters.forEach(Thread::start);
    // Waits until both threads are parked in their timed wait, so the reactivation below reaches
    // waiters that are already waiting.
    awaitState(waiters, Thread.State.TIMED_WAITING);
    pools.reactivatePool(key); // its permits go to both waiters
    for (Thread waiter : waiters) {
      // Bounded joins; a waiter still blocked leaves fewer than two results and the size check
      // fails.
      waiter.join(10_000);
    }
    assertEquals(2, got.size());
    for (Object connection : got) {
      // Each result must be a PoolableConnection, and each is returned to the pool.
      pools.returnConnection(assertInstanceOf(PoolableConnection.class, connection));
    }
  }

  @Test
  void d9ReconfiguringWhileAPoolIsDeactivatedDoesNotDeadlock() {
    PoolManager manager = poolManager(88);
    ConcurrentPools pools = (ConcurrentPools) manager.getPools();
    String key = pools.getConnectionPools().keySet().iterator().next();
    // Hands the pools their current primary and pools again, which needs the pools' lock.
    Thread reconfigure = new Thread(() -> pools.setConnectionPools(manager, pools.getPrimary(), pools.getConnectionPools()));
    assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
      // Holding the lock makes the reconfigure thread block on it before deactivatePool runs.
      synchronized (pools.getLockObject()) {
        reconfigure.start();
        // BLOCKED means the thread is stuck at the lock, so deactivation happens while a
        // reconfiguration is pending.
        awaitState(List.of(reconfigure), Thread.State.BLOCKED);
        pools.deactivatePool(key, false);
      }
      // After the lock is released the reconfiguration must finish; a deadlock fails at the 5 s
      // timeout.
      reconfigure.join();
    });
  }

  private static PoolManager poolManager(int shard) {
    return (PoolManager) PoolManagerList.getPoolManager(configuration.getConnections().stream().filter(c -> c.getId().equals(shard(shard))).findFirst().get());
  }

  private static void awaitState(List<Thread> threads, Thread.State state) throws InterruptedException {
    // Polls every millisecond with no limit of its own; a thread that never reaches the state
    // keeps the test waiting.
    while (!threads.stream().allMatch(t -> t.getState() == state)) {
      Thread.sleep(1);
    }
  }

  private static EngineRequest request(String function, boolean write, Object... params) {
    // Every request runs as the same user on interface GENERAL; write sets the update flag that
    // selects a write.
    return EngineRequest.builder().setCredentials(new SimpleEngineCredentials("alice")).setFunctionName(function).setParams(params)
      .setUpdateFlag(write).setInterfaceName("GENERAL").clientRequest();
  }

  private static EngineId shard(int shard) {
    // The numbered process-execution engine id, so shard(81) is process-execution81.
    return EngineId.fromParts(EngineName.PROCESS_EXECUTION, Optional.of(shard));
  }

  private static String engine(String name, int port) {
    return "<engine name=\"" + name + "\" gw-port=\"" + port + "\"/>";
  }

  private static Path topologyFile(String engines) throws IOException {
    Path file = Files.createTempFile("driver-topology", ".xml");
    file.toFile().deleteOnExit();
    return Files.writeString(file, "<topology><server host=\"127.0.0.1\">" + engines + "</server></topology>");
  }

  private static int freePort() throws IOException {
    // Port 0 lets the system pick a free port; the socket is closed before the port number is
    // returned.
    try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }
}
