/*
 * Multi-valued header store keyed by trimmed, lowercased names, so every lookup ignores case and
 * surrounding spaces. append adds to a name's list of values, while replace swaps the whole list
 * for a single value. encode writes the store out as wire header lines.
 */
package cn.lanriza.api.net.http;

import cn.lanriza.api.Args;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpHeaders {

  private final Map<String, List<String>> headers = new HashMap<>();

  public boolean notContain(String name) {
    return !contain(name);
  }

  public boolean contain(String name) {
    Args.notBlank(name, "header name");
    return headers.containsKey(name.trim().toLowerCase());
  }

  /**
   * Matches only when one stored value equals the trimmed argument exactly, case included; a
   * header value of chunked, gzip does not match chunked.
   */
  public boolean containValue(String name, String value) {
    Args.notBlank(name, "header name");
    Args.notNull(value, "header value");
    return headers.containsKey(name.trim().toLowerCase()) &&
        headers.get(name.trim().toLowerCase()).contains(value.trim());
  }

  /**
   * Returns the stored list itself, or null when the name was never added.
   */
  public List<String> allValues(String name) {
    Args.notBlank(name, "header name");
    return headers.get(name.trim().toLowerCase());
  }

  public String firstValue(String name) {
    List<String> values = allValues(name);
    return values != null && !values.isEmpty() ? values.get(0) : null;
  }

  public HttpHeaders append(String name, String value) {
    Args.notBlank(name, "header name");
    Args.notNull(value, "head value");
    // Values are trimmed on append but not in replace.
    if (headers.get(name.trim().toLowerCase()) != null) {
      headers.get(name.trim().toLowerCase()).add(value.trim());
    } else {
      ArrayList<String> values = new ArrayList<>();
      values.add(value.trim());
      headers.put(name.trim().toLowerCase(), values);
    }
    return this;
  }

  public HttpHeaders replace(String name, String value) {
    Args.notBlank(name, "header name");
    Args.notNull(value, "head value");
    ArrayList<String> values = new ArrayList<>();
    values.add(value);
    headers.put(name.trim().toLowerCase(), values);
    return this;
  }

  /**
   * Names come out in sorted lowercase order, one line per value, each ended by CRLF; the blank
   * line that closes the header block is left to the caller.
   */
  public String encode() {
    List<String> keys = new ArrayList<>(headers.keySet());
    Collections.sort(keys);
    StringBuilder builder = new StringBuilder();
    for (String key : keys) {
      List<String> values = headers.get(key);
      if (values != null) {
        for (String value : values) {
          builder
              .append(capitalize(key))
              .append(": ")
              .append(value)
              .append("\r\n");
        }
      }
    }
    return builder.toString();
  }

  /**
   * Uppercases the first letter of each dash-separated part and drops empty parts: content-type
   * becomes Content-Type and x--date becomes X-Date.
   */
  public static String capitalize(String str) {
    if (str == null || str.length() == 0) {
      return str;
    }
    StringBuilder builder = new StringBuilder();
    String[] split = str.split("-");
    for (String s : split) {
      if (s.length() > 0) {
        builder.append(s.substring(0, 1).toUpperCase())
            .append(s.substring(1))
            .append("-");
      }
    }
    return builder.delete(builder.length() - 1, builder.length()).toString();
  }


  @Override
  public String toString() {
    return "HttpHeaders{"
        + "headers=" + headers
        + '}';
  }
}
