/*
 * Runs the cn.lanriza Client and the v4 ServiceClient against one local CryptoService, started
 * once for the class with AK test-ak and SK test-sk. The tests cover a raw signed HTTP request,
 * calls built through the builder, a client read from the YAML resource, an interface proxy
 * configured through a JVM property, and routing through CRAM discovery. Each test reaches the
 * service through its HTTP framing port, and the service is closed once after all the tests.
 */
package cn.lanriza.api.v4;

import cn.lanriza.api.net.Client;
import cn.lanriza.api.net.discovery.FixedDiscovery;
import cn.lanriza.api.net.http.AKSKAuthorization;
import cn.lanriza.api.net.http.HttpRequest;
import cn.lanriza.api.net.http.HttpResponse;
import cn.lanriza.api.v4.annotation.Configuration;
import cn.lanriza.api.v4.annotation.FieldType;
import cn.lanriza.api.v4.annotation.Headers;
import cn.lanriza.api.v4.annotation.Param;
import cn.lanriza.api.v4.annotation.Path;
import com.google.gson.JsonObject;
import io.netty.handler.codec.http.HttpMethod;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.CryptoService;
import standin.CryptoService.Framing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static cn.lanriza.api.net.ClientTest.sm3Hex;
import static org.junit.jupiter.api.Assertions.*;

class ServiceClientTest {

    private static CryptoService service;
    private static String address;

    @BeforeAll
    static void start() throws IOException {
        service = CryptoService.start("test-ak", "test-sk");
        // Holds host:port with no scheme, the form FixedDiscovery and serviceAddresses are given
        // here.
        address = "127.0.0.1:" + service.port(Framing.HTTP);
    }

    @AfterAll
    static void stop() throws IOException {
        service.close();
    }

    /** The YAML test resource with the stand-in's port put in. */
    static byte[] config() throws IOException {
        try (InputStream in = ServiceClientTest.class.getResourceAsStream("/fcs-api4.yml")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Replaces every ${port} placeholder with the HTTP port this run's service got, so the
            // YAML points at it; the text is decoded and encoded as UTF-8.
            return text.replace("${port}", String.valueOf(service.port(Framing.HTTP))).getBytes(StandardCharsets.UTF_8);
        }
    }

    @Test
    void httpRequestWithAkSk() throws IOException {
        // Fixed discovery sends every request to the single address.
        Client client = Client.newBuilder().discovery(FixedDiscovery.of().address(address)).build();
        try {
            // The query is given as b=2&a=1 and the request is signed with the matching SK; the
            // reply body is expected to contain the SM3 hex of the data field, abc.
            HttpResponse ok = client.send(new HttpRequest().uri("/E150?b=2&a=1").method(HttpMethod.POST)
                    .authorization(AKSKAuthorization.of("test-ak", "test-sk"))
                    .content("{\"data\":\"abc\"}".getBytes(StandardCharsets.UTF_8)));
            assertEquals(200, ok.status().code());
            assertTrue(new String(ok.content(), StandardCharsets.UTF_8).contains(sm3Hex("abc")));

            // The same call with a wrong SK gets status 401 back as a response, not an exception,
            // so the test reads the status code.
            HttpResponse denied = client.send(new HttpRequest().uri("/E150").method(HttpMethod.POST)
                    .authorization(AKSKAuthorization.of("test-ak", "wrong-sk"))
                    .content("{\"data\":\"abc\"}".getBytes(StandardCharsets.UTF_8)));
            assertEquals(401, denied.status().code());
        } finally {
            client.close();
        }
    }

    @Test
    void serviceCallsFromTheBuilder() {
        ServiceClient client = ServiceClient.create().serviceAddresses(address).authWithAKSK("test-ak", "test-sk").build();
        // The service echoes the query it received; mode=a+b shows the space in the parameter
        // value is sent form-encoded as a plus.
        JsonObject reply = client.newCall().post("/E150").addParameter("mode", "a b")
                .setContent("{\"data\":\"v4 data\"}").response(JsonObject.class);
        assertEquals(sm3Hex("v4 data"), reply.get("sm3").getAsString());
        assertEquals("mode=a+b", reply.get("query").getAsString());

        // A body without data makes the service answer 500, and response turns that into
        // HttpResponseException carrying the code.
        HttpResponseException missing = assertThrows(HttpResponseException.class,
                () -> client.newCall().post("/E150").setContent("{}").response(JsonObject.class));
        assertEquals(500, missing.getCode());
        // A bad SK also surfaces as HttpResponseException with code 401, here through the
        // no-argument response().
        HttpResponseException unauthorized = assertThrows(HttpResponseException.class,
                () -> ServiceClient.create().serviceAddresses(address).authWithAKSK("test-ak", "bad").build()
                        .newCall().post("/E150").setContent("{\"data\":\"x\"}").response());
        assertEquals(401, unauthorized.getCode());
    }

