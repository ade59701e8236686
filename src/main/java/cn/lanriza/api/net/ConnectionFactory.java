package cn.lanriza.api.net;

import cn.lanriza.api.Args;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
 * A factory to creates connection with {@link ConnectionProperties}.
 */
public final class ConnectionFactory {

  private static final Logger log = LoggerFactory.getLogger(ConnectionFactory.class);

  /**
   * Milliseconds, used for both the connect and the read timeout of each probe attempt, so probes
   * fail fast.
   */
  private static final int PROBE_TIMEOUT = 500;

  private final String address;
  private final SSLContext context;
  private final String[] cipherSuits;
  private final boolean soLinger;
  private final int soLingerTimeout;
  private final int connectTimeout;
  private final int readTimeout;

  /**
   * Not final: a successful probe replaces it with the protocol that worked.
   */
  private ConnectionProtocol protocol;

  /**
   * Returns a new {@link ConnectionFactory} for the given address.
   *
   * @param address The address to create the {@link ConnectionFactory} for.
   * @return a new {@link ConnectionFactory} for the given address.
   */
  public static ConnectionFactory of(String address) {
    return new ConnectionFactory(address);
  }

  /**
   * Returns a new {@link ConnectionFactory} for the given address.
   *
   * @param address The address to create the {@link ConnectionFactory} for.
   * @param properties The configuration for the {@link ConnectionFactory} for.
   * @return a new {@link ConnectionFactory} for the given address.
   */
  public static ConnectionFactory of(String address, ConnectionProperties properties) {
    return new ConnectionFactory(address, properties);
  }

  public ConnectionFactory(String address) {
    this(address, ConnectionProperties.of());
  }

  /**
   * Creates a new {@link ConnectionFactory} for the given address and properties.
   *
   * @param address The address to create the {@link ConnectionFactory} for.
   */
  public ConnectionFactory(String address, ConnectionProperties properties) {
    Args.notBlank(address, "address");
    Args.notNull(properties, "ConnectionProperties");
    // A bare "host:port" is parsed as "//host:port", so the host and port are read correctly.
    URI uri = ConnectionFactory.toURI(address);
    String hostPort = ConnectionFactory.toHostPort(uri);
    // Construction fails when no host or valid port can be found, e.g. "example" with no port and
    // no http or https scheme.
    Args.check(hostPort != null, "The address was not obtained from " + address);
    this.address = hostPort;

    this.context = properties.context();
    this.cipherSuits = properties.cipherSuits();
    this.soLinger = properties.soLinger();
    this.soLingerTimeout = properties.soLingerTimeout();
    this.connectTimeout = properties.connectTimeout();
    this.readTimeout = properties.readTimeout();
    // The scheme may be null for a bare address; schemeOf gets it as is.
    this.protocol = ConnectionProtocol.schemeOf(uri.getScheme());
  }

  /**
   * Returns the context used by the {@link ConnectionFactory} to create a connection.
   *
   * @return the context used by the {@link ConnectionFactory} to create a connection.
   */
  public SSLContext context() {
    return context;
  }

  /**
   * Returns the ciphersuites used by the {@link ConnectionFactory} to create a
   * connection.
   *
   * @return the ciphersuites used by the {@link ConnectionFactory} to create a connection.
   */
  public String[] cipherSuits() {
    return cipherSuits;
  }

  /**
   * Returns the so linger used by the {@link ConnectionFactory} to create a
   * connection.
   *
   * @return the so linger used by the {@link ConnectionFactory} to create a connection.
   */
  public boolean soLinger() {
    return soLinger;
  }

  /**
   * Returns the so linger timeout used by the {@link ConnectionFactory} to create a
   * connection.
   *
   * @return the so linger timeout used by the {@link ConnectionFactory} to create a connection.
   */
  public int soLingerTimeout() {
    return soLingerTimeout;
  }

  /**
   * Returns the connect timeout used by the {@link ConnectionFactory} to create a
   * connection.
   *
   * @return the connect timeout used by the {@link ConnectionFactory} to create a connection.
   */
  public int connectTimeout() {
    return connectTimeout;
  }

  /**
   * Returns the read timeout used by the {@link ConnectionFactory} to create a
   * connection.
   *
   * @return the read timeout used by the {@link ConnectionFactory} to create a connection.
   */
  public int readTimeout() {
    return readTimeout;
  }

  /**
   * Returns the host-and-port string address.
   *
   * @return the host-and-port string address.
   */
  public String address() {
    return address;
  }

  /**
   * Returns the protocol of the connection.
   *
   * @return {@link ConnectionProtocol}.
   */
  public ConnectionProtocol protocol() {
    return protocol;
  }

  /**
   * Checks whether the protocol of the connection has to be probed.
   *
   * @return {@code true} if the protocol is unknown, secret or https,
   *         {@code false} otherwise.
   */
  public boolean needProbe() {
    return protocol == ConnectionProtocol.UNKNOWN
        || protocol == ConnectionProtocol.SECRET
        || protocol == ConnectionProtocol.HTTPS;
  }

  /**
   * Returns a new connection for the factory configuration.
   *
   * @return new connection
   * @throws IOException If an I/O error occurs while connecting to the server address.
   */
  public Connection create() throws IOException {
    log.debug("Create socket with protocol {}", protocol);
    Socket socket = protocol.create(context, cipherSuits());
    connect(socket);
    return new Connection(socket);
  }

