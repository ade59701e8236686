/*
 * Collects the settings for a ServiceClient: CRAM and fixed service address lists, data-center
 * priorities, authorization, and the TLS, pool, timeout, keep-alive and retry options, which are
 * written straight into a shared ClientBuilder and its properties. Setters return the builder for
 * chaining and may be called in any order, since nothing is read until build or service constructs
 * the ServiceClient. At that point the client picks CRAM discovery if any CRAM address is set, and
 * the fixed list otherwise. The builder starts with NoneAuthorization and newly created discovery
 * objects.
 */
package cn.lanriza.api.v4;

import cn.lanriza.api.Args;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;
import cn.lanriza.api.net.ClientBuilder;
import cn.lanriza.api.net.discovery.CRAMDiscovery;
import cn.lanriza.api.net.discovery.FixedDiscovery;
import cn.lanriza.api.net.http.AKSKAuthorization;
import cn.lanriza.api.net.http.Authorization;
import cn.lanriza.api.net.http.NoneAuthorization;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * 构建{@link ServiceClient}
 *
 */
public class ServiceClientBuilder {
    private static final Logger log = LoggerFactory.getLogger(ServiceClientBuilder.class);
    /**
     * Holds the network options; ServiceClient takes both its client and its connection properties
     * from this object.
     */
    final ClientBuilder builder;
    /**
     * Replaced by either authWithAKSK overload; the last call wins.
     */
    Authorization authorization;
    FixedDiscovery fixed;
    CRAMDiscovery cram;

    public ServiceClientBuilder() {
        this.builder = new ClientBuilder();
        this.authorization = new NoneAuthorization();
        this.fixed = new FixedDiscovery();
        this.cram = new CRAMDiscovery();
    }

    /**
     * 设置CRAM的地址列表。
     *
     * @param addresses CRAM的地址列表
     * @return
     */
    public ServiceClientBuilder discoveryAddresses(String... addresses) {
        // The addresses go straight to the CRAM discovery; unlike the List overload, this method
        // neither checks for emptiness nor clears the list itself.
        this.cram.addresses(addresses);
        return this;
    }

    /**
     * 设置CRAM的地址列表，替换已有的地址。
     *
     * @param addresses CRAM的地址列表
     * @return
     */
    public ServiceClientBuilder discoveryAddresses(List<String> addresses) {
        Args.notEmpty(addresses, "addresses");
        // The existing list is cleared in place and refilled, so ["a","b"] replaces the earlier
        // addresses rather than adding to them; an empty list is rejected by Args.notEmpty before
        // anything changes.
        log.info("Set fcs-api4.discovery-addresses from {} to {}", this.cram.addresses(), addresses);
        this.cram.addresses().clear();
        for (String address : addresses) {
            this.cram.address(address);
        }
        return this;
    }

    /**
     * 设置服务的地址列表。
     *
     * @param addresses 服务的地址列表
     * @return
     */
    public ServiceClientBuilder serviceAddresses(String... addresses) {
        // Goes straight to the fixed discovery, with no emptiness check or clearing in this
        // method.
        this.fixed.addresses(addresses);
        return this;
    }

    /**
     * 设置服务的地址列表，替换已有的地址。
     *
     * @param addresses 服务的地址列表
     * @return
     */
    public ServiceClientBuilder serviceAddresses(List<String> addresses) {
        Args.notEmpty(addresses, "service addresses");
        // Same replace-in-place rule as the List form of discoveryAddresses, applied to the fixed
        // service list.
        log.info("Set fcs-api4.service-addresses from {} to {}", this.fixed.addresses(), addresses);
        this.fixed.addresses().clear();
        for (String address : addresses) {
            this.fixed.address(address);
        }
        return this;
    }

    /**
     * 多集群其它数据中心访问优先级
     *
     * @param ids
     * @return
     */
    public ServiceClientBuilder dataCenterPriority(String... ids) {
        Args.notNull(ids, "DataCenterPriority");
        // A LinkedHashSet keeps first-seen order and drops repeats, so ids "dc2","dc1","dc2"
        // become [dc2, dc1]; a blank id is rejected inside the loop, before CRAM is changed.
        LinkedHashSet<String> dataCenters = new LinkedHashSet<>();
        for (String id : ids) {
            Args.notBlank(id, "DataCenterID");
            dataCenters.add(id);
        }
        cram.priorities(dataCenters);
        return this;
    }

    /**
     * 设置DC信息同步的频率。
     *
     * @param time
     * @param unit
     * @return
     */
    public ServiceClientBuilder syncInterval(int time, TimeUnit unit) {
        // ServiceConfig passes its "sync-interval" value here in seconds.
        this.cram.syncFrequency(time, unit);
        return this;
    }

    /**
     * 设置TLS 连接上下文。
     *
     * @param context
     * @return
     */
    public ServiceClientBuilder tlsContext(SSLContext context) {
        // TLS, cipher suite, keep-alive, pool and timeout settings all go into the same shared
        // properties object that ServiceClient later reads.
        this.builder.properties().tls(context);
        return this;
    }

    /**
     * 设置TLS支持的密钥加密算法。
     * <p>
     * 由于SSL3.0，TLS1.0已经不安全，不建议客户使用。
     * </p>
     *
     * @param cipherSuites
     * @return
     */
    public ServiceClientBuilder cipherSuites(String... cipherSuites) {
        this.builder.properties().cipherSuits(cipherSuites);
        return this;
    }

    /**
     * 设置是否启用HTTP的KeepAlive特性
     *
     * @param keepAlive true启动KeepAlive
     * @return
     */
    public ServiceClientBuilder keepAlive(boolean keepAlive) {
        this.builder.properties().keepAlive(keepAlive);
        return this;
    }

