/*
 * Signs and verifies HTTP requests with HMAC-SM3. The canonical request joins the method, the
 * path, the sorted query, the chosen header lines, the signed-header list and the body's SM3 hex.
 * Its SM3 hex, together with the algorithm name and x-date, forms the string that is HMAC'd with
 * the secret key. sign first fills an empty body and a missing x-date, because both are signed,
 * then stores the result as Authorization. verify rebuilds the value from the request and compares
 * it.
 */
package cn.lanriza.api.net.http;

import cn.lanriza.api.Args;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;
import cn.lanriza.api.utils.Hex;
import cn.lanriza.api.utils.SM3;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

public class AKSKAuthorization implements Authorization {
  
  private static final Logger log = LoggerFactory.getLogger(AKSKAuthorization.class);
  
  private static final String LINE_SEPARATOR = "\n";
  
  private static final String SIGNING_ALGORITHM = "HMAC-SM3";
  
  private static final String X_DATE = "x-date";
  
  /**
   * Header names to sign; the canonical header lines and SignedHeaders both come from this set, so
   * signer and verifier need the same set.
   */
  private final Set<String> enabledHeaders;
  
  private final String accessKey;
  
  private final String secretKey;
  
  public static AKSKAuthorization of(String accessKey, String secretKey) {
    return new AKSKAuthorization(accessKey, secretKey);
  }
  
  /**
   * Content-Type and Host get defaults in HttpRequest.write before signing, and sign supplies
   * x-date.
   */
  public AKSKAuthorization(String accessKey, String secretKey) {
    this.accessKey = Args.notBlank(accessKey, "accessKey");
    this.secretKey = Args.notBlank(secretKey, "secretKey");
    this.enabledHeaders = new HashSet<>();
    this.enabledHeaders.add("Content-Type");
    this.enabledHeaders.add("Host");
    this.enabledHeaders.add(X_DATE);
  }
  
  public AKSKAuthorization(String accessKey, String secretKey,
                           Set<String> enabledHeaders) {
    this.accessKey = Args.notBlank(accessKey, "accessKey");
    this.secretKey = Args.notBlank(secretKey, "secretKey");
    // The set is kept as given, not copied.
    this.enabledHeaders = Args.notNull(enabledHeaders, "enabledHeaders");
  }
  
  @Override
  public void sign(HttpRequest request) {
    // An empty body becomes the two bytes {}, and content() updates Content-Length to 2, so the
    // hashed body and the sent body agree.
    if (request.content == null || request.content.length == 0) {
      request.content(new byte[]{'{', '}'});
    }
    // An existing x-date is kept; otherwise the current time goes in as a compact UTC timestamp
    // with a literal T and Z.
    if (request.headers.notContain(X_DATE)) {
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      request.headers.append(X_DATE, format.format(new Date()));
    }
    request.headers.replace("Authorization", calculate(request));
  }
  
  @Override
  public boolean verify(HttpRequest request) {
    // MessageDigest.isEqual compares without stopping at the first differing byte; a missing
    // Authorization header fails at once.
    return request.headers.contain("Authorization")
        && MessageDigest.isEqual(request.headers.firstValue("Authorization").getBytes(StandardCharsets.UTF_8),
        calculate(request).getBytes(StandardCharsets.UTF_8));
  }
  
  public String accessKey() {
    return accessKey;
  }
  
  public String secretKey() {
    return secretKey;
  }
  
  /**
   * Keeps two characters at each end and stars the rest: for abcdefgh one space is padded to width
   * 4, so the result is ab****gh. Null and keys of four or fewer characters return unchanged.
   */
  public static String blockSecretKey(String secretKey) {
    if (secretKey != null && secretKey.length() > 4) {
      return String.format("%s%" + (secretKey.length() - 4) + "s%s", secretKey.substring(0, 2), " ", secretKey.substring(secretKey.length() - 2)).replaceAll(" ", "*");
    }
    return secretKey;
  }
  
  String calculate(HttpRequest request) {
    String hashedCanonicalRequest = getHashedCanonicalRequest(request);
    log.trace("Canonical request SM3 digest: {}", hashedCanonicalRequest);
    // Three lines: the algorithm name, the request's x-date and the hex canonical-request hash;
    // the HMAC of this, in lowercase hex, becomes Signature.
    String stringToSign = SIGNING_ALGORITHM + LINE_SEPARATOR +
        request.headers.firstValue(X_DATE) + LINE_SEPARATOR +
        hashedCanonicalRequest;
    log.trace("HMAC message:\n{}", stringToSign);
    byte[] sign = SM3.hmac(secretKey.getBytes(), stringToSign.getBytes());
    return String.format("%s AccessKey=%s, SignedHeaders=%s, Signature=%s",
        SIGNING_ALGORITHM,
        accessKey,
        stringifySignedHeaders(),
        Hex.encode(sign).toLowerCase());
  }
  
