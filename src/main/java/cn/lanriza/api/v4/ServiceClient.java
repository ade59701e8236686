/*
 * Holds a network client, an optional CRAM discovery and the connection properties, and turns HTTP
 * requests into checked JSON response bytes. Instances come from ServiceClientBuilder, from a YAML
 * file read by ServiceConfig, or from the Configuration annotation on a service interface, and are
 * then handed to ServiceGenerator or ServiceExecutor. In execute, a request is signed with the
 * current authorization and sent; non-JSON content types, non-200 statuses and non-zero
 * "responseCode" values are rejected, and the body comes back as UTF-8 bytes.
 */
package cn.lanriza.api.v4;

import cn.lanriza.api.Args;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;
import cn.lanriza.api.net.Client;
import cn.lanriza.api.net.ConnectionProperties;
import cn.lanriza.api.net.discovery.CRAMDiscovery;
import cn.lanriza.api.net.http.AKSKAuthorization;
import cn.lanriza.api.net.http.Authorization;
import cn.lanriza.api.net.http.HttpRequest;
import cn.lanriza.api.net.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import cn.lanriza.api.utils.Utils;
import cn.lanriza.api.v4.annotation.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 服务客户端。
 *
 */
public final class ServiceClient {
    private static final Logger log = LoggerFactory.getLogger(ServiceClient.class);
    private static final Gson GSON = Utils.gson;
    final Client client;
    final CRAMDiscovery discovery;
    final ConnectionProperties properties;
    /**
     * Not final: updateAKSK replaces it, and execute reads it again for every request.
     */
    Authorization authorization;

    /**
     * 使用ServiceClientBuilder 构建需要的客户端，与其维护的连接池。
     *
     * @param builder
     */
    ServiceClient(ServiceClientBuilder builder) {
        // The discovery mode is fixed here: with no CRAM addresses the builder's fixed service
        // list is used and discovery stays null, which makes execute skip pool filtering.
        if (builder.cram.addresses().isEmpty()) {
            this.discovery = null;
            this.client = builder.builder.discovery(builder.fixed).build();
        } else {
            this.client = builder.builder.discovery(builder.cram).build();
            // The discovery is given the builder's authorization now; a later updateAKSK changes
            // only this client's own field.
            this.discovery = builder.cram.authorization(builder.authorization);
        }
        this.properties = builder.builder.properties();
        this.authorization = builder.authorization;
    }

    /**
     * 构建客户端
     *
     * @return
     */
    public static ServiceClientBuilder create() {
        return new ServiceClientBuilder();
    }

    /**
     * 构建客户端
     *
     * @param file 配置文件路径
     * @return
     */
    public static ServiceClient create(String file) {
        return create(new File(file));
    }

