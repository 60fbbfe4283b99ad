package com.torneno.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appian.komodo.api.EngineCredentials;
import com.appian.komodo.api.SimpleEngineCredentials;
import com.appian.komodo.client.config.ClientConfiguration;
import com.appian.komodo.config.EngineId;
import com.appian.komodo.config.EngineName;
import com.torneno.kougar.driver.EngineConnectionManager;
import com.torneno.kougar.driver.KougarConfiguration;
import com.torneno.kougar.driver.LegacyConnectionManager;
import com.torneno.kougar.mapper.exceptions.UndeclaredException;
import com.torneno.kougar.services.EngineRequestTelemetry;
import com.torneno.kougar.services.HybridServiceJavaComponent;
import com.torneno.kougar.services.KougarServiceFactory;
import com.torneno.kougar.services.KougarServiceInvocationHandler;
import com.torneno.kougar.services.ServiceConnection;
import com.torneno.naming.ServiceConnections;
import com.torneno.services.exceptions.ServiceException;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.services.spring.ServiceContextProviderStaticImpl;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.aopalliance.intercept.MethodInterceptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.engine.StandInEngine;

class ServicesJobsTest {

  /** An engine service: each method is an engine function; names and signal are reads. */
  public interface Channels extends ContextSensitiveService {
    /**
     * The $UPDATES constants mark these functions as reads; signal has to be one for the REDO case
     * in engineSignalsBecomeTheCallersExceptions, which expects the read to be repeated as a
     * write.
     */
    boolean names$UPDATES = false;
    boolean signal$UPDATES = false;

    /**
     * engineCallConvertsParametersAndResult expects the List argument to come back as an array
     * with the same elements, e.g. ["a", "b"] gives {"a", "b"}.
     */
    String[] names(List<String> names);

    Date save(Date date);

    /**
     * Declaring NotFound lets a matching engine signal reach the caller as this checked type;
     * signals with no declared type arrive wrapped in UndeclaredException instead.
     */
    void signal(String signal) throws NotFound;

    /**
     * No engine function answers this; the hybrid Java component HybridChannels supplies greet.
     */
    String greet(String who);
  }

  /**
   * Checked exception that the APNOTFOUND signal is expected to become, carrying the engine's text
   * as its message.
   */
  public static class NotFound extends Exception {
    public NotFound(String message) {
      super(message);
    }
  }

  /**
   * Java half of a hybrid service; engine stays null until setKougarService is called, so greet
   * throws NullPointerException if it is called first.
   */
  public static class HybridChannels implements HybridServiceJavaComponent<Channels> {
    private Channels engine;

    @Override
    public void setKougarService(Channels kougarService) {
      engine = kougarService;
    }

    public String greet(String who) {
      // Makes one engine call per greeting: greet("bob") sends names(["bob"]), and the first
      // element of the answer gives "Hello, bob".
      return "Hello, " + engine.names(Arrays.asList(who))[0];
    }
  }

  /** A hybrid part whose Java method is not public. */
  public static class QuietChannels implements HybridServiceJavaComponent<Channels> {
    /**
     * Ignores the engine proxy, because its greet needs no engine call.
     */
    @Override
    public void setKougarService(Channels kougarService) {
    }

    /**
     * Uses only its argument, so "bob" gives "Hi, bob".
     */
    String greet(String who) {
      return "Hi, " + who;
    }
  }

  /**
   * Receives every telemetry record passed to the callback registered in startClient. Tests read
   * its last element as the latest engine call, so they rely on no other engine call running in
   * between.
   */
  private static final List<EngineRequestTelemetry> TELEMETRY = new CopyOnWriteArrayList<>();
  private static StandInEngine engine;
  /**
   * Built from the same topology file as engine, so client and engine agree on the gateway port.
   */
  private static ClientConfiguration client;

  /**
   * Order matters: the topology file has to exist before the engine and the client read it, and
   * the monitoring callback is installed before the client is registered, so the first engine call
   * is already reported.
   */
  @BeforeAll
  static void startClient(@TempDir Path dir) throws Exception {
    Path topology = topology(dir.resolve("topology.xml"), "channels");
    engine = new StandInEngine(topology);
    KougarServiceFactory.MONITORING_CALLBACK.initialize(TELEMETRY::add);
    client = ClientConfiguration.builder(topology).build();
    // Later tests reach this client only through ServiceConnections.getInstance(), not through the
    // returned value.
    initializeNewClient("/services/engine-services.xml");
  }

