/*
 * Fluent builder holding socket settings (TLS context, cipher suites, SO_LINGER, connect and read
 * timeouts) together with the pool settings that ConnectionPool copies in its constructor. Every
 * setter logs the old and new value, validates through Args where it checks, stores the value and
 * returns this. clone copies the object through a Gson JSON round trip that leaves out the
 * SSLContext, then puts the same context reference back into the copy.
 */
package cn.lanriza.api.net;

import cn.lanriza.api.Args;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * 连接的属性构建
 *
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ConnectionProperties {

    private static final Logger log = LoggerFactory.getLogger(ConnectionProperties.class);

    // Serialization-only exclusion: the field named context and any SSLContext-typed class are
    // skipped, so toJson in clone never walks the SSLContext.
    private static final Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new ExclusionStrategy() {
        public boolean shouldSkipField(FieldAttributes f) {
            return "context".equals(f.getName());
        }

        public boolean shouldSkipClass(Class<?> clazz) {
            return clazz == SSLContext.class ;
        }
    }).create();

    // Null unless tls is called, and in that case ConnectionProtocol.create builds a default
    // context itself.
    private SSLContext context;
    // An empty array means no explicit suites, which ConnectionProtocol.create treats the same as
    // null.
    private String[] cipherSuits = new String[0];
    private boolean soLinger = false;
    // Only meaningful when soLinger is true; the timed enabledSoLinger stores it in whole seconds.
    private int soLingerTimeout = 0;
    // 连接超时时长：2s
    private int connectTimeout = 2000;
    // 读取超时时长：2s
    private int readTimeout = 2000;
    // 是否保持长连接
    private boolean keepAlive = true;
    // 最小空闲超时时间：60s
    private long minIdleTimeout = 60000L;
    // 连接的最大存活时间，为0表示不限制存活时间
    private long maxLifetime = 1000 * 60 * 30;
    // 最大连接数
    private int maxPoolSize = 50; // 0 表示无数量限制
    // 请求异常后 重试次数
    private int retryTimes = 2;
    // 异常节点 再次使用间隔时间, 比如重启两秒不可用, 不让请求
    private long separateTimeout = 5000L;
    // 相同数据中心 优先级, 用于主备结构, 非相同机房 则放入备用
    private int priority = 0;
    private String dataCenter = "";

    /**
     * Create a connection property builder
     * @return connection property builder
     */
    public static ConnectionProperties of(){
        return new ConnectionProperties();
    }

    // toMillis gives a long that is narrowed to int for storage; for example, 3 SECONDS stores
    // 3000.
    public ConnectionProperties connectTimeout(final int time, final TimeUnit timeUnit) {
        Args.notNegative(time, "time");
        Args.notNull(timeUnit, "time-unit");
        log.info("Set connect-timeout from [{}]ms to [{}]ms", this.connectTimeout , timeUnit.toMillis(time));
        this.connectTimeout =  (int) timeUnit.toMillis(time);
        return this;
    }

    // Same conversion as connectTimeout; for example, 500 MILLISECONDS stores 500.
    public ConnectionProperties readTimeout(final int time, final TimeUnit timeUnit){
        Args.notNegative(time, "time");
        Args.notNull(timeUnit, "time-unit");
        log.info("Set read-timeout from [{}]ms to [{}]ms", this.readTimeout , timeUnit.toMillis(time));
        this.readTimeout =  (int) timeUnit.toMillis(time);
        return this;
    }

    // Turns lingering on with a timeout of 0.
    public ConnectionProperties enabledSoLinger(){
        log.info("Set so-linger from [{}] to [true]", this.soLinger);
        log.info("Set so-linger-timeout from [{}]ms to [0]ms", this.soLingerTimeout);
        this.soLinger = true;
        this.soLingerTimeout = 0;
        return this;
    }

    // The timeout is kept in whole seconds and toSeconds truncates, so 1500 MILLISECONDS stores 1
    // and 999 MILLISECONDS stores 0.
    public ConnectionProperties enabledSoLinger(final int time, final TimeUnit timeUnit){
        Args.notNegative(time, "time");
        Args.notNull(timeUnit, "time-unit");
        log.info("Set so-linger from [{}] to [true]", this.soLinger);
        log.info("Set so-linger-timeout from [{}]s to [{}]s", this.soLingerTimeout, (int)timeUnit.toSeconds(time));
        this.soLinger = true;
        this.soLingerTimeout = (int)timeUnit.toSeconds(time);
        return this;
    }

    // The new value is logged before Args.notNull checks it.
    public ConnectionProperties tls(SSLContext context){
        log.info("Set ssl-context from [{}] to [{}]", this.context, context);
        this.context = Args.notNull(context, "context");
        return this;
    }

    // Args.notNull runs inside the log call, so the check happens before assignment. The array is
    // stored as given, not copied, and the getter returns that same array. Calling with no
    // arguments stores an empty array.
    public ConnectionProperties cipherSuits(String... cipherSuits){
        log.info("Set cipher-suits from [{}] to [{}]", Arrays.asList(this.cipherSuits), Arrays.asList(Args.notNull(cipherSuits, "cipherSuits")));
        this.cipherSuits = cipherSuits;
        return this;
    }

    public ConnectionProperties dataCenter(String dataCenter){
        log.info("Set data-center from [{}] to [{}]", this.dataCenter, dataCenter);
        this.dataCenter = Args.notNull(dataCenter, "DataCenter");
        return this;
    }

    public ConnectionProperties priority(int priority){
        log.info("Set priority from [{}] to [{}]", this.priority, priority);
        this.priority = Args.notNegative(priority, "priority");
        return this;
    }

    public ConnectionProperties keepAlive(boolean keepAlive) {
        log.info("Set keep-alive from [{}]ms to [{}]ms", this.keepAlive, keepAlive);
        this.keepAlive = keepAlive;
        return this;
    }

    public ConnectionProperties minIdleTimeout(final int time, final TimeUnit timeUnit) {
        Args.notNegative(time, "time");
        Args.notNull(timeUnit, "time-unit");
        log.info("Set min-idle-timeout from [{}]ms to [{}]ms", this.minIdleTimeout, timeUnit.toMillis(time));
        this.minIdleTimeout =  timeUnit.toMillis(time);
        return this;
    }

    public ConnectionProperties maxLifetime(final int time, final TimeUnit timeUnit) {
        Args.notNegative(time, "time");
        Args.notNull(timeUnit, "time-unit");
        log.info("Set max-life-time from [{}]ms to [{}]ms", this.maxLifetime, timeUnit.toMillis(time));
        this.maxLifetime =  timeUnit.toMillis(time);
        return this;
    }

    public ConnectionProperties maxPoolSize(int maxPoolSize) {
        log.info("Set max-pool-size from [{}] to [{}]", this.maxPoolSize, maxPoolSize);
        this.maxPoolSize = Args.notNegative(maxPoolSize, "maxPoolSize") ;
        return this;
    }

    // ConnectionPool.send loops this many times; the value goes through Args.positive rather than
    // the notNegative check used elsewhere.
    public ConnectionProperties retryTimes(int retryTimes) {
        log.info("Set retry-times from [{}] to [{}]", this.retryTimes, retryTimes);
        this.retryTimes = Args.positive(retryTimes, "retryTimes") ;
        return this;
    }

    // Read by ConnectionPool.canUse; for example, 5000 keeps a failed node out for 5 seconds after
    // its latest failure.
    public ConnectionProperties separateTimeout(final int time, final TimeUnit timeUnit) {
        Args.notNegative(time, "time");
        Args.notNull(timeUnit, "time-unit");
        log.info("Set separate-timeout from [{}]ms to [{}]ms", this.separateTimeout, timeUnit.toMillis(time));
        this.separateTimeout =  timeUnit.toMillis(time);
        return this;
    }

    // getter method
    public SSLContext context(){
        return this.context;
    }
    public String[] cipherSuits(){
        return this.cipherSuits;
    }
    public boolean soLinger() {
        return soLinger;
    }
    public int soLingerTimeout() {
        return soLingerTimeout;
    }
    public int connectTimeout(){
        return connectTimeout;
    }
    public int readTimeout(){
        return readTimeout;
    }
    public boolean keepAlive(){
        return keepAlive;
    }
    public long minIdleTimeout(){
        return minIdleTimeout;
    }
    public long maxLifetime(){
        return maxLifetime;
    }
    public int maxPoolSize(){
        return maxPoolSize;
    }
    public int retryTimes(){
        return retryTimes;
    }
    public long separateTimeout(){
        return separateTimeout;
    }
    public int priority(){
        return priority;
    }
    public String dataCenter() {
        return dataCenter;
    }


    // Every non-excluded field is rebuilt from JSON, including a new cipherSuits array, so the
    // copy's arrays are independent of this object. Only the SSLContext is shared.
    @Override
    public ConnectionProperties clone() {
        String s = gson.toJson(this);
        ConnectionProperties copy = gson.fromJson(s, ConnectionProperties.class);
        // SSLContext 不参与序列化, 直接共享引用
        copy.context = this.context;
        return copy;
    }
}
