/*
 * Keeps a registry of named KougarConnection objects built from a Connections configuration and
 * hands them out by id. The constructor and update run the same merge. Every server entry gets the
 * socket timeout and security token first. Then each configuration either becomes a new connection
 * or is pushed into the existing one, which keeps its object. Lookups, listings and the JNDI-style
 * enumerations all read one map, and the enumerations are snapshots taken at call time. A
 * process-wide primary instance can be stored and fetched through the static accessors.
 */
package com.torneno.kougar.driver;

import com.torneno.kougar.driver.exceptions.KougarException;
import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.naming.Binding;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ConnectionManager {

  private static final Logger LOG = Logger.getLogger(ConnectionManager.class);

  /**
   * Stays null until setPrimaryConnectionManager is called; nothing in this class assigns it
   * otherwise.
   */
  private static ConnectionManager primaryConnectionManager;

  /**
   * Keyed by connection id, or by engine name for servers flagged multiple; HashMap order means
   * listings come out in no fixed order.
   */
  private final Map<String, KougarConnection> connectionMap = new HashMap<String, KougarConnection>();

  public ConnectionManager(Connections config) {
    update(config);
  }

  /**
   * Merges rather than replaces: work is done on a copy that then becomes the whole content. Ids
   * absent from configs are never dropped, and an id already present keeps its KougarConnection
   * object, which receives the new configuration through updateConfig. Throws
   * IllegalArgumentException on null.
   */
  public void update(Connections configs) {
    if (configs == null) {
      throw new IllegalArgumentException("Can not call update with null.");
    }
    Map<String, KougarConnection> tempConnectionsMap =
        new HashMap<String, KougarConnection>(connectionMap);

    byte[] secToken = configs.getSecurityToken();
    // Null entries or entries without a server list are logged and skipped, not treated as errors.
    for (KougarConnectionConfiguration config : configs.getConnections()) {
      if ((config == null)
          || (config.getServers() == null)
          || (config.getServers().getIpcConnectionConfigurations() == null)) {
        LOG.warn("Null connection configuration provided.");
        continue;
      }
      String id = config.getId();
      List<IpcConnectionConfiguration> servers = config.getServers().getIpcConnectionConfigurations();
      int socketTimeout = config.getSocketTimeout();
      // Every server entry of this configuration gets the shared timeout and token before any
      // connection is built from it.
      for (IpcConnectionConfiguration icc : servers) {
        icc.setSocketTimeout(socketTimeout);
        icc.setSecurityToken(secToken);
      }
      // A configuration counts as multiple when any server is flagged so, except the one whose id
      // equals Topology.HACK_ANALYTICS_SERVICE, which always takes the single-key branch.
      boolean multiple = false;
      for (IpcConnectionConfiguration icc : servers) {
        // HACK: the analytics service is never treated as multiple.
        if (!Topology.HACK_ANALYTICS_SERVICE.equals(id)) {
          if (icc.isMultiple()) {
            multiple = true;
          }
        }
      }
      // Each server yields its own key: a flagged server uses its name, others use the
      // configuration id. Example: id base with servers e1 (flagged) and e2 (not) gives keys e1
      // and base. Two unflagged servers share base, so the second only updates the first. Each
      // key's connection is built from the whole configuration.
      if (multiple) {
        String baseId = id;
        for (IpcConnectionConfiguration icc : servers) {
          if (icc.isMultiple()) {
            id = icc.getName();
          } else {
            id = baseId;
          }
          KougarConnection oldConnection = tempConnectionsMap.get(id);
          KougarConnection connection = new KougarConnection(config);
          if (oldConnection == null) {
            tempConnectionsMap.put(id, connection);
          } else {
            oldConnection.updateConfig(config);
          }
          // HACK: if name ends with *, need to set multiple to true.
          if (icc.isMultiple()) {
            connection.getConfiguration().setMultiple(true);
          }
          connectionMap.put(id, connection);
        }
      } else {
        KougarConnection oldConnection = tempConnectionsMap.get(id);
        KougarConnection connection = new KougarConnection(config);
        if (oldConnection == null) {
          tempConnectionsMap.put(id, connection);
        } else {
          oldConnection.updateConfig(config);
        }
        connectionMap.put(id, connection);
      }
    }
    // The merged copy becomes the full map content here, and that is what later lookups see.
    connectionMap.clear();
    connectionMap.putAll(tempConnectionsMap);
  }

  /**
   * Throws KougarException for an unknown id, except Topology.HACK_ANALYTICS_SERVICE_0. That id is
   * answered with the entry under Topology.HACK_ANALYTICS_SERVICE, which may itself be null.
   */
  public KougarConnection getConnection(String id) {
    KougarConnection connection = connectionMap.get(id);
    if (connection == null) {
      if (Topology.HACK_ANALYTICS_SERVICE_0.equals(id)) {
        return connectionMap.get(Topology.HACK_ANALYTICS_SERVICE);
      }
      throw new KougarException("Connection not found with ID <" + id + ">");
    }
    return connection;
  }

  public KougarConnection remove(String id) {
    return connectionMap.remove(id);
  }

  public KougarConnection put(String id, KougarConnection connection) {
    return connectionMap.put(id, connection);
  }

  public int getNumConnections() {
    return connectionMap.size();
  }

  /**
   * Returns a new array on each call; changing it does not touch the map.
   */
  public String[] getConnectionNames() {
    return connectionMap.keySet().toArray(new String[0]);
  }

  public KougarConnection[] getConnections() {
    return connectionMap.values().toArray(new KougarConnection[connectionMap.size()]);
  }

  /**
   * Pairs each name with the connection's runtime class name in an array built now, so later map
   * changes are not reflected in the returned enumeration.
   */
  public NamingEnumeration<NameClassPair> list() {
    Set<Map.Entry<String,KougarConnection>> entries = connectionMap.entrySet();
    int size = entries.size();
    int index = 0;
    NameClassPair[] nameClassPairs = new NameClassPair[size];
    for (Map.Entry<String,KougarConnection> entry : entries) {
      String name = entry.getKey();
      KougarConnection connection = entry.getValue();
      nameClassPairs[index] = new NameClassPair(name, connection.getClass().getName());
      index++;
    }
    return new ListNamingEnumeration<NameClassPair>(nameClassPairs);
  }

  /**
   * Same snapshot as list, but each Binding holds the connection object itself.
   */
  public NamingEnumeration<Binding> listBindings() {
    Set<Map.Entry<String,KougarConnection>> entries = connectionMap.entrySet();
    int size = entries.size();
    int index = 0;
    Binding[] bindings = new Binding[size];
    for (Map.Entry<String,KougarConnection> entry : entries) {
      String name = entry.getKey();
      KougarConnection connection = entry.getValue();
      bindings[index] = new Binding(name, connection);
      index++;
    }
    return new ListNamingEnumeration<Binding>(bindings);
  }

  /**
   * Walks a fixed array with one cursor shared by the NamingEnumeration, Enumeration and Iterator
   * views. Because iterator() returns this object, the elements can be traversed only once,
   * whichever view consumes them.
   */
  public static class ListNamingEnumeration<T> implements NamingEnumeration, Iterable, Iterator {

    private T[] objects;

    private int index = 0;

    public ListNamingEnumeration(T[] objects) {
      this.objects = objects;
    }

    @Override
    public void close() throws NamingException {
      objects = null;
      index = -1;
    }

    @Override
    public boolean hasMore() throws NamingException {
      return hasMoreElements();
    }

    @Override
    public T next() {
      return nextElement();
    }

    @Override
    public boolean hasMoreElements() {
      return index < objects.length;
    }

    @Override
    public boolean hasNext() {
      return index < objects.length;
    }

    /**
     * The cursor advances only when an element is returned; past the end it throws
     * NoSuchElementException and the cursor stays at the array length.
     */
    @Override
    public T nextElement() {
      if (hasMoreElements()) {
        T object = objects[index];
        index++;
        return object;
      }
      throw new NoSuchElementException();
    }

    @Override
    public void remove() {
      throw new Error("remove not supported");
    }

    @Override
    public Iterator<T> iterator() {
      return this;
    }
  }

  /**
   * Unknown names fail in getConnection with KougarException before any server is touched.
   */
  public void reactivateServer(String connectionName, String host, int port) {
    KougarConnection connection = getConnection(connectionName);
    connection.reactivateServer(host, port);
  }

  public static ConnectionManager getPrimaryConnectionManager() {
    return primaryConnectionManager;
  }

  public static void setPrimaryConnectionManager(ConnectionManager primaryConnectionManager) {
    ConnectionManager.primaryConnectionManager = primaryConnectionManager;
  }

}