  /**
   * Registers a new client for the given registry resource, passing a four-argument callback that
   * does nothing, and returns the resulting connections.
   */
  private static ServiceConnections initializeNewClient(String services) throws Exception {
    return ServiceConnections.initializeNewClient(client, services, (address, request, response, error) -> { });
  }

  @AfterAll
  static void stopEngine() {
    // Only the shared engine is closed here; waitForReturnsOnceTheEngineIsUp closes the one it
    // starts.
    engine.close();
  }

  /**
   * Writes a topology with one engine on 127.0.0.1. Binding a ServerSocket to port 0 lets the OS
   * pick a free port, e.g. 50123, giving gw-port="50123". The socket is closed when the try block
   * ends, so the engine can bind that port afterwards.
   */
  private static Path topology(Path file, String engineName) throws Exception {
    try (ServerSocket free = new ServerSocket(0)) {
      Files.writeString(file, "<topology><server host=\"127.0.0.1\"><engine name=\"" + engineName + "\" gw-port=\""
          + free.getLocalPort() + "\"/></server></topology>");
    }
    return file;
  }

  public interface Echo extends Service {
    /**
     * IOException is declared so the proxy can pass the service's own checked exception to the
     * caller without wrapping it.
     */
    String echo(String text) throws java.io.IOException;
  }

  /**
   * javaServiceComesBehindTheAuthorizationInterceptor expects echo("world") to give "hello
   * world!", so the registry's echo entry has to supply prefix "hello " and, through setSuffix,
   * suffix "!".
   */
  public static class EchoImpl implements Echo {
    private final String prefix;
    private String suffix;

    public EchoImpl(String prefix) {
      this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
      this.suffix = suffix;
    }

    @Override
    public String echo(String text) throws java.io.IOException {
      // A null text fails with the declared IOException, which the test expects to reach the
      // caller unchanged.
      if (text == null) {
        throw new java.io.IOException("nothing to echo");
      }
      // suffix stays null unless setSuffix is called, and Java string concatenation then appends
      // "null": new EchoImpl("x").echo("t") gives "xtnull".
      return prefix + text + suffix;
    }
  }

  /** A caller's context: who calls, and an interceptor that records each call it lets through. */
  static class Context implements KougarServiceContext, AuthorizationInterceptorProvider {
    /**
     * Each entry is "constantName:methodName", added in call order; tests compare the whole list.
     */
    final List<String> authorized = new ArrayList<>();
    /**
     * addService with a name that is already present replaces the earlier service.
     */
    private final Map<String, Object> services = new HashMap<>();

    @Override
    public ASLIdentity getIdentity() {
      // Always "alice", which engineCallConvertsParametersAndResult expects as the identity on
      // engine requests.
      return new SimpleASLIdentity("alice");
    }

    @Override
    public Locale getLocale() {
      return Locale.US;
    }

    @Override
    public TimeZone getTimeZone() {
      return TimeZone.getTimeZone("UTC");
    }

    @Override
    public Object getService(String name) {
      return services.get(name);
    }

    @Override
    public void addService(String name, Object service) {
      services.put(name, service);
    }

    @Override
    public EngineCredentials getEngineCredentials(ServiceConnection engineConnection) {
      // Ignores which connection is asked for: every engine gets credentials for the same
      // identity.
      return new SimpleEngineCredentials(getIdentity().getIdentity());
    }

    @Override
    public MethodInterceptor getAuthorizationInterceptor(String authConstantName, Class<?> authEntityClass) {
      // The call is recorded before proceed(), so it is listed even when the service then throws.
      return invocation -> {
        authorized.add(authConstantName + ":" + invocation.getMethod().getName());
        return invocation.proceed();
      };
    }
  }

