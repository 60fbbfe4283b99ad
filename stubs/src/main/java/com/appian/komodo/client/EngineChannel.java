/*
 * Stand-in for the engine client's channel to one engine (the real client is not available). Each
 * call picks an address with the load balancer, opens a socket there, sends the security token and
 * the request's API call over the legacy IPC protocol (framed by the project's IpcProtocolHandler),
 * and completes the future with the engine's answer, or exceptionally with the signal the engine
 * answered (a KougarException for any other failure). The heartbeat timeout of the client
 * configuration is the socket's connect and read timeout.
 */
package com.appian.komodo.client;

import com.appian.komodo.api.EngineRequest;
import com.appian.komodo.api.EngineResponse;
import com.appian.komodo.api.exceptions.SignalException;
import com.appian.komodo.client.config.ClientConfiguration;
import com.appian.komodo.config.EngineId;
import com.torneno.kougar.driver.SecurityTokenLoader;
import com.torneno.kougar.driver.exceptions.KougarException;
import com.torneno.kougar.driver.ipc.IpcProtocolHandler;
import com.torneno.kougar.driver.ipc.IpcProtocolHandler.Message;
import com.torneno.kougar.driver.ipc.KomodoResponseField;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.Channels;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public final class EngineChannel {

  private static final Logger LOG = Logger.getLogger(EngineChannel.class);

  private static final Object[] WRITE_COMMAND = { ".a.gw", new Object[] { "write", new Object[0] } };
  private static final Integer PRIMARY = 1;

  /** Hears each response of an engine address: the response, or the error (the response then null). */
  public interface EngineResponseCallback {
    void onResponse(InetSocketAddress address, EngineRequest request, EngineResponse response, Throwable error);
  }

  private final EngineId engineId;
  private final NameResolver nameResolver;
  private final LoadBalancer loadBalancer;
  private final int timeoutMs;
  private final List<EngineResponseCallback> callbacks;
  private final byte[] token;

  private EngineChannel(Builder b) {
    engineId = b.engineId;
    nameResolver = b.nameResolver;
    loadBalancer = b.loadBalancer;
    timeoutMs = b.clientConfiguration.getHeartbeatTimeoutSeconds() * 1000;
    callbacks = b.callbacks;
    token = SecurityTokenLoader.initSecurityToken().getBytes();
  }

  public static Builder builder() {
    return new Builder();
  }

  public EngineId getEngineId() {
    return engineId;
  }

  public Future<EngineResponse> call(EngineRequest request) {
    InetSocketAddress address = null;
    EngineResponse response = null;
    RuntimeException error = null;
    try {
      address = loadBalancer.pick(nameResolver.resolve());
      Object reply = exchange(address, request.createAPIRequest());
      Object value = reply instanceof Object[] ? KomodoResponseField.IDX_KOMODO_API_RESULT_VALUE.get((Object[]) reply) : reply;
      if (value instanceof SignalException) {
        error = (SignalException) value;
      } else {
        response = EngineResponse.from((Object[]) reply);
      }
    } catch (IOException | RuntimeException e) {
      error = new KougarException("Call of " + request.getFunctionName() + " on " + engineId + " at " + address + " failed", e);
    }
    for (EngineResponseCallback callback : callbacks) {
      callback.onResponse(address, request, response, error);
    }
    CompletableFuture<EngineResponse> future = new CompletableFuture<>();
    if (error != null) {
      future.completeExceptionally(error);
    } else {
      future.complete(response);
    }
    return future;
  }

  /** True when an address of the engine answers that it is the primary (writable) instance. */
  public boolean isPrimaryAvailable() {
    for (InetSocketAddress address : nameResolver.resolve()) {
      try {
        if (PRIMARY.equals(exchange(address, WRITE_COMMAND))) {
          return true;
        }
      } catch (IOException | RuntimeException e) {
        LOG.debug("Engine " + engineId + " at " + address + " is not available", e);
      }
    }
    return false;
  }

  private Object exchange(InetSocketAddress address, Object message) throws IOException {
    try (Socket socket = new Socket()) {
      socket.connect(address, timeoutMs);
      socket.setSoTimeout(timeoutMs);
      socket.getOutputStream().write(token);
      IpcProtocolHandler ipc = new IpcProtocolHandler(Channels.newChannel(socket.getInputStream()), Channels.newChannel(socket.getOutputStream()));
      ipc.write(new Message(Message.Type.SYNCH_REQUEST, message));
      return ipc.read().content;
    }
  }

  public static final class Builder {
    private EngineId engineId;
    private NameResolver nameResolver;
    private LoadBalancer loadBalancer;
    private ClientConfiguration clientConfiguration;
    private List<EngineResponseCallback> callbacks = List.of();

    private Builder() {
    }

    public Builder setEngineId(EngineId engineId) {
      this.engineId = engineId;
      return this;
    }

    public Builder setNameResolver(NameResolver nameResolver) {
      this.nameResolver = nameResolver;
      return this;
    }

    public Builder setLoadBalancer(LoadBalancer loadBalancer) {
      this.loadBalancer = loadBalancer;
      return this;
    }

    public Builder setClientConfiguration(ClientConfiguration clientConfiguration) {
      this.clientConfiguration = clientConfiguration;
      return this;
    }

    public Builder setSubchannelResponseCallbacks(List<EngineResponseCallback> callbacks) {
      this.callbacks = callbacks;
      return this;
    }

    public EngineChannel build() {
      return new EngineChannel(this);
    }
  }
}
