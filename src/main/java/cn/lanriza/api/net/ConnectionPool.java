/*
 * Pools socket connections to one address and sends messages through them with retries, while also
 * acting as a candidate that a load balancer can rank. send borrows an idle connection, after
 * validate has evicted expired ones, or creates one up to maxPoolSize. Attempts after the first
 * ask for a fresh connection, and every connection goes back through returns, which keeps or
 * closes it. abnormalTimestamp is the shared health state: 0 means healthy, a failed attempt sets
 * it to the current time, and a successful send clears it. canUse, compareTo and returns read it
 * to sideline the node for separateTimeout and to close connections handed back meanwhile. count
 * tracks open connections and clients holds the idle ones, so their difference is the in-use load
 * that compareTo ranks by.
 */
package cn.lanriza.api.net;

import cn.lanriza.api.Args;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Connection Pool
 * 负载均衡有一个缺陷：当其中的某个逻辑节点异常时，会有一小段时间不可访问
 *
 */
public class ConnectionPool implements IClient , Comparable<ConnectionPool> {

    private static final Logger log = LoggerFactory.getLogger(ConnectionPool.class);

    /**
     * Create a connection pool instance of a given address and properties
     * @param address an address to connect by
     * @param properties connection properties
     * @return connection pool instance
     */
    public static ConnectionPool of(String address, ConnectionProperties properties){
        return new ConnectionPool(address, properties);
    }

    /**
     * Creates the connections, supplies the address and readTimeout, and decides when a probe
     * request is needed; pool equality rests on it alone.
     */
    private final ConnectionFactory factory;
    private final boolean keepAlive;
    /**
     * Idle and age limits in milliseconds checked by validate; the age check is skipped when
     * maxLifetime is 0, while minIdleTimeout is always compared.
     */
    private final long minIdleTimeout;
    private final long maxLifetime;
    /**
     * 0 means no cap in create; otherwise create refuses once count reaches it, and borrow then
     * waits.
     */
    private final int maxPoolSize;
    /**
     * Number of attempts send makes; every attempt after the first asks for a fresh connection.
     */
    private final int retryTimes;
    /**
     * Milliseconds after the latest failure during which canUse keeps this node out.
     */
    private final long separateTimeout;
    private final String dataCenter;
    /**
     * Lower values sort first in compareTo, ahead of health and load.
     */
    private final int priority;
    /**
     * Set by close; once true, canUse is false and returns closes every connection handed back.
     */
    private volatile boolean closed = false;
    // 第一次访问异常时立即添加, 访问成功后删除
    volatile long abnormalTimestamp = 0;

    // connections
    private final PriorityBlockingQueue<Connection> clients = new PriorityBlockingQueue<Connection>();
    // client pool id
    private final String id = UUID.randomUUID().toString();

    // client counter
    private final AtomicInteger count = new AtomicInteger(0);
    // request counter
    private final AtomicLong requests = new AtomicLong(0);

    // lock for probe request
    private final byte[] lock = new byte[0];


    /**
     * Settings are copied into fields here, so those fields do not follow later changes to the
     * properties object.
     */
    public ConnectionPool(String address, ConnectionProperties properties){
        Args.notNull(address, "address");
        Args.notNull(properties, "ConnectionProperties");
        this.factory  = ConnectionFactory.of(address, properties);
        this.keepAlive = properties.keepAlive();
        this.minIdleTimeout = properties.minIdleTimeout();
        this.maxLifetime = properties.maxLifetime();
        this.maxPoolSize = properties.maxPoolSize();
        this.retryTimes = properties.retryTimes();
        this.separateTimeout = properties.separateTimeout();
        this.priority = properties.priority();
        this.dataCenter = properties.dataCenter();
    }