  @Test
  void registryReadsIncludesAndExpandsShardEntries() throws Exception {
    // Unlike the other tests, this one builds its own connection manager from the classpath
    // topology, not the started client.
    LegacyConnectionManager cm = new LegacyConnectionManager(new KougarConfiguration("/services/topology.xml"));
    ServiceManager sm = ServiceManagerConfigurator.create("/services/registry.xml", true, cm);

    List<String> names = Arrays.asList(sm.getServiceNames());
    // Exactly three names: echo plus one shard entry expanded into process-execution0 and
    // process-execution1.
    assertEquals(3, names.size(), names.toString());
    assertTrue(names.containsAll(Arrays.asList("echo", "process-execution0", "process-execution1")), names.toString());
    // Each expanded entry is expected to carry its own expanded name as its first parameter.
    assertEquals("process-execution1",
        sm.getServiceInfo("process-execution1").getConfig().getParameters().get(0).getValue());
  }

  @Test
  void serviceWithoutNameIsRefusedBySchema() {
    // The registry schema rejects a service with no name while parsing, through JAXB's
    // DataBindingException.
    assertThrows(javax.xml.bind.DataBindingException.class, () -> ServiceManagerConfigurator.create("/services/nameless.xml", true));
  }

  @Test
  void requiredIncludeThatIsMissingIsRefused() {
    assertThrows(IllegalArgumentException.class, () -> ServiceManagerConfigurator.create("/services/missing-include.xml", true));
  }

  @Test
  void javaServiceComesBehindTheAuthorizationInterceptor() throws Exception {
    ServiceManager sm = ServiceManagerConfigurator.create("/services/registry.xml", true);
    Context ctx = new Context();

    // Acquiring with a context wraps the service in that context's authorization interceptor.
    Echo echo = (Echo) sm.acquire("echo", ctx);

    assertEquals("hello world!", echo.echo("world"));
    // One call gives one entry, under the constant "java-service".
    assertEquals(Arrays.asList("java-service:echo"), ctx.authorized);
    // the service's own checked exception passes through the proxy
    assertThrows(java.io.IOException.class, () -> echo.echo(null));
    // without a context there is no interceptor to go through
    assertEquals("hello world!", ((Echo) sm.acquire("echo", null)).echo("world"));
  }

  @Test
  void serviceExceptionNamesTheRequestOnce() throws Exception {
    ServiceException e = new ServiceException("failed");
    // With method echo and arguments ["x"], the message becomes "failed while processing <echo[x]>
    // in <interface com.torneno.services.ServicesJobsTest$Echo>: ", because Class.toString
    // prefixes "interface ".
    e.setRequest(Echo.class.getMethod("echo", String.class), new Object[] { "x" });

    assertEquals("failed while processing <echo[x]> in <" + Echo.class + ">: ", e.getMessage());
  }

  @Test
  void initializeNewClientStartsTheEnginesAndTheRegistry() throws Exception {
    ServiceConnections connections = ServiceConnections.getInstance();

    assertTrue(connections.getConnectionManager().getConnection(EngineId.fromEngineName(EngineName.CHANNELS)).isPrimaryAvailable());
    assertEquals(Arrays.asList("channels"), Arrays.asList(connections.getServiceManager().getServiceNames()));
    // a registry resource that is not on the class path gives a client with no services
    try {
      // A missing registry resource yields an empty registry instead of an exception.
      assertEquals(0, initializeNewClient("/services/no-such-services.xml").getServiceManager().getServiceNames().length);
    } finally {
      // Restores the registry from startClient, so later tests still find the channels service.
      initializeNewClient("/services/engine-services.xml");
    }
  }

  @Test
  void engineCallConvertsParametersAndResult() {
    Context ctx = new Context();
    Channels channels = (Channels) ServiceConnections.getInstance().getService(ctx, "channels");

    assertArrayEquals(new String[] { "a", "b" }, channels.names(Arrays.asList("a", "b")));
    Date date = Date.valueOf("2024-02-29");
    assertEquals(date, channels.save(date));
    // Engine-backed functions are checked under "k-service-channels", one entry per call.
    assertEquals(Arrays.asList("k-service-channels:names", "k-service-channels:save"), ctx.authorized);

    // The last record is the save call: successful, named "save", and made for the Context's
    // identity.
    EngineRequestTelemetry last = TELEMETRY.get(TELEMETRY.size() - 1);
    assertEquals(EngineRequestTelemetry.Status.SUCCESS, last.getStatus());
    assertEquals("save", last.getEngineRequest().getFunctionName());
    assertEquals("alice", last.getEngineRequest().getIdentity());
  }

