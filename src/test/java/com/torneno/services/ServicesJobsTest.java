package com.torneno.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.kougar.driver.KougarConfiguration;
import com.torneno.kougar.driver.LegacyConnectionManager;
import com.torneno.services.exceptions.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.aopalliance.intercept.MethodInterceptor;
import org.junit.jupiter.api.Test;

class ServicesJobsTest {

  public interface Echo extends Service {
    String echo(String text) throws java.io.IOException;
  }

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
      if (text == null) {
        throw new java.io.IOException("nothing to echo");
      }
      return prefix + text + suffix;
    }
  }

  /** A caller's context: who calls, and an interceptor that records each call it lets through. */
  static class Context implements ServiceContext, AuthorizationInterceptorProvider {
    final List<String> authorized = new ArrayList<>();
    private final Map<String, Object> services = new HashMap<>();

    @Override
    public ASLIdentity getIdentity() {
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
    public MethodInterceptor getAuthorizationInterceptor(String authConstantName, Class<?> authEntityClass) {
      return invocation -> {
        authorized.add(authConstantName + ":" + invocation.getMethod().getName());
        return invocation.proceed();
      };
    }
  }

  @Test
  void registryReadsIncludesAndExpandsShardEntries() throws Exception {
    LegacyConnectionManager cm = new LegacyConnectionManager(new KougarConfiguration("/services/topology.xml"));
    ServiceManager sm = ServiceManagerConfigurator.create("/services/registry.xml", true, cm);

    List<String> names = Arrays.asList(sm.getServiceNames());
    assertEquals(3, names.size(), names.toString());
    assertTrue(names.containsAll(Arrays.asList("echo", "process-execution0", "process-execution1")), names.toString());
    assertEquals("process-execution1",
        sm.getServiceInfo("process-execution1").getConfig().getParameters().get(0).getValue());
  }

  @Test
  void serviceWithoutNameIsRefusedBySchema() {
    assertThrows(javax.xml.bind.DataBindingException.class, () -> ServiceManagerConfigurator.create("/services/nameless.xml", true));
  }

  @Test
  void javaServiceComesBehindTheAuthorizationInterceptor() throws Exception {
    ServiceManager sm = ServiceManagerConfigurator.create("/services/registry.xml", true);
    Context ctx = new Context();

    Echo echo = (Echo) sm.acquire("echo", ctx);

    assertEquals("hello world!", echo.echo("world"));
    assertEquals(Arrays.asList("java-service:echo"), ctx.authorized);
    // the service's own checked exception passes through the proxy
    assertThrows(java.io.IOException.class, () -> echo.echo(null));
  }

  @Test
  void serviceExceptionNamesTheRequestOnce() throws Exception {
    ServiceException e = new ServiceException("failed");
    e.setRequest(Echo.class.getMethod("echo", String.class), new Object[] { "x" });

    assertEquals("failed while processing <echo[x]> in <" + Echo.class + ">: ", e.getMessage());
  }
}
