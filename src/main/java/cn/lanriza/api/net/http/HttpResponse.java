/*
 * Response message built by HttpRequest.read through createMessage, with its version and status
 * taken from the status line. It can in turn parse a received request.
 */
package cn.lanriza.api.net.http;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

public class HttpResponse extends HttpMessage<HttpResponse, HttpRequest> {

  private HttpResponseStatus status;

  public HttpResponseStatus status() {
    return status;
  }

  public HttpResponse status(HttpResponseStatus status) {
    this.status = status;
    return this;
  }

  /**
   * HTTP/1.1 404 Not Found gives version HTTP/1.1, status 404 and reason Not Found; a missing
   * reason phrase becomes empty.
   */
  HttpResponse initLine(String line) {
    int aStart = findNonSPLenient(line, 0);
    int aEnd = findSPLenient(line, aStart);
    String v = line.substring(aStart, aEnd);
    version = HttpVersion.valueOf(v);

    int bStart = findNonSPLenient(line, aEnd);
    int bEnd = findSPLenient(line, bStart);

    int cStart = findNonSPLenient(line, bEnd);
    int cEnd = findEndOfString(line);
    String s = line.substring(bStart, bEnd);
    String reasonPhrase = cStart < cEnd ? line.substring(cStart, cEnd) : "";
    status = HttpResponseStatus.valueOf(Integer.parseInt(s), reasonPhrase);
    return this;
  }

  @Override
  String encodeInitLine() {
    return null;
  }

  @Override
  HttpRequest createMessage(String initLine, HttpHeaders headers, byte[] content) {
    // headers runs before content, so a non-empty body replaces Content-Length in the parsed
    // headers with its actual length.
    return new HttpRequest()
        .initLine(initLine)
        .headers(headers)
        .content(content);
  }

}
