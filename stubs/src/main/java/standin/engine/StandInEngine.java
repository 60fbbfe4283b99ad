/*
 * Stand-in engine: a plain server that lets the project's code run against real sockets; it is
 * not the back-end engine. Started with a topology file (the format that
 * com.torneno.kougar.driver.Topology reads), it listens on each engine's host and gw-port. Per
 * connection it reads the 8-byte security token (any token is accepted), then answers each
 * synchronous request frame of the legacy IPC protocol:
 *   .a.gw write            -> 1 (every instance is the primary)
 *   .a.gw startEngineTimer -> null
 *   an API call            -> the 12-slot response: the call's parameters echoed back as its
 *                             value (one parameter: that value; several: the array of them; none:
 *                             null), updated = the request's update flag, the engine's
 *                             transaction id (counted up on each write, int[]{high, low}),
 *                             duration 0.0 and retry code 0;
 *   a call of "signal"     -> the signal named by its first parameter.
 * A connection ends at its EOF; the server runs until it is killed (or closed).
 *
 * Usage: java standin.engine.StandInEngine <topology.xml>
 */
package standin.engine;

import com.appian.komodo.api.TransactionId;
import com.appian.komodo.api.exceptions.SignalException;
import com.appian.komodo.codec.types.Signal;
import com.torneno.kougar.driver.Topology;
import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;
import com.torneno.kougar.driver.ipc.IpcProtocolHandler;
import com.torneno.kougar.driver.ipc.IpcProtocolHandler.Message;
import com.torneno.kougar.driver.ipc.KomodoRequestField;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public final class StandInEngine implements Closeable {

  private static final Logger LOG = Logger.getLogger(StandInEngine.class);

  private static final int TOKEN_LENGTH = 8;
  private static final Integer WRITE = 1;

  private final Map<ServerSocket, String> listeners = new LinkedHashMap<>();
  private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
  private final Map<String, AtomicLong> transactionIds = new ConcurrentHashMap<>();
  private final List<String> received = new CopyOnWriteArrayList<>();
  private volatile boolean closed;

  /** Listens on each engine of the topology file; the connections are served on daemon threads. */
  public StandInEngine(Path topologyFile) throws IOException {
    Topology topology = Topology.createTopology(topologyFile);
    try {
      for (var server : topology.getServers()) {
        for (IpcConnectionConfiguration engine : server.getEngines()) {
          ServerSocket listener = new ServerSocket(engine.getPort(), 50, InetAddress.getByName(engine.getHost()));
          listeners.put(listener, engine.getName());
          start(() -> accept(engine.getName(), listener));
        }
      }
    } catch (IOException | RuntimeException e) {
      close();
      throw e;
    }
  }

  public static void main(String[] args) throws Exception {
    new StandInEngine(Path.of(args[0])).listeners.forEach((l, name) -> System.out.println(name + " listening on " + l.getLocalSocketAddress()));
    Thread.currentThread().join();
  }

  /** What the engines received, in order: "engine function" for API calls, "engine .a.gw command" for gateway commands. */
  public List<String> received() {
    return List.copyOf(received);
  }

  /** Stops listening and ends the open connections. */
  @Override
  public void close() {
    closed = true;
    for (Closeable c : listeners.keySet()) {
      closeQuietly(c);
    }
    for (Closeable c : connections) {
      closeQuietly(c);
    }
  }

  private void accept(String name, ServerSocket listener) {
    while (!listener.isClosed()) {
      try {
        Socket socket = listener.accept();
        connections.add(socket);
        if (closed) {
          // accepted while closing: the listener's socket lives on until its accept returns
          closeQuietly(socket);
          return;
        }
        start(() -> serve(name, socket));
      } catch (IOException e) {
        LOG.debug("Engine " + name + " stops listening", e);
      }
    }
  }

  private void serve(String name, Socket socket) {
    try (socket) {
      InputStream in = socket.getInputStream();
      if (in.readNBytes(TOKEN_LENGTH).length < TOKEN_LENGTH) {
        return;
      }
      IpcProtocolHandler ipc = new IpcProtocolHandler(Channels.newChannel(in), Channels.newChannel(socket.getOutputStream()));
      while (true) {
        Message request = ipc.read();
        if (request.type == Message.Type.SYNCH_REQUEST) {
          ipc.write(new Message(Message.Type.SYNCH_RESPONSE, answer(name, (Object[]) request.content)));
        }
      }
    } catch (EOFException e) {
      // the client closed the connection
    } catch (IOException | RuntimeException e) {
      LOG.warn("Engine " + name + " dropped a connection", e);
    } finally {
      connections.remove(socket);
    }
  }

  private Object answer(String name, Object[] message) {
    if (".a.gw".equals(message[0])) {
      String command = (String) ((Object[]) message[1])[0];
      received.add(name + " .a.gw " + command);
      return "write".equals(command) ? WRITE : null;
    }
    String function = (String) KomodoRequestField.IDX_KOMODO_API_FN_NAME.get(message);
    Object[] params = (Object[]) KomodoRequestField.IDX_KOMODO_API_PARAMS.get(message);
    boolean write = WRITE.equals(KomodoRequestField.IDX_KOMODO_API_UPDATE.get(message));
    received.add(name + " " + function);
    AtomicLong tid = transactionIds.computeIfAbsent(name, k -> new AtomicLong());
    Object value = "signal".equals(function) ? new SignalException(Signal.of((String) params[0]))
      : params == null || params.length == 0 ? null : params.length == 1 ? params[0] : params;
    return new Object[] { value, write ? 1 : 0, TransactionId.from(write ? tid.incrementAndGet() : tid.get()).toKFormat(), 0, 0.0, 0, 0, 0, 0, null, 0, null };
  }

  private static void start(Runnable task) {
    Thread thread = new Thread(task, "stand-in engine");
    thread.setDaemon(true);
    thread.start();
  }

  private static void closeQuietly(Closeable c) {
    try {
      c.close();
    } catch (IOException e) {
      LOG.debug("close failed", e);
    }
  }
}
