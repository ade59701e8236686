/*
 * Stand-in for the remote open-API gateway that cn.com.talrovan's DefaultHttpClient calls; the real gateway can't
 * be had here. It listens on 127.0.0.1 only, on an ephemeral port (HTTP, or HTTPS with a given SSLContext), and is
 * started in-process by the tests and the example. It does the gateway's part with its own code over the JDK,
 * BouncyCastle and hutool: it checks the request signature over the sorted "name=value&..." text of the x-gw-
 * headers and the plain biz content, decrypts the body (AES or SM4 with the shared key, or the SM2/SM4 envelope
 * with its SM2 private key), and answers {"code":"0","msg":"success","data":{...}} computed from the request,
 * signed with its own key and encrypted the same way. Errors it finds before it can decrypt, or in the signature,
 * go out as plain JSON with the skip headers. An encrypt type it holds no key for is taken as plain text.
 *
 * Routes: /api/... (the answer echoes the biz content and its SM3), /tampered/... (a wrong answer signature),
 * /unsigned/... (a success answer marked unsigned), /status500/... (HTTP 500), /download/<id> and /badmd5/<id>
 * (the file, Base64 inside the encryption, with its MD5, name and MD5 signature; 404 for an unknown id; a wrong MD5
 * on /badmd5/), /upload/... (multipart; an encrypted part is the file, Base64 inside the encryption, as in a
 * download; its MD5 is checked against the signed MD5 header when one is sent), /form (echoes the header,
 * bizContent and prodCode form fields).
 */
