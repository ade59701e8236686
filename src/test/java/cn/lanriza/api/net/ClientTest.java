/*
 * Exercises the networking client end to end against a CryptoService that is started once for the
 * class with "ak" and "sk" and listens on one port per framing. Replies are checked against the
 * SM3 hex of the sent data, computed here with Bouncy Castle. The tests cover TLV, JSON, HSM, raw
 * and HTTP messages, and reads with no timeout over split or short replies from a throwaway
 * loopback peer. They also cover a full pool, TLS socket creation, pickers facing a dead node,
 * failover when a second service stops, a client built from pools, DNS discovery and benchmark
 * totals.
 */
package cn.lanriza.api.net;

import cn.lanriza.api.benchmark.BeforeExecutor;
import cn.lanriza.api.benchmark.Benchmark;
import cn.lanriza.api.benchmark.BenchmarkReporter;
import cn.lanriza.api.benchmark.BenchmarkRunner;
import cn.lanriza.api.net.discovery.DNSDiscovery;
import cn.lanriza.api.net.discovery.FixedDiscovery;
import cn.lanriza.api.net.http.AKSKAuthorization;
import cn.lanriza.api.net.http.HttpRequest;
import cn.lanriza.api.net.http.HttpResponse;
import cn.lanriza.api.net.message.AbstractSizedMessage;
import cn.lanriza.api.net.message.HSMMessage;
import cn.lanriza.api.net.message.JSONMessage;
import cn.lanriza.api.net.message.SimpleMessage;
import cn.lanriza.api.net.message.TLVMessage;
import cn.lanriza.api.net.message.TLVResolver;
import cn.lanriza.api.net.picker.Picker;
import com.google.gson.JsonParser;
import io.netty.handler.codec.http.HttpMethod;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.CryptoService;
import standin.CryptoService.Framing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLSocket;

import static org.junit.jupiter.api.Assertions.*;

public class ClientTest {

    /**
     * Opened in start and closed in stop; tests only take ports from it.
     */
    private static CryptoService service;

    @BeforeAll
    static void start() throws IOException {
        service = CryptoService.start("ak", "sk");
    }

    @AfterAll
    static void stop() throws IOException {
        service.close();
    }

