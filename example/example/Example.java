/*
 * Starts an engine client from the topology file named by the first argument and loads the service
 * definitions in /services.xml. It then waits for the connections and acquires the "channels"
 * service under a Context for one user. Four of that service's methods are called and each result
 * is printed. The Context supplies the identity, locale, time zone and engine credentials that
 * calls carry, and keeps services added to it in a map.
 */
package example;

import com.appian.komodo.api.EngineCredentials;
import com.appian.komodo.api.SimpleEngineCredentials;
import com.appian.komodo.client.config.ClientConfiguration;
import com.torneno.kougar.services.ServiceConnection;
import com.torneno.naming.ServiceConnections;
import com.torneno.services.ASLIdentity;
import com.torneno.services.AuthorizationInterceptorProvider;
import com.torneno.services.KougarServiceContext;
import com.torneno.services.SimpleASLIdentity;

import java.nio.file.Path;
import java.sql.Date;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.aopalliance.intercept.MethodInterceptor;

/**
 * The caller's part: start a client against the engines of a topology file, acquire the
 * "channels" service of services.xml and call it.
 */
public final class Example {

  public static void main(String[] args) throws Exception {
    ClientConfiguration configuration = ClientConfiguration.builder(Path.of(args[0])).build();
    // The listener passed here ignores every reported call, whatever its address, request,
    // response or error.
    ServiceConnections connections = ServiceConnections.initializeNewClient(configuration, "/services.xml",
        (address, request, response, error) -> { });
    // Blocks until the connections are up, so the service acquired next is not used before its
    // engines can be reached.
    connections.waitFor();

    ChannelService channels = (ChannelService) connections.getService(new Context("alice"), "channels");
    System.out.println("names([news, sports]) -> " + Arrays.toString(channels.names(Arrays.asList("news", "sports"))));
    System.out.println("save(2024-02-29) -> " + channels.save(Date.valueOf("2024-02-29")));
    System.out.println("greet(bob) -> " + channels.greet("bob"));
    try {
      // This call is expected to fail; catching ChannelNotFoundException prints the error and lets
      // main end normally.
      channels.signal("APNOTFOUND@id=42");
    } catch (ChannelNotFoundException e) {
      System.out.println("signal(APNOTFOUND@id=42) -> " + e);
    }
  }

  /** The caller's context: its user, locale and time zone; every call is authorized. */
  static final class Context implements KougarServiceContext, AuthorizationInterceptorProvider {
    private final String user;
    /**
     * Backs getService and addService: a later addService under the same name replaces the earlier
     * object, and an unknown name gives null.
     */
    private final Map<String, Object> services = new HashMap<>();

    Context(String user) {
      this.user = user;
    }

    @Override
    public ASLIdentity getIdentity() {
      return new SimpleASLIdentity(user);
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
      return new SimpleEngineCredentials(user);
    }

    @Override
    public MethodInterceptor getAuthorizationInterceptor(String authConstantName, Class<?> authEntityClass) {
      // Every invocation proceeds unchecked, whatever authorization constant or entity class is
      // asked for.
      return invocation -> invocation.proceed();
    }
  }
}
