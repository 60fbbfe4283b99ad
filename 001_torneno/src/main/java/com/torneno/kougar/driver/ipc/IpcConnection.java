/*
 * Opens a TCP socket to one engine, writes an 8-byte security token first, then exchanges
 * serialized messages one synchronous request and reply at a time through get(). call() wraps
 * get() for engine API requests: each registered KomodoFilter may rewrite the request in turn, an
 * exception carried in the result is rethrown, then filters may rewrite the result. Static state
 * is shared by every connection in the JVM: the filter list, the app-server identity sent during
 * engine initialization, the default token, and a per-engine-name flag showing initialization was
 * claimed and has not failed. Initialization is deferred until setUpdateFlag(true) on a connection
 * built with it enabled; later connections to an already initialized engine only start its timer.
 */
package com.torneno.kougar.driver.ipc;

import com.appian.komodo.api.EngineRequest;
import com.appian.komodo.api.SimpleEngineCredentials;
import com.torneno.kougar.driver.exceptions.KougarException;
import com.appian.komodo.api.exceptions.SignalException;
import com.appian.komodo.security.SecurityToken;
import com.torneno.i18n.LocaleRepository;
import com.torneno.kougar.driver.KougarTimingUtils;
import com.torneno.kougar.driver.SecurityTokenLoader;
import com.torneno.kougar.driver.exceptions.ConnectionClosedException;
import com.torneno.kougar.driver.exceptions.TcpException;
import com.torneno.kougar.mapper.exceptions.ParameterException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.net.HostAndPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Low level TCP based IPC connection to the engine. Handles authentication and identification. Please note that
 * some calls lock the entire object.
 */
public class IpcConnection {
  /**
   * Write mode byte sent with an IPC message.
   */
  enum WriteMode {
    /**
     * get() writes every message in SYNCHRONOUS mode.
     */
    SYNCHRONOUS((byte) 1), ASYNCHRONOUS((byte) 0);

    private final byte kipcValue;

    private WriteMode(byte kipcValue) {
      this.kipcValue = kipcValue;
    }

    public byte getValue() {
      return this.kipcValue;
    }
  }

  public static final String ADMINISTRATOR = "Administrator";
  public static final String GENERAL = "GENERAL";

  /**
   * Static and copy-on-write: every connection runs the same filters, and call() can iterate while
   * filters are added or removed without locking.
   */
  private static final List<KomodoFilter> filters = new CopyOnWriteArrayList<>();

  /**
   * The constructor rejects any non-null token of another length.
   */
  public static final int TOKEN_LENGTH = 8;

  private static final int SOCKET_CONNECTION_TIMEOUT_MS = 60 * 1000;

  static final int READ_RETRY_COUNT = 1;

  private Socket _socket;
  private InputStream _in;
  private OutputStream _out;

  private final IpcConnectionConfiguration config;

  private final HostAndPort engineHostAndPort;
  /**
   * Starts false; switching it to true is what can trigger engine initialization, see
   * setUpdateFlag.
   */
  private boolean updateFlag;

  public static final String CHARACTER_ENCODING = "UTF-8";

  /**
   * Set once by the static initializer; null only if UTF-8 cannot be resolved.
   */
  static Charset CHARACTER_ENCODING_CHARSET;

  static final Integer API_CALL = 2; // 0x0002;
  static final Integer REPLICATE_CALL = 0; // 0x0000;
  static final Integer CONTROL_CALL = 1; // 0x0001;

  /**
   * isPrimary treats an Integer reply of 1 to this command as primary.
   */
  private static final Object WRITE_COMMAND = new Object[] { ".a.gw", new Object[] { "write", new Object[0] } };

  @VisibleForTesting
  static final Object START_ENGINE_TIMER_COMMAND = new Object[] { ".a.gw", new Object[] { "startEngineTimer" } };

  private static final Logger LOG = Logger.getLogger(IpcConnection.class);

  /**
   * Keyed by configuration name: set to true when initializeEngine claims an engine, removed again
   * if the initialization call fails.
   */
  private static Map<String, Boolean> HAS_ENGINE_BEEN_INITIALIZED = new ConcurrentHashMap<>();

  // app server identification passed to the engine on initialization
  private static String appianVersion;
  private static String serverAndPort;
  private static String localhost;
  private static int[] address;

  /**
   * The security token written to the engine when a connection is opened.
   */
  private static SecurityToken securityToken;

  private final IpcSerializer serializer = new IpcSerializer();
  private final IpcDeserializer deserializer = new IpcDeserializer();

  /**
   * volatile so that the double-checked locking in getUuid makes a value written by one thread
   * visible to the others.
   */
  private static volatile String uuid;

