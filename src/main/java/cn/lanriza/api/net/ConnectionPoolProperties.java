/*
 * Fluent builder for pool-level settings, with the same defaults as the pool part of
 * ConnectionProperties but no socket or TLS options. Each setter checks its input through Args
 * where it validates, stores the value and returns this for chaining. and() hands back the
 * ClientBuilder registered through setBuilder, so a chain can step back to the client builder.
 */
package cn.lanriza.api.net;

import cn.lanriza.api.Args;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;

import java.util.concurrent.TimeUnit;

/**
 * ConnectionPool Property Builder
 *
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ConnectionPoolProperties {

    private static final Logger log = LoggerFactory.getLogger(ConnectionPoolProperties.class);

    public static ConnectionPoolProperties of() {
        return new ConnectionPoolProperties();
    }

    // Stays null until setBuilder is called, and and() returns null until then.
    private ClientBuilder builder;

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
    // Starts empty and is only replaced through Args.notNull.
    private String dataCenter = "";

    public ConnectionPoolProperties dataCenter(String dataCenter){
        this.dataCenter = Args.notNull(dataCenter, "DataCenter");
        return this;
    }

    public ConnectionPoolProperties priority(int priority){
        this.priority = Args.notNegative(priority, "priority");
        return this;
    }

    public ConnectionPoolProperties keepAlive(boolean keepAlive) {
        log.info("Set keep-alive from [{}]ms to [{}]ms", this.keepAlive, keepAlive);
        this.keepAlive = keepAlive;
        return this;
    }

    // Converts time to milliseconds with timeUnit; for example, 2 MINUTES stores 120000.
    public ConnectionPoolProperties minIdleTimeout(final int time, final TimeUnit timeUnit) {
        Args.notNegative(time, "time");
        Args.notNull(timeUnit, "time-unit");
        log.info("Set min-idle-timeout from [{}]ms to [{}]ms", this.minIdleTimeout, timeUnit.toMillis(time));
        this.minIdleTimeout =  timeUnit.toMillis(time);
        return this;
    }

    // Same conversion as minIdleTimeout but without logging; 30 MINUTES gives 1800000, the
    // default.
    public ConnectionPoolProperties maxLifetime(final int time, final TimeUnit timeUnit) {
        Args.notNegative(time, "time");
        Args.notNull(timeUnit, "time-unit");
        this.maxLifetime =  timeUnit.toMillis(time);
        return this;
    }

    public ConnectionPoolProperties maxPoolSize(int maxPoolSize) {
        log.info("Set max-pool-size from [{}] to [{}]", this.maxPoolSize, maxPoolSize);
        this.maxPoolSize = Args.notNegative(maxPoolSize, "maxPoolSize") ;
        return this;
    }

    // Validated with Args.positive rather than the notNegative check used for the other counts.
    public ConnectionPoolProperties retryTimes(int retryTimes) {
        this.retryTimes = Args.positive(retryTimes, "retryTimes") ;
        return this;
    }

    // Stored in milliseconds; for example, 3 SECONDS stores 3000.
    public ConnectionPoolProperties separateTimeout(final int time, final TimeUnit timeUnit) {
        Args.notNegative(time, "time");
        Args.notNull(timeUnit, "time-unit");
        log.info("Set separate-timeout from [{}]ms to [{}]ms", this.separateTimeout, timeUnit.toMillis(time));
        this.separateTimeout =  timeUnit.toMillis(time);
        return this;
    }

    public ClientBuilder and(){
        return builder;
    }

    // Package-private link to the owning ClientBuilder; the argument goes through Args.notNull
    // before it is stored.
    ConnectionPoolProperties setBuilder(ClientBuilder builder){
        this.builder = Args.notNull(builder, "builder");
        return this;
    }

    // getter method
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
}