  /**
   * Sorts the names as given, then lowercases them and joins them with semicolons; the default set
   * gives content-type;host;x-date.
   */
  private String stringifySignedHeaders() {
    StringBuilder headers = new StringBuilder();
    ArrayList<String> signedHeaders = new ArrayList<>(enabledHeaders);
    Collections.sort(signedHeaders);
    Iterator<String> iterator = signedHeaders.iterator();
    while (iterator.hasNext()) {
      String next = iterator.next();
      headers.append(next.toLowerCase(Locale.ENGLISH));
      if (iterator.hasNext()) {
        headers.append(";");
      }
    }
    return headers.toString();
  }
  
  private String getHashedCanonicalRequest(HttpRequest request) {
    String canonicalRequest = createCanonicalRequest(request);
    SM3 sm3 = new SM3();
    byte[] bytes = canonicalRequest.getBytes();
    log.trace("Canonical request Bin:\n{}", canonicalRequest);
    sm3.update(bytes);
    byte[] digest = sm3.doFinal();
    return Hex.encode(digest).toLowerCase(Locale.ENGLISH);
  }
  
  private String createCanonicalRequest(HttpRequest request) {
    try {
      String path = request.uri().getPath() == null ? "/" : request.uri().getPath();
      // A missing path means /, and a trailing slash is always added, so /api/v1 and /api/v1/ sign
      // the same.
      path = path.endsWith("/") ? path : path + "/";
      // The header block already ends in a newline, so a blank line comes before the signed-header
      // list.
      return request.method().name() + LINE_SEPARATOR +
          path + LINE_SEPARATOR +
          getCanonicalQueryString(request) + LINE_SEPARATOR +
          getCanonicalHeaders(request.headers) + LINE_SEPARATOR +
          stringifySignedHeaders() + LINE_SEPARATOR +
          getRequestPayload(request.content);
    } catch (Exception e) {
      // Failures such as an unset URI surface as IllegalStateException.
      throw new IllegalStateException("Get canonical request failed", e);
    }
  }
  
  private String getCanonicalQueryString(HttpRequest request) {
    String query = request.uri().getQuery();
    if (query == null || query.length() == 0) {
      return "";
    }
    // URI.getQuery is already decoded. Pairs split at the first = and sort by key, so b=2&a=1&c
    // gives a=1&b=2&c=, and a repeated key keeps its last value.
    String[] entities = query.split("&");
    SortedMap<String, String> sorted = new TreeMap<>();
    for (String entity : entities) {
      if (entity == null || entity.length() == 0) {
        continue;
      }
      String[] kv = entity.split("=", 2);
      sorted.put(kv[0], kv.length == 2 ? kv[1] : "");
    }
    StringBuilder canonicalQueryString = new StringBuilder();
    Iterator<Map.Entry<String, String>> iterator = sorted.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, String> entry = iterator.next();
      canonicalQueryString
          .append(entry.getKey())
          .append("=")
          .append(entry.getValue() == null ? "" : entry.getValue());
      if (iterator.hasNext()) {
        canonicalQueryString.append("&");
      }
    }
    return canonicalQueryString.toString();
  }
  
  private String getCanonicalHeaders(HttpHeaders headers) {
    StringBuilder canonicalHeaders = new StringBuilder();
    ArrayList<String> signedHeaders = new ArrayList<>(enabledHeaders);
    Collections.sort(signedHeaders);
    for (String headerName : signedHeaders) {
      // Lookup ignores case through HttpHeaders; a missing header is signed with an empty value.
      String header = headers.firstValue(headerName);
      canonicalHeaders
          .append(headerName.trim().toLowerCase(Locale.ENGLISH))
          .append(":")
          .append(header == null ? "" : header.trim())
          .append(LINE_SEPARATOR);
    }
    return canonicalHeaders.toString();
  }
  
  private String getRequestPayload(byte[] content) {
    SM3 sm3 = new SM3();
    sm3.update(content);
    byte[] digest = sm3.doFinal();
    return Hex.encode(digest).toLowerCase();
  }
  
}
