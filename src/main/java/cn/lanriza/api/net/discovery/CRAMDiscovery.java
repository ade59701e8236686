/*
 * Finds service nodes by posting to `/RAMA` on the configured registry addresses and parsing the
 * JSON reply into `ServerNode` entries. When the remote reply is blank or cannot be parsed, it
 * falls back to a copy kept in a local file. `serviceNodesToClient` turns the nodes into
 * connection pools on the client and closes pools whose address is no longer listed. `update` also
 * rebuilds a map from service code to addresses, read through suppliers from `enabledAddresses`.
 * The first `discovery` call starts one scheduled daemon thread that repeats this work every
 * `syncFrequency` milliseconds. The last accepted reply text is kept in `message`, so an unchanged
 * reply triggers no update.
 */
package cn.lanriza.api.net.discovery;

import cn.lanriza.api.Args;
import com.google.gson.Gson;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;
import cn.lanriza.api.net.Client;
import cn.lanriza.api.net.ConnectionFactory;
import cn.lanriza.api.net.ConnectionPool;
import cn.lanriza.api.net.ConnectionProperties;
import cn.lanriza.api.net.http.Authorization;
import io.netty.handler.codec.http.HttpMethod;
import cn.lanriza.api.net.http.HttpRequest;
import cn.lanriza.api.net.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import cn.lanriza.api.net.http.NoneAuthorization;
import cn.lanriza.api.net.picker.Picker;
import java.util.function.Supplier;
import cn.lanriza.api.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class CRAMDiscovery implements Discovery {

    private static final Logger log = LoggerFactory.getLogger(CRAMDiscovery.class);

    private static final Gson JSON = Utils.gson;

    /**
     * Static, so the check that starts the sync thread is serialized across all instances, even
     * though `scheduledFuture` is per instance.
     */
    private static final byte[] lock = new byte[0];

    /**
     * Volatile so the unlocked null check in `discovery` sees a future set by another thread.
     */
    private volatile ScheduledFuture<?> scheduledFuture;

    private static final String SERVICE_RAMA = "/RAMA";

    /**
     * Registry addresses that `loadFromRemote` hands to a `FixedDiscovery` for its short-lived
     * client.
     */
    private final Set<String> addresses = new HashSet<>();

    private Authorization authorization = new NoneAuthorization();

    /**
     * Replaced whole by each update, so readers see one complete reply.
     */
    private volatile Map<String, Set<String>> services = new HashMap<>();

    /**
     * Maps a data-center ID to its rank. When a node's data center is listed here, this rank
     * overrides the node's own `Priority`.
     */
    private final Map<String, Integer> priorities = new HashMap<>();

    /**
     * The default is 1800000 ms, which is 30 minutes.
     */
    private long syncFrequency = 1800_000L;

    /**
     * Text of the last reply that parsed. It starts empty, so the first non-blank reply always
     * counts as new.
     */
    private String message = "";

    public static CRAMDiscovery of() {
        return new CRAMDiscovery();
    }

    /**
     * Each element goes through `address`, so one blank element throws; addresses added before it
     * are kept.
     */
    public CRAMDiscovery addresses(String... addresses) {
        Args.notNull(addresses, "addresses");
        for (String address : addresses) {
            address(address);
        }
        return this;
    }

    public CRAMDiscovery address(String address) {
        Args.notBlank(address, "address");
        log.info("Set ram address [{}]", address);
        addresses.add(address);
        return this;
    }

    /**
     * Joins host and port with a colon, so ("ram", 8080) becomes "ram:8080".
     */
    public CRAMDiscovery address(String host, int port) {
        Args.notBlank(host, "host");
        Args.positive(port, "port");
        return address(host + ":" + port);
    }

    /**
     * Clears any earlier ranks and assigns ranks by iteration order, so {"a", "b"} gives a→0 and
     * b→1. That is why the parameter is a `LinkedHashSet`.
     */
    public CRAMDiscovery priorities(LinkedHashSet<String> priorities) {
        Args.notEmpty(priorities, "priorities");
        int i = 0;
        log.info("Set data center priorities from [{}] to [{}]", this.priorities, priorities);
        this.priorities.clear();
        for (String priority : priorities) {
            this.priorities.put(priority, i++);
        }
        return this;
    }

    public CRAMDiscovery authorization(Authorization authorization) {
        this.authorization = Args.notNull(authorization, "authorization");
        return this;
    }

    /**
     * Enforces a floor of 20 ms, so (10, MILLISECONDS) stores 20, while the log line shows the
     * unclamped value. The rate is fixed when the sync thread is scheduled, so only a value set
     * before the first `discovery` call affects it.
     */
    public CRAMDiscovery syncFrequency(int time, TimeUnit unit) {
        Args.positive(time, "time");
        Args.notNull(unit, "time-unit");
        log.info("Set ram sync frequency from [{}]ms to [{}]ms", syncFrequency, unit.toMillis(time));
        this.syncFrequency = Math.max(unit.toMillis(time), 20);
        return this;
    }

    /**
     * Returns the live internal set, so changes made through it affect later remote loads.
     */
    public Set<String> addresses() {
        return addresses;
    }

    public Authorization authorization() {
        return authorization;
    }

    public Map<String, Integer> priorities() {
        return priorities;
    }

    public long syncFrequency() {
        return syncFrequency;
    }

    /**
     * Each call loads and applies nodes at once. The scheduled task captures the `client` and
     * `properties` of the first call only.
     */
    @Override
    public void discovery(final Client client, final ConnectionProperties properties) {
        serviceNodesToClient(load(), client, properties);
        // Double-checked start: the unlocked check skips locking once running, and the check under
        // the lock stops two threads from each creating an executor.
        if (scheduledFuture == null) {
            synchronized (lock) {
                if (scheduledFuture == null) {
                    scheduledFuture = Executors.newScheduledThreadPool(1, new ThreadFactory() {
                        public Thread newThread(Runnable runnable) {
                            log.info("Create a daemon thread to synchronize service communication address");
                            Thread thread = new Thread(runnable, "thread-service-server-sync");
                            thread.setDaemon(true);
                            return thread;
                        }
                    }).scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            serviceNodesToClient(load(), client, properties);
                        }
                    }, syncFrequency, syncFrequency, TimeUnit.MILLISECONDS);
                    log.info("Start SCAM sync daemon thread with frequency {}ms", syncFrequency);
                }
            }
        }
    }

    /**
     * `service` is checked on each `get()`, not when the supplier is made. Each call reads the
     * current `services` map, so later updates show through. It throws when the service has no
     * address.
     */
    public Supplier<Set<String>> enabledAddresses(final String service) {
        return new Supplier<Set<String>>() {
            @Override
            public Set<String> get() {
                Args.notEmpty(service, "service");
                Set<String> addresses = services.get(service);
                Args.check(addresses != null && !addresses.isEmpty(), "Service %s has no address available", service);
                return addresses;
            }
        };
    }

    /**
     * A null `nodes` list means nothing new was loaded, so current pools stay untouched. The
     * shared `properties` object gets each node's priority just before that node's pool is built.
     */
    void serviceNodesToClient(List<ServerNode> nodes, Client client, ConnectionProperties properties) {
        if (nodes == null) {
            return;
        }
        List<String> addresses = new ArrayList<>();
        for (ServerNode node : nodes) {
            if (priorities.containsKey(node.DataCenterID)) {
                properties.priority(priorities.get(node.DataCenterID));
            } else {
                properties.priority(node.Priority);
            }
            // 本地连接池处理
            addresses.add(ConnectionFactory.toHostPort(ConnectionFactory.toURI(node.ServiceURL)));
            client.pools().add(ConnectionPool.of(node.ServiceURL, properties.dataCenter(node.DataCenterID)));
        }
        // Pools whose address is not among this reply's host:port values are closed and removed,
        // so the client ends up with only the listed nodes.
        for (ConnectionPool pool : client.pools()) {
            if (!addresses.contains(pool.address())) {
                pool.close();
                client.pools().remove(pool);
            }
        }
    }

    /**
     * Returns the parsed nodes only when a new reply was accepted, and null when nothing changed
     * or both sources failed.
     */
    List<ServerNode> load() {
        List<ServerNode> serverNodes = null;
        try {
            // 优先从远程获取应用授权信息
            String message = loadFromRemote();
            // A remote reply is stored to the file and remembered only after it parses. If parsing
            // fails, `message` is reset to "" so the file fallback below runs.
            if (!Args.isBlank(message) && !message.equals(this.message)) {
                try {
                    serverNodes = update(message);
                    // 数据解释正确，持久化到本地
                    store(message);
                    this.message = message;
                } catch (Exception e) {
                    log.error("Update application permission information from remote failed", e);
                    message = "";
                }
            }
            // The file is read only when the remote path gave nothing usable. Its content is
            // parsed but not written back.
            if (Args.isBlank(message)) {
                message = loadFromFile();
                if (!Args.isBlank(message) && !message.equals(this.message)) {
                    serverNodes = update(message);
                    this.message = message;
                }
            }
        } catch (Exception e) {
            log.error("Obtain application permission information failed", e);
        }
        return serverNodes;
    }

    /**
     * Example: two nodes whose `ServiceCodes` both contain "s", with different URLs, give {"s":
     * {address1, address2}}. A null node list yields an empty list and an empty map. The new map
     * replaces `services` in one assignment.
     */
    List<ServerNode> update(String entity) {
        log.info("application permission information: {}", entity);
        ServerNodeWrapper wrapper = JSON.fromJson(entity, ServerNodeWrapper.class);
        Map<String, Set<String>> services = new HashMap<>();
        // 服务列表
        List<ServerNode> serverNodes = wrapper.Authonzations == null ? new ArrayList<ServerNode>() : wrapper.Authonzations;
        for (ServerNode node : serverNodes) {
            ConnectionFactory factory = ConnectionFactory.of(node.ServiceURL);
            for (String service : node.ServiceCodes) {
                // 服务可用地址
                if (services.containsKey(service)) {
                    services.get(service).add(factory.address());
                } else {
                    HashSet<String> hosts = new HashSet<>();
                    hosts.add(factory.address());
                    services.put(service, hosts);
                }
            }
        }
        this.services = services;
        return serverNodes;
    }

    /**
     * Builds a round-robin client over the registry addresses for this one call and always closes
     * it in `finally`. A non-200 status or any exception returns "".
     */
    String loadFromRemote() {
        Client client = Client.newBuilder()
                .discovery(FixedDiscovery.of().addresses(addresses))
                .picker(Picker.RoundRobin)
                .build();
        HttpRequest request = new HttpRequest().uri(SERVICE_RAMA)
                .method(HttpMethod.POST)
                .header("Connection", "close")
                .authorization(authorization);
        try {
            HttpResponse response = client.send(request);
            if (response.status().code() == HttpResponseStatus.OK.code()) {
                // The reply body is decoded as UTF-8.
                return new String(response.content(), "UTF-8");
            } else {
                log.error("Obtain application permission information from the remote {} failed {} - {}",
                        request.sendingSocket(), response.status(), new String(response.content()));
            }
        } catch (Exception e) {
            log.error("Obtain application permission information from the remote server {} failed",
                    request.sendingSocket(), e);
        } finally {
            client.close();
        }
        return "";
    }

    /**
     * Overwrites the file with the bytes in the platform default charset. A write failure is only
     * logged, so `load` still accepts the reply.
     */
    void store(String message) {
        File file = getPersistentFile();
        log.info("Store application permission information to file {}", file.getAbsolutePath());
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            stream.write(message.getBytes());
        } catch (IOException e) {
            log.error("Store application permission information to file {} failed", file.getAbsolutePath(), e);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Sizes the buffer from `available()` and fills it with one `read`. It returns "" when the
     * path is missing, not a regular file, or an `IOException` occurs.
     */
    String loadFromFile() {
        File file = getPersistentFile();
        log.info("Load application permission information to file {}", file.getAbsolutePath());
        if (file.exists() && file.isFile()) {
            InputStream stream = null;
            try {
                stream = new FileInputStream(file);
                int size = stream.available();
                byte[] buffer = new byte[size];
                int readSize = stream.read(buffer);
                return new String(buffer, 0, readSize);
            } catch (IOException e) {
                log.error("Store application permission information to file {} failed", file.getAbsolutePath(), e);
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                    // ignore
                }
            }
        } else {
            log.error("{} not exist, or no file", file);
        }
        return "";
    }

    /**
     * Prefers the home directory, which other users can't write, then the temp directory, and
     * lastly the working directory.
     */
    File getPersistentFile() {
        // The file name `.ram_data` is the same in each candidate directory.
        String file = ".ram_data";
        String dir = System.getProperty("user.home");
        if (!Args.isBlank(dir)) {
            return new File(dir + File.separator + file);
        }
        dir = System.getProperty("java.io.tmpdir");
        if (!Args.isBlank(dir)) {
            return new File(dir + File.separator + file);
        }
        return new File(file);
    }

    /**
     * Gson matches JSON keys to these field names exactly as written, so the names must equal the
     * reply's keys.
     */
    static class ServerNodeWrapper {

        public List<ServerNode> Authonzations;

        @SuppressWarnings("unused")
        public String AuthUpdateAt;
    }

    /**
     * Field names must match the reply's JSON keys. If `Priority` is absent, Gson leaves it at 0.
     */
    static class ServerNode {

        public String ServiceURL;

        public String DataCenterID;

        public int Priority;

        public List<String> ServiceCodes;
    }

}
