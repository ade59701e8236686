/*
 * Base for HTTP requests and responses that write themselves to a stream and parse their
 * counterpart back. write lays out the init line, CRLF, the header lines, a blank line and the
 * body in one buffer, keeps that buffer for logging and then sends it; subclasses supply the init
 * line. read uses Reader to pull the init line, the headers and the body from the stream. The
 * subclass then builds the opposite message type, and read copies this message's socket and pool
 * onto it when they are set. Defaults are HTTP/1.1, no headers and an empty body.
 */
package cn.lanriza.api.net.http;

import cn.lanriza.api.Args;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;
import cn.lanriza.api.net.Connection;
import cn.lanriza.api.net.Message;
import cn.lanriza.api.net.message.LoggedSupplier;
import cn.lanriza.api.net.message.SimpleLoggedSupplier;
import cn.lanriza.api.utils.Hex;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public abstract class HttpMessage<Request extends HttpMessage<?, ?>, Response extends HttpMessage<?, ?>> extends Message<Request, Response> {

  private static final Logger log = LoggerFactory.getLogger(HttpMessage.class);

  protected Authorization authorization;

  protected HttpHeaders headers;

  protected HttpVersion version;

  protected byte[] content;

  /**
   * Raw bytes this message last wrote or, for a message built by read, every byte read for it.
   */
  protected LoggedSupplier supplier;

  {
    headers = new HttpHeaders();
    version = HttpVersion.HTTP_1_1;
    content = new byte[0];
  }

  public HttpVersion version() {
    return version;
  }

  @SuppressWarnings({"unchecked"})
  public Request version(HttpVersion version) {
    this.version = Args.notNull(version, "version");
    return (Request) this;
  }

  @SuppressWarnings({"unchecked"})
  public Request authorization(Authorization authorization) {
    this.authorization = Args.notNull(authorization, "authorization");
    return (Request) this;
  }

  @SuppressWarnings("unchecked")
  public Request header(String name, String value) {
    this.headers.append(name, value);
    return (Request) this;
  }

  public HttpHeaders headers() {
    return headers;
  }

  public byte[] content() {
    return content;
  }

  @SuppressWarnings({"unchecked"})
  public Request content(byte[] content) {
    if (content != null && content.length > 0) {
      this.headers.replace("Content-Length", String.valueOf(content.length));
      this.content = content;
    }
    return (Request) this;
  }

  @Override
  public LoggedSupplier loggedSupplier() {
    return supplier;
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  protected Response read(InputStream stream) throws IOException {
    // Reader rejects a null socket, so read only works once sendingSocket is set.
    Reader reader = new Reader(stream, sendingSocket);
    String initLine = reader.readInitLine();
    HttpHeaders headers = reader.readHeaders();
    byte[] content;
    // Chunked decoding depends on this message's own version and on a Transfer-Encoding value
    // equal to chunked; otherwise the body length is Content-Length, or 0 when it is absent.
    boolean chunked = HttpVersion.HTTP_1_1.equals(version)
        && headers.containValue("Transfer-Encoding", "chunked");
    if (chunked) {
      content = reader.readChunkContent();
    } else {
      content = reader.readContent(getContentLength(headers));
    }
    Response response = createMessage(initLine, headers, content);
    response.supplier = new SimpleLoggedSupplier(reader.allMessage());
    if (sendingSocket != null) {
      response.sendingSocket(sendingSocket);
    }
    if (sendingPool != null) {
      response.sendingPool(sendingPool);
    }
    response.logRead(log);
    return response;
  }

  @Override
  protected void write(OutputStream stream) throws IOException {
    // The message is assembled in memory first, so the exact bytes sent are kept for logging and
    // reach the stream in one write.
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    outputStream.write(encodeInitLine().getBytes("US-ASCII"));
    outputStream.write("\r\n".getBytes());
    // encode ends each header with CRLF, and the CRLF after it is the blank line that closes the
    // header block.
    outputStream.write(headers.encode().getBytes("US-ASCII"));
    outputStream.write("\r\n".getBytes());
    outputStream.write(content);
    byte[] message = outputStream.toByteArray();
    this.supplier = new SimpleLoggedSupplier(message);
    logWrite(log);
    stream.write(message);
    stream.flush();
  }

  @SuppressWarnings({"unchecked"})
  abstract String encodeInitLine();

  @SuppressWarnings({"unchecked"})
  abstract Response createMessage(String initLine, HttpHeaders headers, byte[] content);

  @SuppressWarnings({"unchecked"})
  Request headers(HttpHeaders headers) {
    this.headers = Args.notNull(headers, "headers");
    return (Request) this;
  }

  /**
   * Repeated Content-Length values must agree after trimming: 12 and 12 give 12, while 12 and 13
   * throw. A non-numeric value also throws IOException.
   */
  int getContentLength(HttpHeaders headers) throws IOException {
    List<String> values = headers.allValues("Content-Length");
    if (values == null || values.isEmpty()) {
      return 0;
    }
    String size = values.get(0).trim();
    for (int i = 1; i < values.size(); i++) {
      if (!size.equals(values.get(i).trim())) {
        throw new IOException("Multiple Content-Length values found " + values);
      }
    }
    try {
      return Integer.parseInt(size);
    } catch (NumberFormatException e) {
      throw new IOException("Can not format string " + size + " to number");
    }
  }

  /**
   * Find the index of the first character in {@code sb} starting at {@code fromIndex} that is not a
   * lenient separator: space (32), tab (9), vertical tab (11), form feed (12) or carriage return (13).
   * Throws IllegalArgumentException if any other whitespace character is found first.
   *
   * @param sb        the string to search.
   * @param fromIndex the index to start the search from.
   * return the index of the first non-separator character.
   * If there is none, this is {@code sb.length()}.
   */
  static int findNonSPLenient(String sb, int fromIndex) {
    int result;
    for (result = fromIndex; result < sb.length(); result++) {
      char c = sb.charAt(result);
      if (isSPLenient(c)) {
        continue;
      }
      if (Character.isWhitespace(c)) {
        throw new IllegalArgumentException("Invalid separator, only support SP 0x20 0x09 0x0B 0x0C 0x0D");
      }
      return result;
    }
    return sb.length();
  }

  /**
   * Find the index of the first lenient separator character in {@code sb} starting at {@code fromIndex}.
   *
   * @param sb        the string to search.
   * @param fromIndex the index to start the search from.
   * return the index of the first separator character.
   * If there is none, this is {@code sb.length()}.
   */
  static int findSPLenient(String sb, int fromIndex) {
    int result;
    for (result = fromIndex; result < sb.length(); result++) {
      char c = sb.charAt(result);
      if (isSPLenient(c)) {
        return result;
      }
    }
    return sb.length();
  }

  static boolean isSPLenient(char c) {
    return c == 0x20 || c == 0x09 || c == 0x0B || c == 0x0C || c == 0x0D;
  }

  /**
   * return the index just after the last non-whitespace character, or 0 if there is none
   */
  static int findEndOfString(String sb) {
    int result;
    for (result = sb.length() - 1; result > 0; result--) {
      if (!Character.isWhitespace(sb.charAt(result))) {
        return result + 1;
      }
    }
    return 0;
  }

  /**
   * Incremental reader over one stream. cache holds every byte received so far and pos marks the
   * first byte not yet consumed, so line reads and body reads share bytes that arrived in the same
   * network read.
   */
  static class Reader {

    private static final Logger log = LoggerFactory.getLogger(Reader.class);

    private final InputStream stream;
    private final ByteArrayOutputStream cache = new ByteArrayOutputStream();
    private final byte[] buffer = new byte[2048];
    private final Connection sendingClient;
    private int pos = 0;

    public Reader(InputStream stream, Connection sendingClient) {
      this.stream = Args.notNull(stream, "stream");
      this.sendingClient = Args.notNull(sendingClient, "sendingClient");
    }

    /**
     * Scans the cache from pos for CRLF, reading up to 2048 more bytes at a time until one
     * appears. The returned line excludes the CRLF and pos moves past it; a stream that ends first
     * throws EOFException.
     */
    public String readLine() throws IOException {
      int end = -1;
      for (; ; ) {
        byte[] content = cache.toByteArray();
        // Stops one byte short of the end, because a trailing CR needs the next byte to be read
        // before it can match.
        for (int i = pos; i < cache.size() - 1; i++) {
          if (content[i] == '\r' && content[i + 1] == '\n') {
            end = i;
            break;
          }
        }
        if (end == -1) {
          int size = stream.read(buffer);
          if (size == -1) {
            throw new EOFException("Can not read any message");
          }
          if (log.isTraceEnabled()) {
            log.trace("{} read message: {}", sendingClient, Hex.dump(buffer, 0, size));
          }
          cache.write(buffer, 0, size);
        } else {
          break;
        }
      }
      byte[] line = new byte[end - pos];
      System.arraycopy(cache.toByteArray(), pos, line, 0, line.length);
      pos = end + 2;
      return new String(line, "US-ASCII");
    }

    public String readInitLine() throws IOException {
      String line = readLine();
      log.trace("{} read http init line: {}", sendingClient, line);
      return line;
    }

    HttpHeaders readHeaders() throws IOException {
      List<String> lines = new ArrayList<>();
      String line;
      // Header lines end at the first empty line, which readLine returns for a bare CRLF.
      while ((line = readLine()) != null && line.length() > 0) {
        log.trace("{} read header line: {}", sendingClient, line);
        lines.add(line);
      }
      HttpHeaders headers = new HttpHeaders();
      for (String l : lines) {
        int index = l.indexOf(":");
        if (index == -1) {
          throw new IllegalArgumentException("Can not decode header " + l + ", No colon found");
        }
        // The line is split at the first colon only, so X-Id: a:b gives name X-Id and value a:b
        // once append trims them.
        String name = l.substring(0, index);
        String value = index == l.length() ? "" : l.substring(index + 1);
        headers.append(name, value);
      }
      return headers;
    }

    byte[] readChunkContent() throws IOException {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      // chunk size
      int size;
      // Each size line is parsed as bare hex, so 1a means 26 bytes. A zero size ends the loop, and
      // the line after it is consumed as the closing blank line.
      while ((size = Integer.parseInt(readLine(), 16)) > 0) {
        outputStream.write(readContent(size));
        readLine();  // CRLF after chunk data
      }
      readLine();
      return outputStream.toByteArray();
    }

    byte[] readContent(int size) throws IOException {
      Args.notNegative(size, "content size");
      // Serves the body straight from the cache when earlier reads already brought all of it in.
      if (cache.size() - pos >= size) {
        byte[] content = new byte[size];
        System.arraycopy(cache.toByteArray(), pos, content, 0, size);
        pos += size;
        return content;
      }
      // The socket's read timeout also caps the total time spent gathering this body, measured
      // from here.
      int timeout = sendingClient.socket().getSoTimeout();
      long readStart = System.currentTimeMillis();
      while (cache.size() - pos < size) {
        int len = stream.read(buffer);
        if (len == -1) {
          throw new EOFException(sendingClient + " read " + size + " bytes data, but the stream ended");
        }
        if (log.isTraceEnabled()) {
          log.trace("{} read message: {}", sendingClient, Hex.dump(buffer, 0, len));
        }
        cache.write(buffer, 0, len);
        // A timeout of 0 waits without limit, as the socket does.
        if (timeout > 0 && System.currentTimeMillis() - readStart >= timeout && size != cache.size() - pos) {
          throw new SocketTimeoutException(sendingClient + " read " + size + " bytes data timeout (" + timeout + "ms)");
        }
      }
      byte[] content = new byte[size];
      System.arraycopy(cache.toByteArray(), pos, content, 0, size);
      pos += size;
      return content;
    }

    /**
     * Every byte pulled from the stream, including any beyond the parsed message.
     */
    public byte[] allMessage() {
      return cache.toByteArray();
    }

  }

}
