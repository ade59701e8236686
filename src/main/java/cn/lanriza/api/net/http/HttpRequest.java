/*
 * Request message that defaults to POST, fills in missing headers, signs itself when an
 * Authorization is set and then writes itself. HttpResponse.createMessage also builds one from a
 * received request line. request hands the message to a connection made from its URI and returns
 * what probe yields, cast to HttpResponse.
 */
package cn.lanriza.api.net.http;

import cn.lanriza.api.Args;
import cn.lanriza.api.net.ConnectionFactory;
import cn.lanriza.api.net.ConnectionProperties;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

public class HttpRequest extends HttpMessage<HttpRequest, HttpResponse> {

  private static final char SLASH = '/';

  private HttpMethod method = HttpMethod.POST;
  private URI uri;

  public static HttpRequest of() {
    return new HttpRequest();
  }

  public URI uri() {
    return uri;
  }

  public HttpRequest uri(String uri) {
    this.uri = URI.create(Args.notBlank(uri, "uri"));
    return this;
  }

  public HttpRequest uri(URI uri) {
    this.uri = Args.notNull(uri, "uri");
    return this;
  }

  public HttpMethod method() {
    return method;
  }

  public HttpRequest method(HttpMethod method) {
    this.method = Args.notNull(method, "method");
    return this;
  }

  public HttpResponse request() throws IOException {
    return request(new ConnectionProperties());
  }

  public HttpResponse request(ConnectionProperties configurator) throws IOException {
    // Returns null when ConnectionFactory finds no host and port in the URI; uri must be set
    // before calling.
    return ConnectionFactory.toHostPort(ConnectionFactory.toURI(uri.toASCIIString())) != null ?
        (HttpResponse) ConnectionFactory.of(uri.toASCIIString(), configurator).probe(this) : null;
  }

  @Override
  protected void write(OutputStream stream) throws IOException {
    // prepare for sending
    if (this.headers.notContain("Connection")) {
      // Keep-alive only when a pool is attached and reports keepAlive; otherwise close.
      this.headers.append("Connection", sendingPool != null && sendingPool.keepAlive() ? "keep-alive" : "close");
    }
    if (this.headers.notContain("Content-Type")) {
      this.headers.append("Content-Type", "application/json");
    }
    if (this.headers.notContain("Host")) {
      // Host is built from sendingSocket, so the socket must be set before writing.
      this.headers.append("Host", sendingSocket.remoteAddress() + ":" + sendingSocket.remotePort());
    }
    // Signing runs after the defaults, so signed headers have their final values. It also runs
    // before super.write, since signing may change the body and headers.
    if (authorization != null) {
      this.authorization.sign(this);
    }
    if (this.headers.containValue("Connection", "close")) {
      closeConnect(true);
    }
    super.write(stream);
  }

  /**
   * Parses METHOD URI VERSION split by lenient separators: GET /a?b=1 HTTP/1.1 gives method GET,
   * URI /a?b=1 and version HTTP/1.1.
   */
  HttpRequest initLine(String line) {
    int aStart = findNonSPLenient(line, 0);
    int aEnd = findSPLenient(line, aStart);
    String m = line.substring(aStart, aEnd);
    method = HttpMethod.valueOf(m);

    int bStart = findNonSPLenient(line, aEnd);
    int bEnd = findSPLenient(line, bStart);
    String u = line.substring(bStart, bEnd);
    uri = URI.create(u);

    int cStart = findNonSPLenient(line, bEnd);
    int cEnd = findEndOfString(line);
    String v = line.substring(cStart, cEnd);
    version = HttpVersion.valueOf(v);
    return this;
  }

  @Override
  String encodeInitLine() {
    if (uri == null
        || uri.toASCIIString().length() == 0
        || uri.getPath() == null
        || uri.getPath().trim().length() == 0) {
      return method + " " + SLASH + " " + version.text();
    }
    if (uri.getQuery() == null || uri.getQuery().length() == 0) {
      return method + " " + uri.getPath() + " " + version.text();
    }
    return method + " " + uri.getPath() + "?" + uri.getQuery() + " " + version.text();
  }

  @Override
  HttpResponse createMessage(String initLine, HttpHeaders headers, byte[] content) {
    // content runs before headers, so the Content-Length it sets lands in a store that headers
    // then replaces; the received headers stay as parsed.
    return new HttpResponse()
        .initLine(initLine)
        .content(content)
        .headers(headers);
  }

}