    /**
     * Counts the request, then makes up to retryTimes attempts. Example: with retryTimes 2, a read
     * failure on a borrowed connection closes it, and the second attempt uses a newly created one.
     * If that also fails, idle connections are released and one IOException is thrown, built from
     * the collected failures.
     */
    @Override
    public <Request extends Message<?,?>, Response extends Message<?,?>> Response send(Request message) throws IOException {
        Args.notNull(message, "message");
        // With keep-alive off, the message is marked closeConnect, and the finally block then
        // closes the connection instead of pooling it.
        message.closeConnect(!keepAlive).sendingPool(this);
        this.requests.incrementAndGet();
        IOException exception = null;
        Connection client = null;
        // 服务异常情况下, retryTimes可立即排除异常节点
        for(int i=0;i<retryTimes; i++){
            try {
                // 服务恢复 探针机制
                if(factory.needProbe()){
                    // 只让一个请求去试试服务是否恢复
                    synchronized(lock){
                        // Checked again under the lock so that only a thread still seeing
                        // needProbe true sends the probe, and the others go on to a pooled
                        // connection. The probe's response returns without a pooled connection and
                        // without clearing abnormalTimestamp.
                        if(factory.needProbe())
                            return factory.probe(message);
                    }
                }
                // 非第一次申请client时，直接新建连接
                client = i>0?create():borrow();
                // A full pool creates nothing, so the retry waits for a free connection as a borrow does
                if (client == null) client = borrow();
                Response response = client.send(message);
                // 标志着异常恢复
                this.abnormalTimestamp = 0;
                return response;
            } catch (IOException e){
                // Every failure stamps the time, which sidelines the node in canUse for
                // separateTimeout and makes returns close any connection handed back meanwhile.
                this.abnormalTimestamp = System.currentTimeMillis();
                // 如果是无法连接 则立即排除
                if(e instanceof UnknownHostException
                        || e instanceof ConnectException){
                    // Rethrown at once with no further attempts. The finally block still returns
                    // client, and because abnormalTimestamp was just set, returns closes it.
                    throw e;
                } else {
                    String error = "Failed to send request use socket " + client + " in "+ (i+1) + " retries.";
                    log.warn(error + ": " + e.getMessage());
                    // The first failure becomes the base exception; later ones are passed to
                    // ExceptionHelper.create together with it.
                    if(null == exception){
                        exception = ExceptionHelper.append(e, error);
                    } else {
                        ExceptionHelper.create(exception, ExceptionHelper.append(e, error));
                    }
                    // 清理影响的连接, 不重复使用
                    returns(client, true);
                    // Nulling client keeps the finally block from returning the already closed
                    // connection a second time.
                    client = null;
                }
            } finally {
                // 按 closeConnect 归还或关闭连接
                returns(client, message.closeConnect);
            }
        }
        // 释放掉所有空闲连接
        release();
        // Reached only when every attempt failed with an IOException other than the two rethrown
        // kinds.
        throw ExceptionHelper.create(new IOException("Failed to send request to "+factory.address()+" in "+ retryTimes + " socket retries."), exception);
    }

    /**
     * Orders pools with the smaller first. A lower priority value wins first, then usable before
     * unusable, then among usable pools fewer in-use connections and then fewer total requests.
     * Two unusable pools put the earlier failure first, and a null argument sorts after this pool.
     */
    @Override
    public int compareTo(ConnectionPool o) {
        if(o == null) return -1;
        // 优先级
        int compare = Integer.valueOf(priority).compareTo(o.priority);
        if(compare!=0) return compare;
        // 异常节点候选
        if(o.canUse() && this.canUse()){
            // 请求负载(有多少待处理请求)
            long selfPendingRequest = count.get() - clients.size();
            long otherPendingRequest = o.count.get() - o.clients.size();
            compare = Long.valueOf(selfPendingRequest).compareTo(otherPendingRequest);
            if(compare!=0) return compare;
            // 总请求负载，负载均衡 一个复杂周期的RR 累计总请求
            return Long.valueOf(requests.get()).compareTo(o.requests.get());
        } else if(this.canUse() && !o.canUse()){
            return -1;
        } else if(!this.canUse() && o.canUse()){
            return 1;
        } else
            return Long.valueOf(this.abnormalTimestamp).compareTo(o.abnormalTimestamp);
    }

    @Override
    public String address() {
        return factory.address();
    }

    /**
     * Pools are equal when their factories are equal, whatever their settings or state; hashCode
     * follows the same field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConnectionPool that = (ConnectionPool) o;
        return factory.equals(that.factory);
    }

    @Override
    public int hashCode() {
        return factory != null ? factory.hashCode() : 0;
    }

    @Override
    public boolean canUse() {
        // An open pool is usable when it has not failed, or when it failed at least separateTimeout
        // ago. Example: with separateTimeout 5000, a node that failed 6000 ms ago is usable again.
        return !closed && (this.abnormalTimestamp == 0 || System.currentTimeMillis() - this.abnormalTimestamp >=separateTimeout);
    }

    /**
     * closed is set before draining, so a connection returned concurrently is closed by returns
     * rather than added to the idle queue after release.
     */
    @Override
    public void close() {
        closed = true;
        release();
    }

    @Override
    public boolean keepAlive() {
        return keepAlive;
    }

    @Override
    public long minIdleTimeout() {
        return minIdleTimeout;
    }

    @Override
    public long maxLifetime() {
        return maxLifetime;
    }

    @Override
    public int maxPoolSize() {
        return maxPoolSize;
    }

    @Override
    public int retryTimes() {
        return retryTimes;
    }

    @Override
    public long separateTimeout() {
        return separateTimeout;
    }

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public String dataCenter() {
        return dataCenter;
    }

    /**
     * Hands out the live counter itself, so callers share and can change the pool's connection
     * count.
     */
    @Override
    public AtomicInteger count() {
        return count;
    }

    @Override
    public AtomicLong requests() {
        return requests;
    }

