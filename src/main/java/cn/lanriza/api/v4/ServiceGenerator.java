/*
 * Turns an interface into a dynamic proxy whose methods each send one POST service request through
 * a ServiceClient. generate reads every declared method once into a MethodMetadata, stored by
 * Method in a shared map. The invocation handler then looks up that metadata, creates an executor
 * with client.newCall(), and fills query parameters, headers and body in that order before
 * sending. The response is either decoded whole into the method's generic return type or, when the
 * method carries a Body Param, one field is read out of a JSON object. Bad method declarations
 * throw while generate builds metadata, before any proxy exists.
 */
package cn.lanriza.api.v4;

import cn.lanriza.api.Args;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;
import java.util.Base64;
import cn.lanriza.api.utils.Hex;
import cn.lanriza.api.utils.Utils;
import cn.lanriza.api.v4.annotation.ArrayBody;
import cn.lanriza.api.v4.annotation.FieldType;
import cn.lanriza.api.v4.annotation.Headers;
import cn.lanriza.api.v4.annotation.Param;
import cn.lanriza.api.v4.annotation.Path;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public final class ServiceGenerator {
	private static final Logger log = LoggerFactory.getLogger(ServiceGenerator.class);

	private static final String SERVICE = "service";

	private static final Gson gson = Utils.gson;

	private final ServiceClient client;
	/**
	 * Filled by generate before the proxy is created; methods not declared directly on the
	 * interface get no entry and take the fallback path in the handler.
	 */
	private final Map<Method, MethodMetadata> metadata = new HashMap<>();

	public ServiceGenerator(ServiceClient client) {
		this.client = Args.notNull(client, "ServiceClient");
	}

	/**
	 * Delegates to ServiceClient.generateService; no ServiceGenerator instance or its client is
	 * used here.
	 */
	public static <T> T create(Class<T> clazz) {
		return ServiceClient.generateService(clazz);
	}

	/**
	 * 生成接口代理实例.
	 */
	public <T> T generate(final Class<T> clazz) {
		Method[] methods = clazz.getDeclaredMethods();
		for (Method method : methods) {
			metadata.put(method, new MethodMetadata(method));
		}

		InvocationHandler handler = new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				log.debug("Invoke method {}", method.toGenericString());
				MethodMetadata md = metadata.get(method);
				// toString, equals and hashCode are Object's, not services: the proxy answers them itself
				if (md == null) {
					// equals is answered by identity with the proxy; any other unmapped call runs
					// on the handler object itself, so hashCode and toString come from the
					// handler.
					return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
				}
				// The service name becomes the URI, which formatURI prefixes with a slash, so
				// "E150" is posted to "/E150".
				ServiceExecutor executor = client.newCall().post(md.serviceName);

				setParameter(md, executor, args);
				setHeader(md, executor, args);
				setContent(md, executor, args);

				if (md.responseField != null) {
					JsonObject object = executor.response(JsonObject.class);
					// A field absent from the response object yields null rather than an
					// exception.
					if (object.has(md.responseField.value().trim())) {
						// For byte[] returns the field is first read as a string, then converted:
						// B642BIN decodes Base64, HEX2BIN decodes hex, and any other mode takes
						// the string's bytes in the platform charset.
						if (method.getReturnType() == byte[].class) {
							String o = gson.fromJson(object.get(md.responseField.value().trim()), String.class);
							switch (md.responseField.convert()) {
							case B642BIN:
								return Base64.getDecoder().decode(o);
							case HEX2BIN:
								return Hex.decode(o);
							default:
								return o.getBytes();
							}
						}
						// Uses the raw return class, so type arguments of a generic return type
						// are not seen here, unlike the whole-body path below.
						return gson.fromJson(object.get(md.responseField.value().trim()), method.getReturnType());
					} else {
						return null;
					}
				} else {
					return executor.response(method.getGenericReturnType());
				}
			}
		};

		return (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[]{clazz}, handler);
	}

	/**
	 * Null arguments are skipped, so optional parameters drop out of the query; others go through
	 * String.valueOf and addParameter's notBlank checks.
	 */
	void setParameter(MethodMetadata metadata, ServiceExecutor executor, Object[] args) {
		if (!metadata.parameterIndex.isEmpty()) {
			for (Entry<Integer, String> index : metadata.parameterIndex.entrySet()) {
				if (args[index.getKey()] != null) {
					executor.addParameter(index.getValue(), String.valueOf(args[index.getKey()]));
				}
			}
		}
	}

	/**
	 * Fixed headers from the Headers annotation are added before the per-call header arguments.
	 */
	void setHeader(MethodMetadata metadata, ServiceExecutor executor, Object[] args) {
		if (!metadata.fixedHeaders.isEmpty()) {
			for (Entry<String, String> header : metadata.fixedHeaders.entrySet()) {
				executor.addHeader(header.getKey(), header.getValue());
			}
		}
		if (!metadata.headerIndex.isEmpty()) {
			for (Entry<Integer, String> index : metadata.headerIndex.entrySet()) {
				if (args[index.getKey()] != null) {
					executor.addHeader(index.getValue(), String.valueOf(args[index.getKey()]));
				}
			}
		}
	}

	void setContent(MethodMetadata metadata, ServiceExecutor executor, Object[] args) {
		// A non-null unannotated argument replaces the field-by-field body: it is serialised to a
		// JSON string, which setContent then sends as UTF-8 bytes.
		if (metadata.requestBodyIndex != -1 && args[metadata.requestBodyIndex] != null) {
			executor.setContent(gson.toJson(args[metadata.requestBodyIndex]));
		} else {
			// With no Body fields, or all of them null, the body is the empty object "{}".
			JsonObject object = new JsonObject();
			for (Entry<Integer, Param> index : metadata.requestFieldIndex.entrySet()) {
				Object o = args[index.getKey()];
				if (o == null) {
					continue;
				}
				if (o instanceof byte[]) {
					// CONST sends the bytes as a platform-charset string, BIN2HEX as hex, and any
					// other mode as Base64, so {1, 2} becomes "AQI=".
					switch (index.getValue().convert()) {
					case CONST:
						object.add(index.getValue().value().trim(), new JsonPrimitive(new String((byte[]) o)));
						break;
					case BIN2HEX:
						object.add(index.getValue().value().trim(), new JsonPrimitive(Hex.encode((byte[]) o)));
						break;
					default:
						object.add(index.getValue().value().trim(), new JsonPrimitive(Base64.getEncoder().encodeToString((byte[]) o)));
						break;
					}
				} else {
					object.add(index.getValue().value().trim(), gson.toJsonTree(o));
				}
			}
			// ArrayBody wraps the single object in a one-element array, e.g. [{"a":1}].
			if (metadata.isArrayBody) {
				JsonArray array = new JsonArray();
				array.add(object);
				executor.setContent(array);
			} else {
				executor.setContent(object);
			}
		}
	}

	/**
	 * 每个方法一个MethodMetadata.
	 */
	static class MethodMetadata {
		final String serviceName;
		final boolean isArrayBody;
		final Map<String, String> fixedHeaders = new HashMap<>();
		final Map<Integer, String> headerIndex = new HashMap<>();
		final Map<Integer, String> parameterIndex = new HashMap<>();
		final Map<Integer, Param> requestFieldIndex = new HashMap<>();
		/**
		 * Set only when the method itself carries a Param of type Body; null means the whole
		 * response is decoded.
		 */
		final Param responseField;
		/**
		 * Stays -1 when no argument is unannotated; otherwise holds the index of the first
		 * unannotated argument.
		 */
		int requestBodyIndex = -1;

		public MethodMetadata(Method method) {
			log.info("Get method {} metadata", method.toGenericString());

			Param responseParamAnno = method.getAnnotation(Param.class);
			if (responseParamAnno != null && responseParamAnno.type() == FieldType.Body) {
				responseField = responseParamAnno;
			} else {
				responseField = null;
			}

			Path path = method.getAnnotation(Path.class);
			if (path != null) {
				serviceName = path.value().trim();
			} else {
				String methodName = method.getName();
				// The prefix test ignores case and the substring skips seven characters, so
				// "ServiceE150" is accepted too.
				if (!methodName.toLowerCase().startsWith(SERVICE)) {
					throw new UnsupportedOperationException("Unsupported method " + methodName
					        + ", must be defined in the form of service{Name}, such as serviceE150");
				}
				// Takes everything after "service", so "serviceE150" gives "E150".
				serviceName = methodName.substring(SERVICE.length());
			}

			isArrayBody = method.isAnnotationPresent(ArrayBody.class);

			Headers headersAnno = method.getAnnotation(Headers.class);
			if (headersAnno != null) {
				String[] values = headersAnno.value();
				for (String header : values) {
					int index = header.indexOf(":");
					if (index == -1) {
						throw new IllegalArgumentException("Can not decode header " + header + ", No colon found");
					}
					// Name and value are not trimmed, so "X-A: b" gives the value " b".
					String name = header.substring(0, index);
					String value = index == header.length() ? "" : header.substring(index + 1);
					fixedHeaders.put(name, value);
				}
			}

			Annotation[][] annotations = method.getParameterAnnotations();
			for (int i = 0; i < annotations.length; i++) {
				// An argument without a Param annotation, or with only other annotations, gets
				// null here and falls through to the body-argument branches.
				Param param = annotations[i].length == 0 ? null : getAnnotation(annotations[i], Param.class);
				if (param != null && param.type() == FieldType.Header) {
					log.info("Found a header parameter declaration in arg{} with name {}", i,
					        Args.notBlank(param.value(), "Header Name"));
					headerIndex.put(i, param.value().trim());
				} else if (param != null && param.type() == FieldType.Parameter) {
					log.info("Found a parameter parameter declaration in arg{} with name {}", i,
					        Args.notBlank(param.value(), "Parameter Name"));
					parameterIndex.put(i, param.value().trim());
				} else if (param != null && param.type() == FieldType.Body) {
					log.info("Found a body parameter declaration in arg{} with name {}", i,
					        Args.notBlank(param.value(), "RequestBodyFieldName"));
					requestFieldIndex.put(i, param);
				} else if (requestBodyIndex == -1) {
					requestBodyIndex = i;
				} else {
					throw new IllegalStateException(
					        "Declaring the response body field in a method parameter is not allowed");
				}
			}
		}

		<T> T getAnnotation(Annotation[] annotations, Class<T> clazz) {
			// Matches the exact annotation type, returning the first match or null.
			for (Annotation annotation : annotations) {
				if (annotation.annotationType() == clazz) {
					return (T) annotation;
				}
			}
			return null;
		}

	}
}