  /**
   * Per connection: true until this connection attempts initialization, set back to true if the
   * call fails so a later switch of the update flag to true retries.
   */
  private boolean initializeEngine;

  static {
    try {
      CHARACTER_ENCODING_CHARSET = Charset.forName(CHARACTER_ENCODING);
    } catch (UnsupportedCharsetException e) {
      LOG.fatal("Could not obtain Charset [" + CHARACTER_ENCODING + "]");
      CHARACTER_ENCODING_CHARSET = null;
    }
    // Loaded once per JVM; connections use it unless the constructor is given an override.
    securityToken = SecurityTokenLoader.initSecurityToken();
  }

  public static void setAppianVersion(String appianVersionString) {
    appianVersion = appianVersionString;
  }

  /**
   * Should run before any connection initializes an engine, otherwise those request parameters are
   * sent as null.
   */
  public static void setAppserverId(String serverAndPortString, String localhostString, byte[] localhostAddressBytes) {
    serverAndPort = serverAndPortString;
    localhost = localhostString;
    if (localhostAddressBytes != null) {
      int length = localhostAddressBytes.length;
      address = new int[length];
      for (int i = 0; i < length; i++) {
        // Masking turns the signed byte into 0..255, e.g. -64 becomes 192.
        address[i] = localhostAddressBytes[i] & 0xFF;
      }
    } else {
      address = new int[0];
    }
    // Assigns only when absent, so repeated calls keep the first identifier.
    if (uuid == null) {
      uuid = getUuid();
    }
  }

  /**
   * Lazily creates one random identifier for the whole JVM; the second null check inside the lock
   * stops two threads from generating different values.
   */
  public static String getUuid() {
    if (uuid == null) {
      synchronized (IpcConnection.class) {
        if (uuid == null) {
          uuid = UUID.randomUUID().toString();
        }
      }
    }
    return uuid;
  }

  /**
   * Open a socket for the given parameters
   * 
   * @param cc
   * @throws TcpException
   */
  private static Socket open(IpcConnectionConfiguration cc) throws TcpException {

    boolean logInfo = LOG.isInfoEnabled();

    if (logInfo) {
      LOG.info("Open IpcConnection " + cc);
    }

    String host = cc.getHost();
    int port = cc.getPort();
    int socketTimeousMs = cc.getSocketTimeout();
    int connectionTimeoutMs = SOCKET_CONNECTION_TIMEOUT_MS;
    boolean success = false;

    SocketAddress sockaddr;
    try {
      // Name resolution happens before the socket exists, so a failure here has nothing to close.
      InetAddress addr = InetAddress.getByName(host);
      sockaddr = new InetSocketAddress(addr, port);
    } catch (UnknownHostException e) {
      throw new TcpException("Could not resolve host to make connection to the server. " + cc, e);
    }

    // Create an unbound socket
    Socket newSocket = new Socket();

    // This method configures a couple of socket properties and opens the socket.
    try {

      try {
        // Read timeout comes from the configuration; the connect timeout is fixed
        newSocket.setKeepAlive(true);
        // A configured value of 0 means reads block without limit, per java.net.Socket.
        newSocket.setSoTimeout(socketTimeousMs);

        newSocket.connect(sockaddr, connectionTimeoutMs);
        if (logInfo) {
          LOG.info("Open connection " + cc + ": connected");
        }

      } catch (IOException e) {
        throw new TcpException("Could not make connection to the server. " + cc, e);
      }

      // As late as possible in setting up the ipc connection due to the semantics of the "success" flag
      success = true;
      return newSocket;

    } finally {

      // Covers both the TcpException thrown above and any unchecked exception from socket setup.
      if (!success) {
        try {
          if (!newSocket.isClosed()) {
            LOG.info("Closing IpcConnection socket due to failure to configure");
            newSocket.close();
          }
        } catch (Exception ex) {
          // This method is already an error state, so just swallow this
        }
      }
    }
  }

  /**
   * Uses the JVM-wide token and allows engine initialization.
   */
  public IpcConnection(IpcConnectionConfiguration cc) throws TcpException {
    this(cc, true, null);
  }