    /**
     * Makes one pass over the idle queue, bounded by its size when the pass starts. Each polled
     * connection is closed and uncounted if older than maxLifetime (when above 0) or idle longer
     * than minIdleTimeout, and put back otherwise. Example: 3 idle connections allow at most 3
     * polls, and an empty queue stops at the first null poll. Any exception ends the pass and is
     * only logged, so borrow goes on.
     */
    void validate(){
        try{
            int size = this.clients.size();
            do{
                Connection client = this.clients.poll();
                if(null == client) break;
                boolean exceededMaxLifetime = maxLifetime > 0 && client.getAliveTime() > maxLifetime;
                boolean exceededMinIdleTimeout = client.getIdleTime() > minIdleTimeout;
                if(exceededMaxLifetime || exceededMinIdleTimeout){
                    log.info("Close {} reason by {}", client, exceededMaxLifetime?"exceeded max lifetime":"exceeded min idle lifetime");
                    client.close();
                    count.decrementAndGet();
                } else {
                    this.clients.add(client);
                }
            }while (--size>0);
        }catch (Exception e){
            log.warn("Release the connection of exceeded max lifetime or exceeded min idle lifetime failed", e);
        }
    }

    /**
     * The count check and increment run under this pool's monitor, and count rises only after
     * factory.create succeeds, so a failing create leaves it unchanged. Example: maxPoolSize 50
     * with count 49 creates the 50th connection and logs that the cap is reached; with count 50 it
     * returns null.
     */
    synchronized Connection create() throws IOException {
        if(this.maxPoolSize == 0 || this.maxPoolSize > this.count.get()){
            // create connection
            log.trace("Create a new socket client");
            // The connection is tagged with this pool's id, which returns checks.
            Connection client = factory.create().pool(id);
            // increment connection count
            int size = count.incrementAndGet();
            if(maxPoolSize != 0 && size >= maxPoolSize){
                log.warn("The number of connections has reached the maxPoolSize {}", maxPoolSize);
            }
            return client;
        } else {
            return null;
        }
    }

    /**
     * Evicts expired idle connections, then takes an idle one, else creates one, else waits up to
     * the factory's readTimeout. The wait holds this pool's monitor, so other borrow and create
     * callers queue behind it. returns is not synchronized, so it can still add the connection the
     * waiter receives.
     */
    synchronized Connection borrow() throws IOException {
        Connection client;
        log.trace("Pool status [total:{} idle:{}]", count.get(), clients.size());
        // 获取空闲链接, 若空闲链接超过maxLifetime 或 minIdleTimeout 则关闭
        this.validate();
        // borrow client from idle pipes, no client block wait or create
        client = clients.poll();
        if(client != null){
            log.debug("Borrow {}", client);
            return client;
        }
        // create client directly
        if(null == (client = create())){
            try{
                // 如果已经达到最大连接数, 则阻塞等待
                log.warn("The number of connections has reached the maxPoolSize {} and will wait for the free callers to be released", maxPoolSize);
                // A timeout yields null, which becomes an IOException; an interrupt becomes a
                // wrapped IOException.
                client = clients.poll(factory.readTimeout(), TimeUnit.MILLISECONDS);
                if(null == client){
                    log.info("Pool status [total:{} idle:{}]", count.get(), clients.size());
                    throw new IOException("After requesting to wait for " + factory.readTimeout() +
                            "ms, there is still no available client, wait timeout");
                }
            }catch (InterruptedException e){
                throw ExceptionHelper.create(new IOException("The thread is interrupted while waiting for the pool to borrowed the client"), e);
            }
        }
        log.debug("Borrow {}", client);
        return client;
    }

    /**
     * A null client is only logged. A connection tagged with another pool's id raises
     * IllegalStateException. Otherwise it is closed and uncounted when close is requested, the
     * node is marked abnormal or the pool is closed, and added back to the idle queue in every
     * other case.
     */
    void returns(Connection client, boolean close) {
        // return the client
        if(null != client){
            log.debug("Return {}", client);
            if(!this.id.equals(client.pool())){
                throw new IllegalStateException("The client was not borrow from this pool, expected ID "+this.id + ", but ID " + client.pool());
            } else if (close || this.abnormalTimestamp != 0 || closed){
                // socket 有异常情况 或者明确指出 或者连接池已关闭, 不会再重复使用
                client.close();
                count.decrementAndGet();
            } else {
                this.clients.add(client);
            }
        }
        log.trace("Pool status [total:{} idle:{}]", count.get(), this.clients.size());
    }

    /**
     * Drains only idle connections, closing each and decrementing count; lent-out connections are
     * left for returns to handle when they come back.
     */
    void release() {
        Connection client = this.clients.poll();
        while (client != null) {
            log.info("Release {}", client);
            client.close();
            count.decrementAndGet();
            client = this.clients.poll();
        }
    }

}