    /**
     * 单服务地址池允许最大连接数
     *
     * @param size
     * @return
     */
    public ServiceClientBuilder maxPoolSize(int size) {
        this.builder.properties().maxPoolSize(size);
        return this;
    }

    /**
     * 连接池最小空闲时间。
     *
     * @param time
     * @param unit
     * @return
     */
    public ServiceClientBuilder minIdleTimeout(int time, TimeUnit unit) {
        this.builder.properties().minIdleTimeout(time, unit);
        return this;
    }

    /**
     * 设置读取超时时间。
     *
     * @param time
     * @param unit
     * @return
     */
    public ServiceClientBuilder readTimeout(int time, TimeUnit unit) {
        this.builder.properties().readTimeout(time, unit);
        return this;
    }

    /**
     * 设置建立连接的超时时间。
     *
     * @param time
     * @param unit
     * @return
     */
    public ServiceClientBuilder connectTimeout(int time, TimeUnit unit) {
        this.builder.properties().connectTimeout(time, unit);
        return this;
    }

    /**
     * 如果服务多次请求失败，则可以设置重试次数
     *
     * @param times
     * @return
     */
    public ServiceClientBuilder retry(int times) {
        // The retry count is set on the ClientBuilder itself rather than on its properties.
        this.builder.retryTimes(times);
        return this;
    }

    /**
     * 当所有服务节点全部被标记为屏蔽后，会隔一段时间尝试发送一个请求到屏蔽节点而不是直接报错。
     *
     * @param seconds 触发间隔
     * @return
     */
    public ServiceClientBuilder separateTimeout(int seconds) {
        // The value is always taken as seconds; ServiceConfig passes "separate-timeout" here
        // unchanged.
        this.builder.properties().separateTimeout(seconds, TimeUnit.SECONDS);
        return this;
    }

    /**
     * 使用AccessKey/SecretKey对请求进行授权。
     *
     * @param accessKey AccessKey
     * @param secretKey 与accessKey对应的SecretKey
     * @return
     */
    public ServiceClientBuilder authWithAKSK(String accessKey, String secretKey) {
        // Logs the change before replacing it: when going from one AK/SK pair to another, the old
        // and new access keys are logged and the secret keys pass through blockSecretKey first;
        // from any other authorization only the type names are logged.
        if (authorization instanceof AKSKAuthorization) {
            log.info("Set fcs-api4.auth.access-key from [{}] to [{}]", ((AKSKAuthorization) authorization).accessKey(), accessKey);
            log.info("Set fcs-api4.auth.secret-key from [{}] to [{}]", AKSKAuthorization.blockSecretKey(((AKSKAuthorization) authorization).secretKey()), AKSKAuthorization.blockSecretKey(secretKey));
        } else {
            log.info("Set authorization from [{}] to [{}]", authorization.getClass().getSimpleName(), AKSKAuthorization.class.getSimpleName());
        }
        authorization = new AKSKAuthorization(accessKey, secretKey);
        return this;
    }

    /**
     * 使用AccessKey/SecretKey授权，并设置参与签名的头信息。
     *
     * @param accessKey
     * @param secretKey
     * @param signedHeaders
     * @return
     */
    public ServiceClientBuilder authWithAKSK(String accessKey, String secretKey, List<String> signedHeaders) {
        // The signed-header names are copied into a HashSet, so duplicates are dropped and order
        // is lost; unlike the two-argument form, this method logs nothing.
        this.authorization = new AKSKAuthorization(accessKey, secretKey, new HashSet<>(signedHeaders));
        return this;
    }

    /**
     * 构建一个服务客户端
     *
     * @return
     */
    public ServiceClient build() {
        // Every call creates a new ServiceClient from the current settings, but all such clients
        // are built from this builder's ClientBuilder and discovery objects.
        return new ServiceClient(this);
    }

    /**
     * 获得服务代理类。
     *
     * @param service the proxy interface to implement
     * @param <T>     the service interface type
     * @return service proxy instance
     */
    public <T> T service(Class<T> service) {
        // Builds a fresh ServiceClient on every call and returns only the proxy, so that client
        // can be reached only through the proxy.
        return new ServiceGenerator(new ServiceClient(this)).generate(service);
    }

    /**
     * 请使用{@link #discoveryAddresses(String...)}代替
     *
     * @param addresses
     * @return
     */
    @Deprecated
    public ServiceClientBuilder cramAddresses(String... addresses) {
        // Kept as an alias that forwards without change, as do the other deprecated methods below.
        return this.discoveryAddresses(addresses);
    }

    /**
     * 请使用{@link #discoveryAddresses(List)}代替
     *
     * @param addresses
     * @return
     */
    @Deprecated
    public ServiceClientBuilder cramAddresses(List<String> addresses) {
        return this.discoveryAddresses(addresses);
    }

    /**
     * 请使用{@link #maxPoolSize(int)}代替
     *
     * @param size
     * @return
     */
    @Deprecated
    public ServiceClientBuilder maxConnectionPerAddress(int size) {
        return maxPoolSize(size);
    }

    /**
     * 请使用{@link #minIdleTimeout(int, TimeUnit)}代替
     *
     * @param time
     * @param unit
     * @return
     */
    @Deprecated
    public ServiceClientBuilder connectionInactiveTimeout(int time, TimeUnit unit) {
        return minIdleTimeout(time, unit);
    }

    /**
     * 请使用{@link #separateTimeout(int)}代替
     *
     * @param seconds
     * @return
     */
    @Deprecated
    public ServiceClientBuilder attemptAbnormalServerTimeout(int seconds) {
        return separateTimeout(seconds);
    }
}