  @Test
  void hybridServiceAnswersItsJavaMethodsWithTheEngineBehind() {
    Context ctx = new Context();
    Channels channels = (Channels) ServiceConnections.getInstance().getService(ctx, "channels");

    assertEquals("Hello, bob", channels.greet("bob"));
    // Only the first entry is checked because greet's own names call may add further entries.
    assertEquals("hybrid-service:greet", ctx.authorized.get(0));
  }

  @Test
  void hybridServiceAnswersWithItsNonPublicJavaMethod() throws Exception {
    // Builds the hybrid proxy straight from class names and sets the context on it directly,
    // without ServiceConnections.
    Channels quiet = (Channels) new KougarServiceFactory().getKougarService("channels", Channels.class.getName(),
        QuietChannels.class.getName());
    quiet.setServiceContext(new Context());

    assertEquals("Hi, bob", quiet.greet("bob"));
  }

  @Test
  void hybridHandlerIsConfiguredWithAPlainInternalService() throws Throwable {
    Context ctx = new Context();
    // Hands the handler a plain EchoImpl as its internal service; the test passes as long as the
    // invoke below does not throw.
    KougarServiceInvocationHandler handler = new KougarServiceInvocationHandler(Channels.class, null,
        ServiceConnection.from("channels"), HybridChannels.class, new HybridChannels(), new EchoImpl("x"), Optional::empty);

    handler.invoke(null, ContextSensitiveSingletonService.class.getMethod("configureContextSensitiveSingletonService",
        ServiceContextProvider.class, AuthorizationInterceptorProvider.class), new Object[] { new ServiceContextProviderStaticImpl(ctx), ctx });
  }

  @Test
  void engineSignalsBecomeTheCallersExceptions() {
    Channels channels = (Channels) ServiceConnections.getInstance().getService(new Context(), "channels");

    NotFound declared = assertThrows(NotFound.class, () -> channels.signal("APNOTFOUND@id=42"));
    assertEquals("Channel 42 not found", declared.getMessage());
    // A signal with no declared exception type is wrapped, and the engine's text is kept on the
    // cause.
    UndeclaredException undeclared = assertThrows(UndeclaredException.class, () -> channels.signal("UNDECLARED@disk=C"));
    assertEquals("disk C full", undeclared.getCause().getMessage());
    // The failed call is still reported to telemetry, with status CALL_FAILURE.
    assertEquals(EngineRequestTelemetry.Status.CALL_FAILURE, TELEMETRY.get(TELEMETRY.size() - 1).getStatus());
    // a read answered with RedoAsWrite is repeated as a write, which the engine answers the same way
    IllegalStateException redone = assertThrows(IllegalStateException.class, () -> channels.signal("REDO"));
    // Because signal is a read, a RedoAsWrite answer makes the client retry as a write. The engine
    // answers the write the same way, so the caller gets an IllegalStateException.
    assertTrue(redone.getMessage().startsWith("Write call threw RedoAsWriteException"), redone.getMessage());
  }

  @Test
  void waitForReturnsOnceTheEngineIsUp(@TempDir Path dir) throws Exception {
    // A separate engine name with its own free port, so the shared channels engine is not
    // involved.
    Path topology = topology(dir.resolve("forums.xml"), "forums");
    EngineConnectionManager forums = new EngineConnectionManager(ClientConfiguration.builder(topology).build());
    forums.start();
    List<StandInEngine> started = new CopyOnWriteArrayList<>();
    // Starts the engine 300 ms later on another thread, so waitFor has to block until the engine
    // comes up.
    Thread starter = new Thread(() -> {
      try {
        Thread.sleep(300);
        started.add(new StandInEngine(topology));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    starter.start();

    ServiceConnections.getInstance().waitFor(forums.getConnections());

    // waitFor returning after the engine thread added its engine shows that it waited instead of
    // returning at once.
    assertEquals(1, started.size());
    started.get(0).close();
  }
}