    /**
     * The proxy's configuration file path is read from the JVM system property
     * lanriza.test.config, which the YAML test sets before generating the service.
     */
    @Configuration(value = "lanriza.test.config", location = Configuration.Location.JVM_PROPERTY)
    interface DigestService {
        /**
         * digest posts to /E150 with a fixed X-Tag header; data goes into the JSON body and mode
         * into the query string, as the echoed query mode=fast in the test shows.
         */
        @Path("/E150")
        @Headers("X-Tag:fixed")
        JsonObject digest(@Param("data") String data, @Param(value = "mode", type = FieldType.Parameter) String mode);

        @Param("sm3")
        String serviceE150(@Param("data") String data, @Param(value = "X-Tag", type = FieldType.Header) String tag);
    }

    @Test
    void serviceClientFromYamlAndGeneratedService(@TempDir java.nio.file.Path dir) throws IOException {
        // create(InputStream) reads the YAML from memory; the same bytes are then written to a
        // temporary file for the proxy.
        ServiceClient client = ServiceClient.create(new ByteArrayInputStream(config()));
        assertEquals(sm3Hex("yaml"), client.newCall().post("/E150").setContent("{\"data\":\"yaml\"}")
                .response(JsonObject.class).get("sm3").getAsString());

        java.nio.file.Path file = dir.resolve("fcs-api4.yml");
        Files.write(file, config());
        // Set before generateService so that the @Configuration on DigestService finds the file;
        // the property stays set after the test.
        System.setProperty("lanriza.test.config", file.toString());
        DigestService proxy = ServiceClient.generateService(DigestService.class);
        JsonObject reply = proxy.digest("proxy", "fast");
        assertEquals(sm3Hex("proxy"), reply.get("sm3").getAsString());
        assertEquals("mode=fast", reply.get("query").getAsString());
        assertEquals("fixed", reply.get("tag").getAsString());
        // Here X-Tag is passed as t, but only the returned sm3 value is checked.
        assertEquals(sm3Hex("field"), proxy.serviceE150("field", "t"));
        // ServiceGenerator.create builds a proxy as well, configured through the same property.
        assertEquals(sm3Hex("created"), ServiceGenerator.create(DigestService.class).serviceE150("created", "t"));
        // Object's own methods, as a log line calls them
        assertEquals(proxy, proxy);
        // Two separately generated proxies are not equal, so equality is per proxy instance.
        assertNotEquals(proxy, ServiceGenerator.create(DigestService.class));
        assertEquals(proxy.hashCode(), proxy.hashCode());
        assertNotNull(proxy.toString());
    }

    @Test
    void cramDiscoveryRoutesByServiceCode(@TempDir java.nio.file.Path dir) {
        String home = System.getProperty("user.home");
        // user.home points at a temporary directory for the CRAM client and is restored in
        // finally, so later tests see the original value.
        System.setProperty("user.home", dir.toString());
        try {
            // cramAddresses gets the service's address as its discovery endpoint; calls are then
            // resolved by service code, E150 here.
            ServiceClient client = ServiceClient.create().cramAddresses(address).authWithAKSK("test-ak", "test-sk").build();
            JsonObject reply = client.newCall().post("/E150").setContent("{\"data\":\"cram\"}").response(JsonObject.class);
            assertEquals(sm3Hex("cram"), reply.get("sm3").getAsString());
            // E999 has no address in discovery, so the call fails with an IllegalArgumentException
            // whose message names the code.
            IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                    () -> client.newCall().post("/E999").setContent("{}").response());
            assertTrue(error.getMessage().contains("Service E999 has no address available"), error.getMessage());
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
