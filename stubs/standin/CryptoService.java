/*
 * Stand-in for the remote crypto service that cn.lanriza.api and io.soft's CSSPKeyManager talk to. The real
 * service can't be had here; this one listens on 127.0.0.1 only, on ephemeral ports, and is started in-process
 * by the tests and the example. It has its own codecs (it uses none of the client's classes) and does real work
 * on what it receives:
 * - sized frames (2-byte or 4-byte big-endian length, or 8 ASCII digits), one listener per width, kept alive:
 *   TLV V001/V002 and JSON requests get their head echoed with responseCode "0" and, in the body, "sm3" = hex of
 *   SM3 of the body's "data" field (responseCode "1" when there is none); any other content is an HSM command,
 *   answered with the usual host-command convention (an assumption, the tree defines no command set):
 *   the command code with its second character plus one, "00", and the hex SM3 of the rest;
 * - RAW: unframed bytes, answered with their hex SM3, on the same connection until the peer closes it;
 * - HTTP/1.1 (keep-alive, Content-Length, application/json, Connection: close honoured): every request must carry
 *   a valid HMAC-SM3 AK/SK Authorization (401 otherwise). POST /RAMA lists this node with its service codes;
 *   /E150 digests "data" with SM3; /E11F, /E117, /E11E, /E116, /E126 create, describe, export (plain, or wrapped
 *   under the given RSA or SM2 public key with a check value) and destroy keys held in memory.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class CryptoService implements Closeable {

    public enum Framing { TWO, FOUR, EIGHT, RAW, HTTP }

    private static final String[] SERVICE_CODES = {"E150", "E11F", "E117", "E11E", "E116", "E126"};
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final Map<Framing, ServerSocket> listeners = new EnumMap<>(Framing.class);
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "crypto-service-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final String accessKey;
    private final String secretKey;
    private final Map<String, String[]> keys = new ConcurrentHashMap<>();
    private final AtomicInteger keyCount = new AtomicInteger();

    private CryptoService(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    /**
     * Starts every listener on 127.0.0.1; HTTP requests must be signed with this access key and secret key.
     */
    public static CryptoService start(String accessKey, String secretKey) throws IOException {
        CryptoService service = new CryptoService(accessKey, secretKey);
        for (Framing framing : Framing.values()) {
            ServerSocket listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            service.listeners.put(framing, listener);
            service.threads.execute(() -> service.accept(framing, listener));
        }
        return service;
    }

    public int port(Framing framing) {
        return listeners.get(framing).getLocalPort();
    }

    @Override
    public void close() throws IOException {
        for (ServerSocket listener : listeners.values()) {
            listener.close();
        }
        for (Socket socket : sockets) {
            socket.close();
        }
        threads.shutdownNow();
    }

    private void accept(Framing framing, ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                sockets.add(socket);
                threads.execute(() -> serve(framing, socket));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Framing framing, Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            if (framing == Framing.RAW) {
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                    ByteArrayOutputStream request = new ByteArrayOutputStream();
                    request.write(buffer, 0, read);
                    while (in.available() > 0) {
                        request.write(buffer, 0, in.read(buffer));
                    }
                    out.write(Hex.toHexString(sm3(request.toByteArray())).getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                return;
            }
            while (framing != Framing.HTTP || !s.isClosed()) {
                if (framing == Framing.HTTP) {
                    if (!serveHttp(in, out)) {
                        return;
                    }
                    continue;
                }
                byte[] request = new byte[readLength(framing, in)];
                in.readFully(request);
                byte[] reply = answer(request);
                out.write(lengthPrefix(framing, reply.length));
                out.write(reply);
                out.flush();
            }
        } catch (IOException | RuntimeException ended) {
            // the peer closed the connection, or sent what this stand-in can't read
        } finally {
            sockets.remove(socket);
        }
    }

    private static int readLength(Framing framing, DataInputStream in) throws IOException {
        switch (framing) {
            case TWO:
                return in.readUnsignedShort();
            case FOUR:
                return in.readInt();
            default:
                byte[] digits = new byte[8];
                in.readFully(digits);
                return Integer.parseInt(new String(digits, StandardCharsets.US_ASCII));
        }
    }

    private static byte[] lengthPrefix(Framing framing, int length) {
        switch (framing) {
            case TWO:
                return new byte[]{(byte) (length >>> 8), (byte) length};
            case FOUR:
                return new byte[]{(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length};
            default:
                return String.format("%08d", length).getBytes(StandardCharsets.US_ASCII);
        }
    }

    // ---- sized frame content: TLV, JSON, HSM ----

    private static byte[] answer(byte[] request) throws IOException {
        String start = new String(request, 0, Math.min(4, request.length), StandardCharsets.US_ASCII);
        if (start.equals("V001") || start.equals("V002")) {
            boolean binary = start.equals("V002");
            Map<String, Map<String, byte[]>> fields = decodeTlv(request, binary);
            Map<String, byte[]> head = new LinkedHashMap<>(fields.getOrDefault("head", new LinkedHashMap<>()));
            Map<String, byte[]> body = new LinkedHashMap<>();
            byte[] data = fields.getOrDefault("body", new LinkedHashMap<>()).get("data");
            head.put("responseCode", (data == null ? "1" : "0").getBytes(StandardCharsets.US_ASCII));
            if (data != null) {
                body.put("sm3", Hex.toHexString(sm3(data)).getBytes(StandardCharsets.US_ASCII));
            }
            Map<String, Map<String, byte[]>> reply = new LinkedHashMap<>();
            reply.put("head", head);
            reply.put("body", body);
            return encodeTlv(start, reply, binary);
        }
        if (request.length > 0 && request[0] == '{') {
            JsonObject object = JsonParser.parseString(new String(request, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject head = object.has("head") ? object.getAsJsonObject("head") : new JsonObject();
            JsonObject body = new JsonObject();
            JsonObject requestBody = object.getAsJsonObject("body");
            boolean hasData = requestBody != null && requestBody.has("data");
            head.addProperty("responseCode", hasData ? "0" : "1");
            if (hasData) {
                body.addProperty("sm3", Hex.toHexString(sm3(requestBody.get("data").getAsString().getBytes(StandardCharsets.UTF_8))));
            }
            JsonObject reply = new JsonObject();
            reply.add("head", head);
            reply.add("body", body);
            return reply.toString().getBytes(StandardCharsets.UTF_8);
        }
        String command = new String(request, 0, 2, StandardCharsets.US_ASCII);
        String code = "" + command.charAt(0) + (char) (command.charAt(1) + 1);
        byte[] data = Arrays.copyOfRange(request, 2, request.length);
        return (code + "00" + Hex.toHexString(sm3(data))).getBytes(StandardCharsets.US_ASCII);
    }

    private static int readNumber(InputStream in, int size, boolean binary) throws IOException {
        byte[] bytes = new byte[size];
        if (in.read(bytes) != size) {
            throw new EOFException("TLV ends early");
        }
        int value = 0;
        for (byte b : bytes) {
            value = binary ? value << 8 | (b & 0xFF) : value * 10 + (b - '0');
        }
        return value;
    }

    private static byte[] readBytes(InputStream in, int size) throws IOException {
        byte[] bytes = new byte[size];
        if (in.read(bytes) != size && size > 0) {
            throw new EOFException("TLV ends early");
        }
        return bytes;
    }

    /**
     * ver(4) N(1 digit) {CC(2 digits) KL name}*N then, per field, {KL key VL value}*CC; V001 writes KL and VL as
     * 2 and 4 ASCII digits, V002 as 2- and 4-byte big-endian numbers.
     */
    private static Map<String, Map<String, byte[]>> decodeTlv(byte[] request, boolean binary) throws IOException {
        InputStream in = new java.io.ByteArrayInputStream(request, 4, request.length - 4);
        int fieldCount = readNumber(in, 1, false);
        List<String> names = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (int i = 0; i < fieldCount; i++) {
            counts.add(readNumber(in, 2, false));
            names.add(new String(readBytes(in, readNumber(in, 2, binary)), StandardCharsets.UTF_8));
        }
        Map<String, Map<String, byte[]>> fields = new LinkedHashMap<>();
        for (int i = 0; i < fieldCount; i++) {
            Map<String, byte[]> pairs = new LinkedHashMap<>();
            for (int j = 0; j < counts.get(i); j++) {
                String key = new String(readBytes(in, readNumber(in, 2, binary)), StandardCharsets.UTF_8);
                pairs.put(key, readBytes(in, readNumber(in, 4, binary)));
            }
            fields.put(names.get(i), pairs);
        }
        return fields;
    }

    private static void writeNumber(ByteArrayOutputStream out, int value, int size, boolean binary) {
        if (!binary) {
            out.writeBytes(String.format("%0" + size + "d", value).getBytes(StandardCharsets.US_ASCII));
            return;
        }
        for (int i = size - 1; i >= 0; i--) {
            out.write(value >>> (8 * i));
        }
    }

    private static byte[] encodeTlv(String version, Map<String, Map<String, byte[]>> fields, boolean binary) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(version.getBytes(StandardCharsets.US_ASCII));
        writeNumber(out, fields.size(), 1, false);
        for (Map.Entry<String, Map<String, byte[]>> field : fields.entrySet()) {
            byte[] name = field.getKey().getBytes(StandardCharsets.UTF_8);
            writeNumber(out, field.getValue().size(), 2, false);
            writeNumber(out, name.length, 2, binary);
            out.writeBytes(name);
        }
        for (Map<String, byte[]> pairs : fields.values()) {
            for (Map.Entry<String, byte[]> pair : pairs.entrySet()) {
                byte[] key = pair.getKey().getBytes(StandardCharsets.UTF_8);
                writeNumber(out, key.length, 2, binary);
                out.writeBytes(key);
                writeNumber(out, pair.getValue().length, 4, binary);
                out.writeBytes(pair.getValue());
            }
        }
        return out.toByteArray();
    }

    // ---- HTTP ----

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new EOFException();
            }
            line.write(b);
        }
        String text = line.toString(StandardCharsets.ISO_8859_1);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * Serves one request; returns false when the connection is to be closed.
     */
    private boolean serveHttp(DataInputStream in, OutputStream out) throws IOException {
        String[] requestLine = readLine(in).split(" ");
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.putIfAbsent(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("Content-Length", "0"))];
        in.readFully(body);
        String target = requestLine[1];
        int question = target.indexOf('?');
        String path = question < 0 ? target : target.substring(0, question);
        String query = question < 0 ? "" : target.substring(question + 1);

        int status = 200;
        JsonObject reply;
        if (!authorized(requestLine[0], path, query, headers, body)) {
            status = 401;
            reply = result(401, "Authorization failed");
        } else {
            try {
                reply = service(path, query, headers, body);
            } catch (RuntimeException | java.security.GeneralSecurityException e) {
                reply = result(1, "Service failed: " + e);
            }
            if (reply == null) {
                status = 404;
                reply = result(404, "No service " + path);
            }
        }
        byte[] content = reply.toString().getBytes(StandardCharsets.UTF_8);
        boolean close = "close".equalsIgnoreCase(headers.get("Connection"));
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : status == 401 ? " Unauthorized" : " Not Found") + "\r\n"
                + "Content-Type: application/json\r\n"
                + "Content-Length: " + content.length + "\r\n"
                + "Connection: " + (close ? "close" : "keep-alive") + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(content);
        out.flush();
        return !close;
    }

    /**
     * Checks "HMAC-SM3 AccessKey=..., SignedHeaders=a;b, Signature=hex" over the canonical request.
     */
    private boolean authorized(String method, String path, String query, Map<String, String> headers, byte[] body) {
        String authorization = headers.get("Authorization");
        if (authorization == null || !authorization.startsWith("HMAC-SM3 ")) {
            return false;
        }
        Map<String, String> parts = new TreeMap<>();
        for (String part : authorization.substring(9).split(",")) {
            String[] kv = part.trim().split("=", 2);
            parts.put(kv[0], kv.length == 2 ? kv[1] : "");
        }
        if (!accessKey.equals(parts.get("AccessKey")) || parts.get("SignedHeaders") == null) {
            return false;
        }
        TreeMap<String, String> sortedQuery = new TreeMap<>();
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                sortedQuery.put(kv[0], kv.length == 2 ? kv[1] : "");
            }
        }
        StringBuilder canonical = new StringBuilder(method).append('\n')
                .append(path.endsWith("/") ? path : path + "/").append('\n');
        StringBuilder queryText = new StringBuilder();
        sortedQuery.forEach((k, v) -> queryText.append(queryText.length() == 0 ? "" : "&").append(k).append('=').append(v));
        canonical.append(queryText).append('\n');
        for (String name : parts.get("SignedHeaders").split(";")) {
            canonical.append(name).append(':').append(headers.getOrDefault(name, "")).append('\n');
        }
        canonical.append('\n').append(parts.get("SignedHeaders")).append('\n').append(Hex.toHexString(sm3(body)));
        String toSign = "HMAC-SM3\n" + headers.get("X-Date") + "\n"
                + Hex.toHexString(sm3(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        HMac hmac = new HMac(new SM3Digest());
        hmac.init(new KeyParameter(secretKey.getBytes(StandardCharsets.UTF_8)));
        byte[] text = toSign.getBytes(StandardCharsets.UTF_8);
        hmac.update(text, 0, text.length);
        byte[] signature = new byte[32];
        hmac.doFinal(signature, 0);
        return Hex.toHexString(signature).equals(parts.get("Signature"));
    }

    private static JsonObject result(int code, String message) {
        JsonObject object = new JsonObject();
        object.addProperty("responseCode", code);
        if (message != null) {
            object.addProperty("message", message);
        }
        return object;
    }

    private JsonObject service(String path, String query, Map<String, String> headers, byte[] body)
            throws java.security.GeneralSecurityException {
        String code = path.replace("/", "");
        if (code.equals("RAMA")) {
            JsonObject node = new JsonObject();
            node.addProperty("ServiceURL", "tcp://127.0.0.1:" + port(Framing.HTTP));
            node.addProperty("DataCenterID", "dc1");
            node.addProperty("Priority", 0);
            JsonArray codes = new JsonArray();
            for (String serviceCode : SERVICE_CODES) {
                codes.add(serviceCode);
            }
            node.add("ServiceCodes", codes);
            JsonArray nodes = new JsonArray();
            nodes.add(node);
            JsonObject reply = new JsonObject();
            reply.add("Authonzations", nodes);
            reply.addProperty("AuthUpdateAt", String.valueOf(System.currentTimeMillis()));
            return reply;
        }
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String keyName = request.has("keyName") ? request.get("keyName").getAsString() : "";
        String[] key = keys.get(keyName);
        switch (code) {
            case "E150": {
                if (!request.has("data")) {
                    return result(1, "data is missing");
                }
                JsonObject reply = result(0, null);
                reply.addProperty("sm3", Hex.toHexString(sm3(request.get("data").getAsString().getBytes(StandardCharsets.UTF_8))));
                reply.addProperty("query", query);
                reply.addProperty("tag", headers.get("X-Tag"));
                return reply;
            }
            case "E11F": {
                String algorithm = request.get("algorithmID").getAsString();
                int bits = request.has("keyLen") ? Integer.parseInt(request.get("keyLen").getAsString()) : 256;
                byte[] value = new byte[bits / 8];
                RANDOM.nextBytes(value);
                String name = "key-" + keyCount.incrementAndGet();
                keys.put(name, new String[]{algorithm, Hex.toHexString(value)});
                JsonObject reply = result(0, null);
                reply.addProperty("keyName", name);
                return reply;
            }
            case "E117": {
                if (key == null) {
                    return result(2, "No key " + keyName);
                }
                JsonObject reply = result(0, null);
                reply.addProperty("algorithmID", key[0]);
                return reply;
            }
            case "E11E": {
                if (key == null) {
                    return result(2, "No key " + keyName);
                }
                byte[] value = Hex.decode(key[1]);
                JsonObject reply = result(0, null);
                if (!request.has("pkValue")) {
                    reply.addProperty("keyValue", key[1]);
                    return reply;
                }
                byte[] publicKey = Hex.decode(request.get("pkValue").getAsString());
                reply.addProperty("keyValue", Hex.toHexString(wrap(key[0], value, publicKey)));
                reply.addProperty("checkValue", checkValue(key[0], value));
                return reply;
            }
            case "E116":
            case "E126":
                return keys.remove(keyName) == null ? result(2, "No key " + keyName) : result(0, null);
            default:
                return null;
        }
    }

    /**
     * SM4 keys are wrapped with SM2 (C1C2C3, no 04 prefix) under a 64-byte X||Y key; the others with RSA PKCS#1
     * v1.5 under a PKCS#1 RSAPublicKey.
     */
    private static byte[] wrap(String algorithm, byte[] value, byte[] publicKey) throws java.security.GeneralSecurityException {
        if (algorithm.equals("SM4")) {
            X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
            ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN());
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
            engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(
                    curve.getCurve().decodePoint(Arrays.prepend(publicKey, (byte) 4)), domain), RANDOM));
            try {
                byte[] cipherText = engine.processBlock(value, 0, value.length);
                return Arrays.copyOfRange(cipherText, 1, cipherText.length);
            } catch (org.bouncycastle.crypto.InvalidCipherTextException e) {
                throw new java.security.GeneralSecurityException(e);
            }
        }
        RSAPublicKey rsa = RSAPublicKey.getInstance(publicKey);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent())));
        return cipher.doFinal(value);
    }

    /**
     * The first 8 lower-case hex digits of the key's ECB encryption of 16 zero bytes.
     */
    private static String checkValue(String algorithm, byte[] value) throws java.security.GeneralSecurityException {
        String name = algorithm.equals("DES") ? (value.length == 8 ? "DES" : "DESede") : algorithm;
        Cipher cipher = Cipher.getInstance(name + "/ECB/NoPadding", BC);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(value, name));
        return Hex.toHexString(cipher.doFinal(new byte[16])).substring(0, 8).toLowerCase(Locale.ROOT);
    }

    static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }
}