    /**
     * 构建客户端
     *
     * @param file 配置文件
     * @return
     */
    public static ServiceClient create(File file) {
        log.info("Use config file {}", file);
        FileInputStream stream = null;
        try {
            // Any IOException, including a missing file, becomes an IllegalArgumentException; the
            // finally block closes the stream and ignores a failure to close.
            stream = new FileInputStream(file);
            return create(stream);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 构建客户端
     *
     * @param file 配置文件流
     * @return
     */
    public static ServiceClient create(InputStream file) {
        // The stream is not closed here; the File overload closes the stream it opened itself.
        return new ServiceConfig(file).load().build();
    }

    /**
     * 获得服务代理类。
     *
     * @param clazz the proxy interface to implement
     * @param <T>   the service interface type
     * @return service proxy instance
     */
    public <T> T service(Class<T> clazz) {
        return new ServiceGenerator(this).generate(clazz);
    }

    /**
     * 根据客户端接口类注解中声明的配置文件，生成一个服务实例。
     * <p>
     * 支持的加载配置的方式有：classpath、environment、jvm_property和path，
     * 具体的配置参照{@link Configuration}
     *
     * @param clazz the proxy interface to implement
     * @param <T>   the service interface type, annotated with {@link Configuration}
     * @return service proxy instance
     */
    public static <T> T generateService(Class<T> clazz) {
        Configuration configuration = clazz.getAnnotation(Configuration.class);
        if (configuration == null) {
            throw new IllegalArgumentException("The configuration file address must be declared on the interface " + clazz.getName() + " using the annotation Configuration");
        }
        log.info("Found configuration file with [{}:{}]", configuration.location(), configuration.value());
        ServiceClient client;
        // PATH and CLASSPATH use the value directly, the latter as a resource name on this class's
        // loader; ENVIRONMENT and JVM_PROPERTY treat it as the name of a variable or system
        // property whose content is the file path.
        switch (configuration.location()) {
            case PATH:
                client = ServiceClient.create(configuration.value());
                break;
            case CLASSPATH:
                client = ServiceClient.create(ServiceClient.class.getClassLoader().getResourceAsStream(configuration.value()));
                break;
            case ENVIRONMENT:
                client = ServiceClient.create(System.getenv(configuration.value()));
                break;
            case JVM_PROPERTY:
                client = ServiceClient.create(System.getProperty(configuration.value()));
                break;
            default:
                throw new IllegalArgumentException("Not support load configuration file from " + configuration.location() + ":" + configuration.value());
        }
        // A new client is built on every call, so each generated service gets its own client.
        return new ServiceGenerator(client).generate(clazz);
    }

    /**
     * Returns a {@link ServiceExecutor} to make service calls.
     */
    public ServiceExecutor newCall() {
        return new ServiceExecutor(this);
    }

    /**
     * 更新或设置授权AK/SK。设置后，服务客户端便需要对请求进行认证。
     *
     * @param accessKey
     * @param secretKey
     * @return
     */
    public ServiceClient updateAKSK(String accessKey, String secretKey) {
        authorization = new AKSKAuthorization(accessKey, secretKey);
        return this;
    }

    byte[] execute(HttpRequest request) throws IOException {
        Args.notNull(request, "http request");
        // The request is first given the current authorization; a null result from
        // request(properties) means it is sent through the pooled client below.
        HttpResponse response = request
            .authorization(authorization)
            .request(properties);
        if (response == null) {
            if (discovery != null) {
                // The service name is the URI path with every slash removed, so "/abc/" becomes
                // "abc", and CRAM's enabled addresses for it limit which pools the request may
                // use.
                String service = request.uri().getPath().replace("/", "");
                request.enabledPools(discovery.enabledAddresses(service));
            }
            response = (HttpResponse) client.send(request);
        }
        HttpResponseStatus status = response.status();
        log.info("Service {} response with status code {}", request.uri().toASCIIString(), status.code());
        String type = response.headers().firstValue("Content-Type");
        // A missing or blank Content-Type passes; any other value must start with
        // "application/json", so "text/html" fails before the body is read.
        if (!Args.isBlank(type) && !type.startsWith("application/json")) {
            throw new IllegalStateException("The response type is not application/json, actual: " + type);
        }
        byte[] body = response.content();
        String charset = getResponseCharset(response.headers().firstValue("Content-Type"), response.headers().firstValue("Content-Encoding"));
        String content = new String(body, charset);
        // The body is decoded before the status check so the exception for a non-200 status
        // carries readable text.
        if (status.code() != 200) {
            throw new HttpResponseException(status.code(), status.reasonPhrase(), content);
        }
        // The checked content is handed on as UTF-8, whatever charset it was decoded with.
        return checkResponseCode(content).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A non-empty Content-Encoding is returned as it is; otherwise the text after "charset=" in
     * Content-Type is taken up to the next ";" or the end, so "application/json; charset=GBK; x=1"
     * gives "GBK". With neither, "UTF-8" is returned.
     */
    String getResponseCharset(String contentType, String contentEncoding) {
        String defaultCharset = "UTF-8";
        String charset = "charset";
        if (contentEncoding != null && contentEncoding.length() > 0) {
            defaultCharset = contentEncoding;
        } else {
            if (contentType != null && contentType.length() > 0) {
                int index = contentType.indexOf(charset);
                if (index != -1) {
                    int end = contentType.indexOf(";", index);
                    return contentType.substring(index + charset.length() + 1, end == -1 ? contentType.length() : end);
                }
            }
        }
        return defaultCharset;
    }

    /**
     * Only a JSON object with a "responseCode" member is inspected: {"responseCode":0} passes,
     * {"responseCode":3} throws a 500 Internal Server Error carrying the whole body, and anything
     * else is returned unchanged.
     */
    static String checkResponseCode(String content) {
        JsonElement element = GSON.fromJson(content, JsonElement.class);
        if (element != null && element.isJsonObject() && element.getAsJsonObject().has("responseCode")) {
            int code = element.getAsJsonObject().get("responseCode").getAsInt();
            if (code != 0) {
                throw new HttpResponseException(HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), HttpResponseStatus.INTERNAL_SERVER_ERROR.reasonPhrase(), content);
            }
        }
        return content;
    }
}
