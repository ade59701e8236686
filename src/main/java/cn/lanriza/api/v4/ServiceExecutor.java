package cn.lanriza.api.v4;

import cn.lanriza.api.Args;
import com.google.gson.Gson;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;
import io.netty.handler.codec.http.HttpMethod;
import cn.lanriza.api.net.http.HttpRequest;
import cn.lanriza.api.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class ServiceExecutor {

	private static final Logger log = LoggerFactory.getLogger(ServiceExecutor.class);

	private static final Gson JSON = Utils.gson;

	final ServiceClient client;
	private final HttpRequest request = new HttpRequest();
	private String uri = "/";
	private final Map<String, String> parameters = new HashMap<>();

	/**
	 * Creates a new instance of a {@link ServiceExecutor}.
	 *
	 * @param client The {@link ServiceClient}
	 */
	public static ServiceExecutor of(ServiceClient client) {
		return new ServiceExecutor(client);
	}

	public ServiceExecutor(ServiceClient client) {
		this.client = Args.notNull(client, "client");
	}

	/**
	 * Sets the method to GET and the Uri.
	 *
	 * @param uri The service name.
	 */
	public ServiceExecutor get(String uri) {
		log.debug("Set GET {}", uri);
		Args.notBlank(uri, "uri");
		this.request.method(HttpMethod.GET);
		this.uri = formatURI(uri);
		return this;
	}

	/**
	 * Sets the method to POST and the Uri.
	 *
	 * @param uri The service name.
	 */
	public ServiceExecutor post(String uri) {
		log.debug("Set POST {}", uri);
		Args.notBlank(uri, "uri");
		this.request.method(HttpMethod.POST);
		this.uri = formatURI(uri);
		return this;
	}

	/**
	 * Adds a header to this request.
	 *
	 * @param name The header's name.
	 * @param value The header's value.
	 */
	public ServiceExecutor addHeader(String name, String value) {
		request.header(name, value);
		return this;
	}

	public ServiceExecutor addParameter(String name, String value) {
		// Blank names or values are rejected, and a repeated name replaces the earlier value
		// because parameters live in a map.
		parameters.put(Args.notBlank(name, "parameter name"), Args.notBlank(value, "parameter value"));
		return this;
	}

	public ServiceExecutor setContent(Object content) {
		Args.notNull(content, "request body content");
		try {
			// Strings and byte arrays are sent as they are; any other object is serialized to
			// JSON, so a String is never quoted as JSON here.
			if (content instanceof String) {
				request.content(content.toString().getBytes("UTF-8"));
			} else if (content instanceof byte[]) {
				request.content((byte[]) content);
			} else {
				request.content(JSON.toJson(content).getBytes("UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return this;
	}

	/**
	 * Execute service. 发送HTTP请求，并返回HTTP响应内容.
	 *
	 * @return The response body byte array .
	 */
	public byte[] response() {
		try {
			// The "?" is appended to the field itself, so a second call sees it already present
			// and does not add another; every parameter is encoded again on each call.
			if (parameters.size() > 0 && !uri.contains("?")) {
				uri += "?"; // first parameter
			}
			StringBuilder builder = new StringBuilder(uri);
			for (Entry<String, String> entry : parameters.entrySet()) {
				// A "&" goes before every parameter except one directly after "?", so "/a?x=1"
				// gains "&y=2" while "/a?" gains just "y=2".
				if (builder.charAt(builder.length() - 1) != '?') {
					builder.append("&");
				}
				builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			this.request.uri(builder.toString());
			return client.execute(this.request);
		} catch (RuntimeException e) {
			// Logs the URI already set on the request, which for a first call that failed before
			// line 121 is whatever the request held before.
			log.warn("execute service {} failed", this.request.uri(), e);
			throw e;
		} catch (IOException e) {
			log.warn("execute service {} failed", this.request.uri(), e);
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Execute a service request returns the specified type of response content.
	 * @param responseType The response body corresponds to Java type
	 * @param <T> type
	 * @return The service return result is converted to the specified type.
	 */
	public <T> T response(Class<T> responseType) {
		byte[] content = response();
		if (responseType == String.class) {
			// The client hands the body on as UTF-8.
			return (T) new String(content, StandardCharsets.UTF_8);
		}
		if (responseType == byte[].class) {
			return (T) content;
		}
		return JSON.fromJson(new String(content, StandardCharsets.UTF_8), responseType);
	}

	public <T> T response(Type typeOfT) {
		byte[] content = response();
		return JSON.fromJson(new String(content, StandardCharsets.UTF_8), typeOfT);
	}

	/**
	 * 规范URI.
	 * @param uri uri
	 * @return 规范URI，如果是绝对地址，原样返回，否则补首斜杠
	 */
	String formatURI(String uri) {
		// URI.create throws IllegalArgumentException for syntax it rejects, such as spaces, so get
		// and post fail before the method is stored.
		URI u = URI.create(uri);
		// Only a URI with both a scheme and a host is left as it is; anything else gets a leading
		// slash, so "E150" becomes "/E150".
		if (u.getScheme() != null && u.getHost() != null) { // absolute URL
			return uri;
		} else { // relative URL
			return uri.startsWith("/") ? uri : "/" + uri;
		}
	}

}