package standin;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.net.multipart.UploadFile;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.server.HttpServerRequest;
import cn.hutool.http.server.HttpServerResponse;
import cn.hutool.http.server.SimpleServer;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.sun.net.httpserver.HttpsConfigurator;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import java.io.Closeable;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class OpenApiGateway implements Closeable {

    private static final String[] SIGNED_HEADERS = {"x-gw-app-id", "x-gw-charset", "x-gw-encrypt-type", "x-gw-format",
            "x-gw-msg-id", "x-gw-sign-type", "x-gw-timestamp", "x-gw-timestamp-offset"};
    private static final String SEPARATOR = "\u001d";
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters SM2_DOMAIN =
            new ECDomainParameters(SM2_CURVE.getCurve(), SM2_CURVE.getG(), SM2_CURVE.getN());

    private final SimpleServer server;
    private final Map<String, Map<String, String>> apps = new HashMap<>();
    private final Map<String, String> signKeys = new HashMap<>();
    private byte[] signCertificate;
    private final Map<String, String> encryptKeys = new HashMap<>();
    private final Map<String, Object[]> files = new HashMap<>();

    private OpenApiGateway(SSLContext tls) {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        server = tls == null ? new SimpleServer(address) : new SimpleServer(address, new HttpsConfigurator(tls));
        server.addAction("/", this::handle);
    }

    /**
     * @param tls the server's TLS context, or null for plain HTTP
     */
    public static OpenApiGateway start(SSLContext tls) {
        OpenApiGateway gateway = new OpenApiGateway(tls);
        gateway.server.start();
        return gateway;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.getRawServer().stop(0);
    }

    /**
     * The key the app's signatures of this type are checked with: RSA and SM2 Base64 X.509, GMSM2 hex X||Y,
     * SM2_P7 the app's certificate as Base64 DER.
     */
    public OpenApiGateway app(String appId, String signType, String appPublicKey) {
        apps.computeIfAbsent(appId, id -> new HashMap<>()).put(signType, appPublicKey);
        return this;
    }

    /**
     * The gateway's own key for answers of this type: RSA, SM2 and SM2_P7 Base64 PKCS#8, GMSM2 hex d; SM2_P7 also
     * needs the gateway's certificate (DER).
     */
    public OpenApiGateway signWith(String signType, String privateKey, byte[] certificate) {
        signKeys.put(signType, privateKey);
        if (certificate != null) {
            signCertificate = certificate;
        }
        return this;
    }

    /**
     * AES and SM4: the shared key (Base64 or hex); SM2: the gateway's SM2 private key d as hex.
     */
    public OpenApiGateway encryptWith(String encryptType, String key) {
        encryptKeys.put(encryptType, key);
        return this;
    }

    public OpenApiGateway file(String id, String name, byte[] data) {
        files.put(id, new Object[]{name, data});
        return this;
    }

    // ---- routes ----

    private void handle(HttpServerRequest request, HttpServerResponse response) {
        String path = request.getPath();
        String route = path.length() > 1 ? path.substring(1).split("/")[0] : "";
        try {
            if (route.equals("form")) {
                JSONObject echo = new JSONObject();
                for (String field : new String[]{"header", "bizContent", "prodCode"}) {
                    echo.set(field, request.getParam(field));
                }
                write(response, 200, echo.toString(), null);
                return;
            }
            if (route.equals("status500")) {
                write(response, 500, "{\"code\":\"500\",\"msg\":\"internal error\"}", null);
                return;
            }
            Map<String, String> app = apps.get(request.getHeader("x-gw-app-id"));
            if (app == null) {
                plainError(response, "403", "unknown app");
                return;
            }
            String signType = value(request, "x-gw-sign-type", "NONE");
            String encryptType = value(request, "x-gw-encrypt-type", "NONE");
            Map<String, String> envelope = new HashMap<>();
            TreeMap<String, String> signed = new TreeMap<>();
            for (String name : SIGNED_HEADERS) {
                signed.put(name, value(request, name, ""));
            }
            String signature;
            byte[] content;
            if (route.equals("upload")) {
                UploadFile part = request.getMultipart().getFileMap().values().iterator().next()[0];
                content = !encryptKeys.containsKey(encryptType.toUpperCase()) ? part.getFileContent()
                        : Base64.decode(decrypt(encryptType, new String(part.getFileContent(), StandardCharsets.UTF_8), envelope));
                String md5 = request.getHeader("x-gw-file-md5");
                signed.put("x-gw-file-md5", md5);
                signature = request.getHeader("x-gw-file-md5-sign");
                if (md5 != null && !Hex.toHexString(MessageDigest.getInstance("MD5").digest(content)).equalsIgnoreCase(md5)) {
                    plainError(response, "400", "file MD5 mismatch");
                    return;
                }
            } else {
                content = decrypt(encryptType, request.getBody(StandardCharsets.UTF_8), envelope).getBytes(StandardCharsets.UTF_8);
                signed.put("x-gw-biz-content", new String(content, StandardCharsets.UTF_8));
                signature = request.getHeader("x-gw-sign");
            }
            if (!"NONE".equalsIgnoreCase(signType) && !verify(signType, app.get(signType), signature, text(signed))) {
                plainError(response, "401", "request signature invalid");
                return;
            }
            if (route.equals("download") || route.equals("badmd5")) {
                download(response, path.substring(path.lastIndexOf('/') + 1), route.equals("badmd5"), signType,
                        encryptType, envelope);
                return;
            }
            JSONObject data = new JSONObject();
            data.set("appId", request.getHeader("x-gw-app-id"));
            data.set("content", new String(content, StandardCharsets.UTF_8));
            data.set("sm3", Hex.toHexString(CryptoService.sm3(content)));
            String answer = new JSONObject().set("code", "0").set("msg", "success").set("data", data).toString();
            Map<String, String> headers = new HashMap<>();
            if (route.equals("unsigned")) {
                headers.put("x-gw-skip-sign", "true");
            } else if (!"NONE".equalsIgnoreCase(signType)) {
                headers.put("x-gw-sign", sign(signType, route.equals("tampered") ? answer + " " : answer));
            }
            write(response, 200, encrypt(encryptType, answer, envelope), headers);
        } catch (Exception e) {
            plainError(response, "400", "bad request: " + e);
        }
    }

    private void download(HttpServerResponse response, String id, boolean wrongMd5, String signType,
                          String encryptType, Map<String, String> envelope) throws Exception {
        Object[] file = files.get(id);
        if (file == null) {
            write(response, 404, "{\"code\":\"404\",\"msg\":\"no file " + id + "\"}", null);
            return;
        }
        byte[] data = (byte[]) file[1];
        String md5 = Hex.toHexString(MessageDigest.getInstance("MD5").digest(wrongMd5 ? Arrays.append(data, (byte) 0) : data));
        Map<String, String> headers = new HashMap<>();
        headers.put("x-gw-file-md5", md5);
        headers.put("x-gw-file-name", (String) file[0]);
        if (!"NONE".equalsIgnoreCase(signType)) {
            headers.put("x-gw-file-md5-sign", sign(signType, md5));
        }
        write(response, 200, encrypt(encryptType, Base64.encode(data), envelope), headers);
    }

    private static String value(HttpServerRequest request, String name, String fallback) {
        String value = request.getHeader(name);
        return value == null ? fallback : value;
    }

    private static String text(TreeMap<String, String> signed) {
        StringBuilder text = new StringBuilder();
        signed.forEach((k, v) -> text.append(text.length() == 0 ? "" : "&").append(k).append('=').append(v));
        return text.toString();
    }

    private static void write(HttpServerResponse response, int status, String body, Map<String, String> headers) {
        if (headers != null) {
            headers.forEach(response::setHeader);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        response.setContentType("application/json;charset=UTF-8");
        response.send(status, bytes.length);
        response.write(bytes);
    }

    private static void plainError(HttpServerResponse response, String code, String message) {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-gw-skip-sign", "true");
        headers.put("x-gw-skip-encrypt", "true");
        write(response, 200, new JSONObject().set("code", code).set("msg", message).toString(), headers);
    }

    // ---- encryption ----

    private static byte[] symmetric(String algorithm, String key, int mode, byte[] in) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding", BC);
        cipher.init(mode, new SecretKeySpec(SecureUtil.decode(key), algorithm));
        return cipher.doFinal(in);
    }

    private String decrypt(String type, String body, Map<String, String> envelope) throws Exception {
        String key = encryptKeys.get(type.toUpperCase());
        if (key == null) {
            return body;
        }
        if (!type.equalsIgnoreCase("SM2")) {
            return new String(symmetric(type.toUpperCase(), key, Cipher.DECRYPT_MODE, Base64.decode(body)), StandardCharsets.UTF_8);
        }
        String[] parts = body.split(SEPARATOR);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(new BigInteger(key, 16), SM2_DOMAIN));
        byte[] wrapped = Arrays.prepend(Hex.decode(parts[0]), (byte) 4);
        byte[] keys = engine.processBlock(wrapped, 0, wrapped.length);
        envelope.put("cek", Hex.toHexString(keys, 0, 16));
        envelope.put("cak", Hex.toHexString(keys, 16, 16));
        Cipher cipher = Cipher.getInstance("SM4/ECB/NoPadding", BC);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(keys, 16), "SM4"));
        byte[] padded = cipher.doFinal(Hex.decode(parts[2]));
        if (!MessageDigest.isEqual(hmacSm3(Arrays.copyOfRange(keys, 16, 32), padded), Hex.decode(parts[1]))) {
            throw new IllegalArgumentException("envelope MAC mismatch");
        }
        return new String(padded, 0, padded.length - padded[padded.length - 1], StandardCharsets.UTF_8);
    }

    private String encrypt(String type, String answer, Map<String, String> envelope) throws Exception {
        String key = encryptKeys.get(type.toUpperCase());
        byte[] plain = answer.getBytes(StandardCharsets.UTF_8);
        if (key == null) {
            return answer;
        }
        if (!type.equalsIgnoreCase("SM2")) {
            return Base64.encode(symmetric(type.toUpperCase(), key, Cipher.ENCRYPT_MODE, plain));
        }
        int pad = 16 - plain.length % 16;
        byte[] padded = Arrays.copyOf(plain, plain.length + pad);
        java.util.Arrays.fill(padded, plain.length, padded.length, (byte) pad);
        Cipher cipher = Cipher.getInstance("SM4/ECB/NoPadding", BC);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decode(envelope.get("cek")), "SM4"));
        return Hex.toHexString(hmacSm3(Hex.decode(envelope.get("cak")), padded)).toUpperCase() + SEPARATOR
                + Hex.toHexString(cipher.doFinal(padded)).toUpperCase();
    }

    private static byte[] hmacSm3(byte[] key, byte[] data) {
        HMac mac = new HMac(new SM3Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[32];
        mac.doFinal(out, 0);
        return out;
    }

    // ---- signatures ----

    private static String jca(String signType) {
        return signType.equalsIgnoreCase("RSA") ? "SHA256withRSA" : "SM3withSM2";
    }

    private static KeyFactory keyFactory(String signType) throws Exception {
        return signType.equalsIgnoreCase("RSA") ? KeyFactory.getInstance("RSA") : KeyFactory.getInstance("EC", BC);
    }

    private String sign(String signType, String text) throws Exception {
        String key = signKeys.get(signType.toUpperCase());
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        switch (signType.toUpperCase()) {
            case "GMSM2": {
                SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
                signer.init(true, new ECPrivateKeyParameters(new BigInteger(key, 16), SM2_DOMAIN));
                signer.update(data, 0, data.length);
                return Base64.encode(signer.generateSignature());
            }
            case "SM2_P7": {
                X509CertificateHolder holder = new X509CertificateHolder(signCertificate);
                CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                        new JcaDigestCalculatorProviderBuilder().setProvider(BC).build()).build(
                        new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(
                                keyFactory("SM2").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key)))), holder));
                generator.addCertificate(holder);
                return Base64.encode(generator.generate(new CMSProcessableByteArray(data), false).getEncoded());
            }
            default: {
                Signature signature = Signature.getInstance(jca(signType), BC);
                signature.initSign(keyFactory(signType).generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key))));
                signature.update(data);
                return Base64.encode(signature.sign());
            }
        }
    }

    private static boolean verify(String signType, String key, String signature, String text) throws Exception {
        if (key == null || signature == null) {
            return false;
        }
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        switch (signType.toUpperCase()) {
            case "GMSM2": {
                byte[] point = Hex.decode(key);
                SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
                signer.init(false, new ECPublicKeyParameters(SM2_CURVE.getCurve().decodePoint(
                        point.length == 64 ? Arrays.prepend(point, (byte) 4) : point), SM2_DOMAIN));
                signer.update(data, 0, data.length);
                return signer.verifySignature(Base64.decode(signature));
            }
            case "SM2_P7": {
                CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data), Base64.decode(signature));
                if (signed.getSignerInfos().size() == 0) {
                    return false;
                }
                for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
                    X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
                    if (!java.util.Arrays.equals(holder.getEncoded(), Base64.decode(key))
                            || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(holder))) {
                        return false;
                    }
                }
                return true;
            }
            default: {
                Signature verifier = Signature.getInstance(jca(signType), BC);
                verifier.initVerify(keyFactory(signType).generatePublic(new X509EncodedKeySpec(Base64.decode(key))));
                verifier.update(data);
                return verifier.verify(Base64.decode(signature));
            }
        }
    }
}