  /**
   * Probes the protocol by sending the message over each candidate protocol.
   * On success the protocol is bound, so {@link #create()} uses it without probing again.
   *
   * @return the response message
   * @throws IOException If an I/O error occurs while connecting to the server address.
   */
  public <Request extends Message<?, ?>, Response extends Message<?, ?>>
      Response probe(Request message) throws IOException {
    ConnectionProtocol[] protocols = probeProtocols();
    IOException exception = null;
    // Protocols are tried in order and the first successful reply wins.
    for (ConnectionProtocol protocol : protocols) {
      log.info("Probe connection if it is {}", protocol.protocol());
      Socket socket = protocol.create(context, cipherSuits());
      try {
        // Each candidate opens its own socket, which the finally block closes, so a probe socket
        // is never handed out as a pooled connection.
        socket.connect(convert(address), PROBE_TIMEOUT);
        socket.setSoTimeout(PROBE_TIMEOUT);
        Connection client = new Connection(socket);
        Response response = client.send(message);
        // protocol has been probed successfully, no need to probe again.
        this.protocol = protocol;
        return response;
      } catch (IOException e) {
        // A refused connection stops probing at once, since another protocol cannot reach a host
        // that refused the connect.
        if (e instanceof ConnectException) {
          throw e;
        }
        log.warn("Probe connection if it is {} failed: {}", protocol, e.getMessage());
        // Failures are chained, with each newer failure carrying the earlier ones.
        exception = exception == null ? e : ExceptionHelper.append(e, exception);
      } finally {
        socket.close();
      }
    }
    // The fallback exception is reached only if the protocol list is empty.
    throw exception != null ? exception : new IOException("Probe the protocol of connection failed");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ConnectionFactory that = (ConnectionFactory) o;

    // Equality uses only the normalized host:port, so two factories with different properties for
    // the same address are equal.
    return address != null ? address.equals(that.address) : that.address == null;
  }

  @Override
  public int hashCode() {
    return address != null ? address.hashCode() : 0;
  }

  public static String toHostPort(URI uri) {
    String scheme = uri.getScheme();
    String host;
    int port;
    // With no scheme there is no default port, so an address without an explicit port gives -1 and
    // returns null.
    if (scheme == null || scheme.length() == 0) {
      host = uri.getHost();
      port = uri.getPort();
    } else {
      host = uri.getHost();
      port = uri.getPort();
      if (port == -1 && "http".equals(scheme)) {
        port = 80;
      }
      if (port == -1 && "https".equals(scheme)) {
        port = 443;
      }
    }
    // Returns null instead of throwing; callers check the result.
    if (host == null || host.length() == 0 || port <= 0 || port > 65535) {
      return null;
    }
    return host + ":" + port;
  }

  ConnectionProtocol[] probeProtocols() {
    if (protocol == ConnectionProtocol.UNKNOWN) {
      // An unknown scheme tries plain TCP first, then the two encrypted protocols.
      return new ConnectionProtocol[]{
          ConnectionProtocol.TCP,
          ConnectionProtocol.TLS,
          ConnectionProtocol.GM_SSL};
    }
    if (protocol == ConnectionProtocol.SECRET
        || protocol == ConnectionProtocol.HTTPS) {
      return new ConnectionProtocol[]{
          ConnectionProtocol.TLS,
          ConnectionProtocol.GM_SSL};
    }
    return new ConnectionProtocol[]{protocol};
  }

  public static URI toURI(String address) {
    String regex = "(^[\\w+.:]*)//";
    final Pattern pattern = Pattern.compile(regex);
    final Matcher matcher = pattern.matcher(address);
    final URI uri;
    if (matcher.find() && address.startsWith(matcher.group(0))) {
      uri = URI.create(address);
    } else {
      uri = URI.create("//" + address);
    }
    return uri;
  }

  void connect(Socket socket) throws IOException {
    Args.notNull(socket, "socket");
    Args.notBlank(address, "address");
    try {
      log.debug("Connect to server {} with timeout {}ms", address, connectTimeout);
      long start = System.currentTimeMillis();
      // The connect timeout is in milliseconds, and 0 means wait without limit, as with
      // Socket.connect.
      socket.connect(convert(address), connectTimeout);
      log.trace("Socket read timeout {}ms", readTimeout);
      socket.setSoTimeout(readTimeout);
      log.trace("Socket enabled reuse address");
      socket.setReuseAddress(true);
      log.trace("Socket so linger is {}, timeout {}s", soLinger ? "enabled" : "disabled", soLingerTimeout);
      // The linger timeout is in seconds, as the log line says.
      socket.setSoLinger(soLinger, soLingerTimeout);
      log.trace("Socket TCP no delay enabled");
      socket.setTcpNoDelay(true);
      log.debug("Connect time-consuming {}ms.", System.currentTimeMillis() - start);
    } catch (IOException e) {
      // The socket is closed on any setup failure, so a half-configured socket is never left open.
      socket.close();
      log.warn("Connect to server {} failed: {} - {}", address, e.getClass().getSimpleName(), e.getMessage());
      throw e;
    }
  }

  InetSocketAddress convert(String address) {
    // The last colon separates the port, so the host part may itself contain colons.
    int index = address.lastIndexOf(":");
    // With no colon, index is -1, which gives an empty host and then a parse of the whole string
    // as the port.
    String host = address.substring(0, Math.max(0, index));
    int port = Integer.parseInt(address.substring(Math.min(address.length(), index + 1)));
    return new InetSocketAddress(host, Args.positive(port, "port"));
  }

}
