/*
 * Contract for signing a request and checking whether a request's credentials are valid.
 */
package cn.lanriza.api.net.http;

public interface Authorization {

  void sign(HttpRequest request);

  boolean verify(HttpRequest request);

}