  /**
   * isPrimary and checkActive pass false, which skips both the timer start and later
   * initialization; a non-null override replaces the shared token for this connection only.
   */
  @VisibleForTesting
  public IpcConnection(IpcConnectionConfiguration cc, boolean initializeEngineIfNeeded, SecurityToken securityTokenOverride) throws TcpException {

    boolean success = false;
    boolean logged = false;
    try {

      _socket = open(cc);

      // A non-null token whose length is not 8 throws below, and the finally block then closes the
      // socket that is already open.
      byte[] securityToken_ = (securityTokenOverride == null) ? securityToken.getBytes() : securityTokenOverride.getBytes();

      config = cc;

      engineHostAndPort = HostAndPort.fromParts(cc.getHost(), cc.getPort());

      // analyze the security token -- if the token is null, create a new (meaningless) token.
      if ((securityToken_ != null) && (securityToken_.length != TOKEN_LENGTH)) {
        throw new IllegalArgumentException("Invalid security token argument.");
      }
      if (securityToken_ == null) {
        securityToken_ = new byte[TOKEN_LENGTH];
      }

      try {
        // Inside the try block so that any failure while setting up the streams closes the connection.
        _in = _socket.getInputStream();
        _out = _socket.getOutputStream();
        // The token is the first thing written, before any serialized message.
        _out.write(securityToken_);
        initializeEngine = initializeEngineIfNeeded;
      } catch (IOException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Could not initialize IpcConnection (" + cc + "), closing immediately.", e);
        }
        // Stops the finally block from logging the same failure a second time.
        logged = true;
        throw new TcpException(e);
      }

      // When another connection already initialized this engine, only the timer is started; if
      // that get() fails, the connection is closed by the finally block and the exception
      // propagates.
      if (initializeEngineIfNeeded && HAS_ENGINE_BEEN_INITIALIZED.getOrDefault(config.getName(), Boolean.FALSE)) {
        startEngineTimer();
      }

      success = true;
    } finally {
      if (!success) {
        if (LOG.isDebugEnabled() && !logged) {
          LOG.debug("Could not initialize IpcConnection (" + cc + "), closing immediately.");
        }

        // Closes the streams and the socket
        this.close();
      }
    }
  }

  private void startEngineTimer() {
    get(START_ENGINE_TIMER_COMMAND);
  }

  /**
   * Clears the per-connection flag first, then claims the engine name with putIfAbsent so that
   * only one connection in the JVM sends initializeEngine for it. The request goes through call(),
   * so filters apply to it. If the call fails, the claim is released and the flag restored so a
   * later attempt can retry; a failed timer start is only logged and leaves the engine marked
   * initialized.
   */
  private void initializeEngine() {
    initializeEngine = false;
    if (HAS_ENGINE_BEEN_INITIALIZED.putIfAbsent(config.getName(), true) != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("initializeEngine invoked for " + config.getName() + " from app server " + getUuid() + " but engine has already been initialized.");
      }
      return;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("initializeEngine invoked for " + config.getName() + "; beginning engine initialization from app server " + getUuid() + ".");
    }
    SimpleEngineCredentials credentials = new SimpleEngineCredentials("Administrator");
    String functionName = "initializeEngine";
    boolean updateFlag = true;
    Locale locale = Locale.getDefault();
    TimeZone timeZone = TimeZone.getDefault();
    String version = appianVersion != null ? appianVersion : "unknown";
    String action = "";
    String engineInitializationData = "";

    // getUuid() supplies an identifier even when setAppserverId was never called.
    Object[] params = { version, serverAndPort, localhost, address, config.getPort(), config.getSocketTimeout(), getUuid(), action, engineInitializationData };
    EngineRequest engineRequest = EngineRequest.builder().setCredentials(credentials).setFunctionName(functionName).setParams(params)
        .setUpdateFlag(updateFlag).setLocaleId(LocaleRepository.getLocaleId(locale)).setTimeZone(timeZone).setIsForMigration(false).setInterfaceName(GENERAL)
        .setEngineTopologyName(getConnectionConfiguration().getEngineName()).setShard(getConnectionConfiguration().getShard()).clientRequest();

    Object[] outgoingKMessage = engineRequest.createAPIRequest();

    try {
      call(outgoingKMessage);
    } catch (Exception e) {
      LOG.error("Could not initialize engine: " + this, e);
      HAS_ENGINE_BEEN_INITIALIZED.remove(config.getName());
      initializeEngine = true;
      return;
    }

    try {
      startEngineTimer();
    } catch (Exception e) {
      LOG.error("Could not start the timer for an engine: " + this, e);
      return;
    }
  }

  /**
   * Returns the raw Socket instance backing this connection.
   */
  Socket getSocket() {
    return _socket;
  }

  public IpcConnectionConfiguration getConnectionConfiguration() {
    return config;
  }

  public HostAndPort getHostAndPort() {
    return engineHostAndPort;
  }

  public boolean isUpdateFlag() {
    return updateFlag;
  }

  /**
   * Only a real change counts, so initialization is attempted at most once per false-to-true
   * transition.
   */
  public void setUpdateFlag(boolean updateFlag) {
    if (this.updateFlag == updateFlag) {
      return;
    }
    this.updateFlag = updateFlag;

    if (updateFlag && initializeEngine) {
      initializeEngine();
    }
  }

  /**
   * synchronized so a request and its reply are never interleaved with another thread's on the
   * same socket. A closed connection fails fast with ConnectionClosedException, a KougarException
   * decoded as the reply is rethrown, and a TcpException closes the connection before propagating,
   * so later calls fail the check.
   */
  public synchronized Object get(Object outgoingKMessage) throws KougarException {
    if (!check()) {
      Logger timingLog = KougarTimingUtils.getTimingLog(null);
      if (timingLog.isInfoEnabled()) {
        timingLog.info(KougarTimingUtils.timing(config, null, "Abort synchronous call: already closed", null, -1L));
      }
      throw new ConnectionClosedException(config);
    }

    try {
      // Write the outgoingKMessage synchronously
      serializer.write(WriteMode.SYNCHRONOUS, outgoingKMessage, _out);
      // Read the output from the outgoingKMessage synchronously.
      final Object incomingKMessage = deserializer.readMessage(_in);

      if (incomingKMessage instanceof KougarException) {
        // an exception had been returned
        KougarException e = (KougarException) incomingKMessage;
        // add the current stack trace
        e.fillInStackTrace();
        throw e;
      }
      return incomingKMessage;
    } catch (TcpException e) {
      LOG.error("Unexpected exception while handling message for " + config, e);
      close();
      throw e;
    }
  }

  /**
   * Each resource is closed in its own try so one failure does not stop the others; the fields are
   * then nulled, which makes check() return false, and the deserializer is released.
   */
  public synchronized void close() {
    try {
      if (null != _out) {
        _out.close();
      }
    } catch (Throwable t) {
      LOG.warn("Can't close the the Connection outputstream", t);
    }
    try {
      if (null != _in) {
        _in.close();
      }
    } catch (Throwable t) {
      LOG.warn("Can't close the the Connection inputstream", t);
    }
    try {
      if (null != _socket) {
        _socket.close();
      }
    } catch (Throwable t) {
      LOG.warn("Can't close the the Connection socket", t);
    } finally {
      _socket = null;
      _in = null;
      _out = null;

      // release the deserializer's resources
      deserializer.close();
    }
  }

  public synchronized boolean valid() {
    return check();
  }

  /**
   * A null or closed input stream makes available() throw, which is caught as false; the null
   * checks then cover the socket and output stream.
   */
  private boolean check() {
    try {
      // available() fails once the stream is closed; read() is not used as it could block
      _in.available();

      return (null != _socket) && (null != _in) && (null != _out);
    } catch (Exception ex) {
      return false;
    }
  }

  // rounds up to a multiple of 8
  static int r8(int value) {
    // (7 & -value) is the distance up to the next multiple of 8 in two's complement: 13 gives 13 +
    // 3 = 16, and 16 gives 16 + 0.
    return value + (7 & -value);
  }

  // todo, make these constants
  static int typeOf(Object value) {
    // Codes are 1 to 4 for Integer, Double, Byte and String, their negatives for the matching
    // arrays, 5 for List, 0 for Object[], and -6 for SignalException.
    int result = ((value instanceof Integer) ? 1 : (value instanceof Double) ? 2 : (value instanceof Byte) ? 3 : (value instanceof String) ? 4 : //
        (value instanceof int[]) ? -1 : (value instanceof double[]) ? -2 : (value instanceof byte[]) ? -3 : (value instanceof String[]) ? -4 : //
            (value instanceof List) ? 5 : (value instanceof Object[]) ? 0 : //
                (value instanceof SignalException) ? -6 : 6);
    // null also reaches 6 but is returned rather than rejected; any other unmatched class raises
    // ParameterException.
    if (result == 6 && value != null) {
      String msg = new StringBuilder("Invalid object class (").append(value.getClass()).append(") for value: ").append(value).toString();
      throw new ParameterException(value.getClass(), value, null, msg);
    }

    return result;
  }

  static int strlen(String s) {
    return byteArrayLength(s.getBytes(CHARACTER_ENCODING_CHARSET));
  }

  private static int byteArrayLength(byte[] b) {
    int bLength = b.length;
    int i = 0;
    for (; i < bLength && b[i] != 0; i++) {
      // Go until we find 0
    }
    return i;
  }

  private static int length(Object value) {
    int typeCode = typeOf(value);
    // Element count for arrays and lists, UTF-8 byte count for strings and signal messages.
    return (typeCode == 4) ? strlen((String) value)
        : (typeCode == -6) ? strlen(((SignalException) value).getMessage()) : // signal
            (typeCode == -1) ? ((int[]) value).length : (typeCode == -2) ? ((double[]) value).length : //
                (typeCode == -3) ? ((byte[]) value).length : (typeCode == 5) ? ((List<?>) value).size() : //
                    ((Object[]) value).length;

  }

  /**
   * Ensure the socket is closed when we gc it.
   */
  @Override
  public void finalize() {
    this.close();
  }

  /**
   * Returns false for a filter already registered by equals, leaving the list unchanged; filters
   * run in registration order.
   */
  public static boolean addKomodoFilter(KomodoFilter komodoFilter) {
    if (filters.contains(komodoFilter)) {
      return false;
    }
    filters.add(komodoFilter);
    return true;
  }

  public static void removeKomodoFilter(KomodoFilter komodoFilter) {
    filters.remove(komodoFilter);
  }

  public Object[] call(EngineRequest engineRequest) {
    return call(engineRequest.createAPIRequest());
  }

  /**
   * Each request filter sees the previous one's output, and a null return keeps the current array;
   * response filters receive this filtered request.
   */
  private Object[] call(Object[] komodoApiRequest) {
    // Read once: if the list was empty at that moment, a filter added during the call runs in
    // neither loop.
    int filtersSize = filters.size();
    if (filtersSize > 0) {
      for (KomodoFilter filter : filters) {
        Object[] filteredKomodoApiRequest = filter.request(this, komodoApiRequest);
        if (filteredKomodoApiRequest != null) {
          komodoApiRequest = filteredKomodoApiRequest;
        }
      }
    }

    Object[] komodoApiResult = (Object[]) get(komodoApiRequest);
    // A null reply bypasses the response filters.
    if (komodoApiResult == null) {
      return null;
    }

    // An engine error carried in the result value is rethrown before response filters run, so they
    // only see results without one.
    if (KomodoResponseField.IDX_KOMODO_API_RESULT_VALUE.get(komodoApiResult) instanceof KougarException) {
      KougarException e = (KougarException) KomodoResponseField.IDX_KOMODO_API_RESULT_VALUE.get(komodoApiResult);

      // add the current stack trace
      e.fillInStackTrace();

      throw e;
    }

    if (filtersSize > 0) {

      for (KomodoFilter filter : filters) {
        Object[] filteredKomodoApiResponse = filter.response(this, komodoApiRequest, komodoApiResult);
        if (filteredKomodoApiResponse != null) {
          komodoApiResult = filteredKomodoApiResponse;
        }
      }
    }
    return komodoApiResult;
  }

  /**
   * Opens a short-lived connection without engine initialization, sends WRITE_COMMAND and returns
   * true only for the reply 1; the connection is closed in every case.
   */
  public static boolean isPrimary(IpcConnectionConfiguration cc) throws KougarException {

    IpcConnection ipc = null;
    try {
      ipc = new IpcConnection(cc, false, null);
      Object response = ipc.get(WRITE_COMMAND);

      if (((Integer) response) != 1)
        return false;
      else
        return true;
    } finally {
      if (ipc != null)
        ipc.close();
    }
  }

  /**
   * Any TcpException from opening the connection propagates to the caller.
   */
  public static void checkActive(IpcConnectionConfiguration cc) {
    // Send the security token, close the connection quickly to avoid taking up the
    // resource on the server.
    new IpcConnection(cc, false, null).close();
  }

  public String getName() {
    IpcConnectionConfiguration config = this.config;
    if (config == null) {
      return null;
    }
    return config.getName();
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append('[');
    if (this.config != null) {
      final String configName = config.getName();
      if (configName != null) {
        sb.append(configName);
      } else {
        sb.append("(null config name)");
      }
      sb.append(':');
    }
    // Socket details and the RW or RO marker appear only while the socket is open; after close()
    // the result is just the name, e.g. "[engineA:]".
    if (this._socket != null) {
      sb.append(this._socket.toString());
      if (this._in != null) {
        sb.append(",in");
      }
      if (this._out != null) {
        sb.append(",out");
      }
      sb.append(this.updateFlag ? ",RW" : ",RO");
    }
    sb.append(']');
    return sb.toString();
  }

  /**
   * Equality and hashCode use only the configuration, so two open connections with equal
   * configurations are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || !(o instanceof IpcConnection)) {
      return false;
    }

    final IpcConnection pc = (IpcConnection) o;

    return config.equals(pc.config);
  }

  @Override
  public int hashCode() {
    return config.hashCode();
  }

}