    /**
     * Digests the UTF-8 bytes with SM3, which always yields 32 bytes, and returns them as
     * lowercase hex, the form the service's replies are compared in.
     */
    public static String sm3Hex(String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        SM3Digest digest = new SM3Digest();
        digest.update(bytes, 0, bytes.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return Hex.toHexString(out);
    }

    /**
     * Builds a client over a fixed list of host:port strings with the given picker and default
     * connection settings.
     */
    private static Client client(Picker picker, String... addresses) {
        return Client.newBuilder().discovery(FixedDiscovery.of().addresses(addresses)).picker(picker).build();
    }

    private static String address(Framing framing) {
        return "127.0.0.1:" + service.port(framing);
    }

    /**
     * Read timeout 0 means reads wait until data comes or the peer closes, which the split and
     * short-reply checks below depend on.
     */
    private static Client noReadTimeout(String address) {
        return Client.newBuilder().discovery(FixedDiscovery.of().addresses(address))
                .properties(ConnectionProperties.of().readTimeout(0, TimeUnit.MILLISECONDS)).build();
    }

    /**
     * A peer on loopback that reads one request, answers with the parts given a moment apart, and closes.
     */
    private static String peer(byte[]... parts) throws IOException {
        // Port 0 takes any free port; the backlog is 1 and the socket is bound to loopback only.
        ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            // try-with-resources closes both sockets after the last part, and that close is the
            // end of input the client sees.
            try (ServerSocket s = server; Socket socket = s.accept()) {
                // A single read is treated as the whole request, and its bytes are ignored.
                socket.getInputStream().read(new byte[65536]);
                for (byte[] part : parts) {
                    socket.getOutputStream().write(part);
                    socket.getOutputStream().flush();
                    // The pause makes each part arrive as its own segment, so the client has to
                    // join several reads.
                    Thread.sleep(100);
                }
            } catch (Exception ignored) {
            }
        });
        // Daemon, so a peer that is never contacted does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        // The port is bound before the thread accepts, so the address can be returned at once.
        return "127.0.0.1:" + server.getLocalPort();
    }

    /**
     * Binds a free port and closes it again, leaving an address where connections are refused.
     */
    private static String deadAddress() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    void tlvRoundTripInBothVersions() throws IOException {
        Client client = client(Picker.FIRST, address(Framing.TWO));
        try {
            // Every TLVResolver value must round-trip the same way through the one TWO-framed
            // port.
            for (TLVResolver resolver : TLVResolver.values()) {
                TLVMessage request = new TLVMessage().resolver(resolver).serviceCode("S001").head("trace", "t-1")
                        .body("data", "hello");
                TLVMessage reply = client.send(request);
                // serviceCode and the custom trace field are echoed, and the service adds the
                // other heads: transTime is 14 characters and clientIPAddr is the loopback address
                // the client came from.
                assertEquals("0", reply.getHeadAsString("responseCode"));
                assertEquals("S001", reply.getHeadAsString("serviceCode"));
                assertEquals("t-1", reply.getHeadAsString("trace"));
                assertEquals("1", reply.getHeadAsString("transFlag"));
                assertEquals(14, reply.getHeadAsString("transTime").length());
                assertNotNull(reply.getHeadAsString("userInfo"));
                assertEquals("127.0.0.1", reply.getHeadAsString("clientIPAddr"));
                assertEquals(sm3Hex("hello"), reply.getBodyAsString("sm3"));
            }
        } finally {
            client.close();
        }
    }

    @Test
    void jsonHsmAndSimpleMessages() throws IOException {
        Client four = client(Picker.FIRST, address(Framing.FOUR));
        Client eight = client(Picker.FIRST, address(Framing.EIGHT));
        Client raw = client(Picker.FIRST, address(Framing.RAW));
        try {
            // Sized.FOUR has to match the FOUR-framed port it is sent to.
            JSONMessage json = four.send(new JSONMessage().sized(AbstractSizedMessage.Sized.FOUR)
                    .head("serviceCode", "J001").body("data", "json data"));
            assertEquals("J001", json.object().getAsJsonObject("head").get("serviceCode").getAsString());
            assertEquals(sm3Hex("json data"), json.object().getAsJsonObject("body").get("sm3").getAsString());

            HSMMessage hsm = eight.send(new HSMMessage().sized(AbstractSizedMessage.Sized.EIGHT)
                    .content("A0payload".getBytes(StandardCharsets.US_ASCII)));
            // Sent "A0payload"; the reply must be "A100" followed by the SM3 hex of "payload", the
            // part after the first two characters.
            assertEquals("A100" + sm3Hex("payload"), new String(hsm.content(), StandardCharsets.US_ASCII));

            // the default client keeps the socket alive, so the second raw message goes over the same one
            for (String data : new String[]{"raw bytes", "more raw bytes"}) {
                // Raw framing carries no length field, and each send sets its own 200 ms read
                // timeout.
                SimpleMessage simple = raw.send(new SimpleMessage().content(data.getBytes(StandardCharsets.US_ASCII))
                        .readTimeout(200, TimeUnit.MILLISECONDS));
                assertEquals(sm3Hex(data), new String(simple.content(), StandardCharsets.US_ASCII));
            }
        } finally {
            four.close();
            eight.close();
            raw.close();
        }
    }

    @Test
    void readsWithoutATimeoutAcrossSegmentsAndUntilThePeerCloses() throws Exception {
        // bodies over several reads, on a socket whose read timeout is 0 (none)
        Client four = noReadTimeout(address(Framing.FOUR));
        // Both clients are built with read timeout 0, so long replies are read across segments
        // with no timer to end them.
        Client http = noReadTimeout(address(Framing.HTTP));
        try {
            // The same 20000-character pad goes in the JSON head and in the HTTP query, and it
            // must come back unchanged both times.
            String pad = "x".repeat(20000);
            JSONMessage json = four.send(new JSONMessage().sized(AbstractSizedMessage.Sized.FOUR).head("pad", pad)
                    .body("data", "long"));
            assertEquals(pad, json.object().getAsJsonObject("head").get("pad").getAsString());
            // a query value holding '=' is signed whole
            String query = "k=a=b&pad=" + pad;
            // The service echoes the query it received under "query"; a status other than 200 puts
            // the reply body into the failure message.
            HttpResponse response = http.send(new HttpRequest().uri("/E150?" + query).method(HttpMethod.POST)
                    .authorization(new AKSKAuthorization("ak", "sk")).content("{\"data\":\"q\"}".getBytes(StandardCharsets.UTF_8)));
            assertEquals(200, response.status().code(), new String(response.content(), StandardCharsets.UTF_8));
            assertEquals(query, JsonParser.parseString(new String(response.content(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("query").getAsString());
        } finally {
            four.close();
            http.close();
        }

        // a length prefix split across two segments
        Client split = noReadTimeout(peer(new byte[]{0}, new byte[]{5, 'h', 'e', 'l', 'l', 'o'}));
        try {
            // The two-byte length arrives as 0 and then 5 in separate segments, so the client must
            // wait for the second byte before reading the five-byte "hello".
            HSMMessage reply = split.send(new HSMMessage().content(new byte[]{'A', '0'}));
            assertEquals("hello", new String(reply.content(), StandardCharsets.US_ASCII));
        } finally {
            split.close();
        }

        // a peer that closes before the announced length has come
        Client sized = noReadTimeout(peer(new byte[]{0, 10, 'a', 'b', 'c'}));
        // Both peers announce 10 bytes and send only 3 before closing: {0, 10} for the sized
        // message, and Content-Length 10 for HTTP.
        Client closed = noReadTimeout(peer("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc".getBytes(StandardCharsets.US_ASCII)));
        try {
            // The preemptive limit turns a wait for bytes that never come into a failure, so both
            // sends must notice the close and throw IOException.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                assertThrows(IOException.class, () -> sized.send(new HSMMessage().content(new byte[]{'A', '0'})));
                assertThrows(IOException.class, () -> closed.send(new HttpRequest().uri("/E150").method(HttpMethod.POST)));
            });
        } finally {
            sized.close();
            closed.close();
        }
    }

    @Test
    void aFullPoolRetryWaitsAndTlsSchemesGetAContext() throws Exception {
        // maxPoolSize 1 with its only connection held below leaves nothing to borrow, so send must
        // give up with IOException after its two retries instead of blocking.
        ConnectionPool full = ConnectionPool.of(address(Framing.TWO), ConnectionProperties.of().maxPoolSize(1)
                .retryTimes(2).readTimeout(100, TimeUnit.MILLISECONDS));
        Connection held = full.borrow();
        try {
            assertThrows(IOException.class, () -> full.send(new TLVMessage().body("data", "full")));
        } finally {
            // The held connection is handed back before the pool closes.
            full.returns(held, true);
            full.close();
        }

        for (ConnectionProtocol protocol : new ConnectionProtocol[]{ConnectionProtocol.HTTPS, ConnectionProtocol.SECRET,
                ConnectionProtocol.TLS10}) {
            // create is called with null arguments; for each of these three schemes it must still
            // give an SSLSocket.
            try (Socket socket = protocol.create(null, null)) {
                assertTrue(socket instanceof SSLSocket, protocol.name());
            }
        }
    }

    @Test
    void everyPickerSkipsADeadNodeAndFailsWithOnlyTheDeadOneEnabled() throws IOException {
        String dead = deadAddress();
        String live = address(Framing.TWO);
        // The dead address is listed first, and four sends per picker give pickers that rotate
        // more than one turn; each send must still get responseCode 0.
        for (Picker picker : Picker.values()) {
            Client client = client(picker, dead, live);
            try {
                for (int i = 0; i < 4; i++) {
                    TLVMessage reply = client.send(new TLVMessage().body("data", "x"));
                    assertEquals("0", reply.getHeadAsString("responseCode"), picker.name());
                }
                // enabledPools limits the send to the dead address, leaving no live node to fall
                // back to.
                assertThrows(IOException.class,
                        () -> client.send(new TLVMessage().body("data", "x").enabledPools(Collections.singleton(dead))),
                        picker.name());
            } finally {
                client.close();
            }
        }
    }

    @Test
    void aStoppedNodeOnTheFourByteFramingFailsOver() throws IOException {
        CryptoService second = CryptoService.start("ak", "sk");
        // RoundRobin over two nodes, so the two warm-up sends should reach both services.
        Client client = client(Picker.RoundRobin, address(Framing.FOUR), "127.0.0.1:" + second.port(Framing.FOUR));
        try {
            for (int i = 0; i < 2; i++) {
                client.send(new JSONMessage().sized(AbstractSizedMessage.Sized.FOUR).body("data", "warm"));
            }
            // After this close the second node refuses connections, yet each of the next four
            // sends must still return the right SM3.
            second.close();
            for (int i = 0; i < 4; i++) {
                JSONMessage reply = client.send(new JSONMessage().sized(AbstractSizedMessage.Sized.FOUR).body("data", "on"));
                assertEquals(sm3Hex("on"), reply.object().getAsJsonObject("body").get("sm3").getAsString());
            }
        } finally {
            client.close();
        }
    }

    /**
     * Keeps only live threads whose names start with the pool validation prefix.
     */
    private static Set<Thread> validationThreads() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(thread -> !thread.getName().startsWith("pool-validation-thread-"));
        return threads;
    }

    @Test
    void aClientBuiltFromPoolsWithoutDiscovery() throws Exception {
        // Taken before building, so validation threads left by earlier tests can be subtracted.
        Set<Thread> before = validationThreads();
        Set<Thread> started;
        // The pool is passed in directly; no discovery is set.
        Client client = Client.newBuilder().clients(ConnectionPool.of(address(Framing.TWO), ConnectionProperties.of())).build();
        try {
            TLVMessage reply = client.send(new TLVMessage().body("data", "pool"));
            assertEquals(sm3Hex("pool"), reply.getBodyAsString("sm3"));
            started = validationThreads();
            // What remains are the validation threads that appeared while this client was in use.
            started.removeAll(before);
        } finally {
            client.close();
        }
        // closing the client ends its validation thread
        assertFalse(started.isEmpty());
        // close must stop each of them; join waits up to 5 s per thread.
        for (Thread thread : started) {
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    void dnsDiscoveryReachesTheStandIn() throws IOException {
        // "localhost" is resolved by DNSDiscovery and paired with the TWO-framed port.
        Client client = Client.newBuilder().discovery(new DNSDiscovery("localhost", service.port(Framing.TWO))).build();
        try {
            TLVMessage reply = client.send(new TLVMessage().body("data", "dns"));
            assertEquals(sm3Hex("dns"), reply.getBodyAsString("sm3"));
        } finally {
            client.close();
        }
        // an IPv6 result becomes a bracketed address: the pool is made and the send fails to connect
        Client v6 = Client.newBuilder().discovery(new DNSDiscovery("::1", service.port(Framing.TWO))).build();
        // The client builds without error, so only the send is expected to fail.
        try {
            assertThrows(IOException.class, () -> v6.send(new TLVMessage().body("data", "dns")));
        } finally {
            v6.close();
        }
        // a label over 63 characters never resolves, and the resolver refuses it without sending a query:
        // the name is kept with its port as a pool to try later
        String unresolved = "a".repeat(64) + ".invalid";
        Client later = Client.newBuilder().discovery(new DNSDiscovery(unresolved, service.port(Framing.TWO))).build();
        try {
            assertThrows(IOException.class, () -> later.send(new TLVMessage().body("data", "dns")));
            // The unresolved name is kept joined to the port with ':', as the first pool's
            // address.
            assertEquals(unresolved + ":" + service.port(Framing.TWO), later.pools().get(0).address());
        } finally {
            later.close();
        }
    }

    @Test
    void benchmarkCountsEverySend() {
        Client client = client(Picker.RoundRobin, address(Framing.TWO));
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        try {
            // thread(2) and count(20) make 2 × 20 = 40 sends, the totals the report line must
            // show; the report goes into the byte stream.
            Benchmark.getInstance().threadWarmUp(2, 0)
                    .reporter(BenchmarkReporter.getInstance(1, false, report))
                    .runner(BenchmarkRunner.builder(() -> client.send(new TLVMessage().body("data", "bench")))
                            .thread(2).count(20).build())
                    .benchmark();
        } finally {
            // Closed even if the benchmark throws.
            client.close();
        }
        // The report is passed as the failure message, so a mismatch shows the whole output.
        assertTrue(report.toString().contains("Total Request: 40, Success Request: 40, Failed Request: 0"), report.toString());

        // a before hook that throws still lets the benchmark end
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Benchmark.getInstance()
                .reporter(BenchmarkReporter.getInstance(1, false, null))
                .runner(BenchmarkRunner.builder(new BeforeExecutor() {
                    // Throws on every call while execute does nothing; the 20 s limit fails the
                    // test if the runner never returns.
                    public void before() {
                        throw new IllegalStateException("before failed");
                    }

                    public void execute() {
                    }
                }).build()).benchmark());
    }
}
