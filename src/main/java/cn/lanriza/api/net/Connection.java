package cn.lanriza.api.net;

import cn.lanriza.api.Args;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.TimeUnit;

/**
 * Connection wraps a socket to send messages and close it.
 *
 * @see ConnectionPool
 */
public class Connection implements IClient, Comparable<Connection> {

  private static final Logger log = LoggerFactory.getLogger(Connection.class);

  /**
   * The creation time fixes ordering in compareTo, and getAliveTime counts from it.
   */
  private final long createTimestamp = System.currentTimeMillis();
  /**
   * Updated only after a successful read, so a failed send does not reset the idle time.
   */
  private long lastAccessTimestamp = System.currentTimeMillis();

  private final String localAddress;
  private final int localPort;
  private final String remoteAddress;
  private final int remotePort;
  private final Socket socket;

  private String poolID;

  Connection(Socket socket) {
    Args.notNull(socket, "socket");
    this.socket = socket;
    // The addresses are read once here, so toString still works after the socket is closed.
    this.localAddress = socket.getLocalAddress().getHostAddress();
    this.localPort = socket.getLocalPort();
    this.remoteAddress = socket.getInetAddress().getHostAddress();
    this.remotePort = socket.getPort();
  }

  /**
   * Send message to server.
   *
   * @param message {@link Message} message to send.
   * @return {@link Message} return message.
   * @throws IOException The error message returned by the connection to the server.
   */
  public <Request extends Message<?, ?>, Response extends Message<?, ?>>
      Response send(Request message) throws IOException {
    Args.notNull(message, "message");
    // The message records which connection carries it before any bytes are written.
    message.sendingSocket(this);
    long start = System.currentTimeMillis();
    SocketException exception = null;
    // A write-side socket error is held back so the read is still tried; a reply can arrive even
    // when the write reported a failure.
    try {
      message.write(socket.getOutputStream());
    } catch (SocketException e) {
      exception = e;
    }
    log.debug("{} write message time-consuming {}ms", this,
        System.currentTimeMillis() - start);
    try {
      final Response response = (Response) message.read(socket.getInputStream());
      lastAccessTimestamp = System.currentTimeMillis();
      long consuming = lastAccessTimestamp - start;
      // The time covers both write and read, e.g. a 2 ms write plus an 8 ms read is recorded as 10
      // ms.
      message.timeConsuming(consuming, TimeUnit.MILLISECONDS);
      log.info("{} send and receive message time-consuming {}ms", this, consuming);
      return (Response) response.timeConsuming(consuming, TimeUnit.MILLISECONDS);
    } catch (IOException e) {
      // When both write and read fail, the read error is thrown with the write error appended to
      // it.
      if (exception != null) {
        throw ExceptionHelper.append(e, exception);
      }
      throw e;
    }
  }

  /**
   * Close socket.
   */
  public void close() {
    try {
      log.trace("Close {}", this);
      socket.close();
    } catch (IOException e) {
      log.warn("Close {} failed: {}", this, e.getMessage());
    }
  }

  /**
   * The time the connection survived.
   *
   * @return connection alive time
   */
  public long getAliveTime() {
    return System.currentTimeMillis() - createTimestamp;
  }

  /**
   * The time the connection was idle.
   *
   * @return connection idle time
   */
  public long getIdleTime() {
    return System.currentTimeMillis() - lastAccessTimestamp;
  }

  @Override
  public String toString() {
    return localAddress + ":" + localPort + " > " + remoteAddress + ":" + remotePort;
  }

  public int compareTo(Connection o) {
    // A null argument sorts after this connection.
    if (o == null) {
      return -1;
    }
    return Long.valueOf(this.createTimestamp).compareTo(o.createTimestamp);
  }

  /**
   * The connection pool id that belongs to.
   *
   * @return pool id
   */
  public String pool() {
    return this.poolID;
  }

  /**
   * Sets connection pool id.
   *
   * @param id pool id
   * @return this
   */
  public Connection pool(String id) {
    this.poolID = id;
    return this;
  }

  /**
   * Returns the local address.
   */
  public String localAddress() {
    return localAddress;
  }

  /**
   * Returns the local port.
   */
  public int localPort() {
    return localPort;
  }

  /**
   * Returns the remote host address.
   */
  public String remoteAddress() {
    return remoteAddress;
  }

  /**
   * Returns the remote port.
   */
  public int remotePort() {
    return remotePort;
  }

  /**
   * Returns a socket of this connection.
   *
   * @return {@link Socket}
   */
  public Socket socket() {
    return socket;
  }
}
