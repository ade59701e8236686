/*
 * Runs DefaultHttpClient end to end against a local OpenApiGateway, set up in start() with app and
 * gateway keys for each sign type, keys for each encrypt type, and one downloadable file. The
 * client helper builds a client from the shared key maps for a given sign and encrypt type, so
 * each test picks only those two names. The tests cover execute, download, upload, offline
 * signing, form and URL building, and HTTPS, checking both success and the error codes the client
 * returns. assertEcho checks the gateway's echo of the content and its SM3 digest.
 */
package cn.com.talrovan.core;

import cfca.sadk.x509.certificate.TestCertificates;
import cn.com.talrovan.constant.EncryptTypeEnum;
import cn.com.talrovan.constant.ErrorCodeEnum;
import cn.com.talrovan.constant.SignType;
import cn.com.talrovan.crypto.KeyUtils;
import cn.com.talrovan.entity.FileInfo;
import cn.com.talrovan.exception.ResponseRuntimeException;
import cn.com.talrovan.utils.sign.GMSM2SignUtil;
import cn.com.talrovan.utils.sign.KeyPairVO;
import cn.com.talrovan.utils.sign.RSASignUtil;
import cn.com.talrovan.utils.sign.SM2SignUtil;
import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.SmUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.lanriza.api.utils.Hex;
import io.soft.algorithm.api.SM2;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.OpenApiGateway;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DefaultHttpClientTest {

    /**
     * The app id both sides use; the gateway registers each key under it, and the client sends it.
     */
    private static final String APP = "app001";
    /**
     * The business JSON that is sent and echoed; the plus sign in memo must survive the round trip
     * unchanged.
     */
    private static final String BIZ = "{\"amount\":100,\"memo\":\"pay+go\"}";

    /**
     * Static so that start() can write key and certificate files before any test runs.
     */
    @TempDir
    static Path dir;

    /**
     * One gateway serves every test except the HTTPS test and the keyless upload, which start
     * their own.
     */
    private static OpenApiGateway gateway;
    private static String base;
    /** sign type -> {app private key, gateway public key} as the client takes them */
    private static final Map<String, String[]> CLIENT_KEYS = new HashMap<>();
    /** encrypt type -> the client's encrypt key */
    private static final Map<String, String> ENCRYPT_KEYS = new HashMap<>();
    /**
     * Kept so that formsAndOfflineSigning can verify the client's RSA signature with the JDK.
     */
    private static String appRsaPublicKey;
    /**
     * The app's SM2_P7 certificate in DER, used to check the CMS signature offline.
     */
    private static byte[] appP7Certificate;

    @BeforeAll
    static void start() throws Exception {
        // A null SSLContext means plain HTTP; the https test passes a real one.
        gateway = OpenApiGateway.start(null);
        base = "http://127.0.0.1:" + gateway.port();
        KeyPairVO appRsa = RSASignUtil.generateRsaKeyPairVO(1024);
        KeyPairVO gwRsa = RSASignUtil.generateRsaKeyPairVO(1024);
        appRsaPublicKey = appRsa.getPublicKey();
        KeyPairVO appSm2 = SM2SignUtil.generateSm2KeyPairVO();
        KeyPairVO gwSm2 = SM2SignUtil.generateSm2KeyPairVO();
        KeyPairVO appGm = GMSM2SignUtil.sm2Create();
        KeyPairVO gwGm = GMSM2SignUtil.sm2Create();
        String[] appP7 = TestCertificates.sm2Files(dir, "CN=app");
        // The certificate file is read back so the gateway can be given the app certificate for
        // SM2_P7.
        appP7Certificate = Files.readAllBytes(Path.of(appP7[1]));
        KeyPair gwP7 = TestCertificates.sm2KeyPair();
        byte[] gwP7Cert = TestCertificates.certificate("CN=gateway", gwP7, "CN=gateway", gwP7, 7, 0, null);
        Path gwP7CertFile = Files.write(dir.resolve("gateway.cer"), gwP7Cert);

        // For each sign type, the gateway learns the app's public key or certificate and its own
        // signing key; for SM2_P7 that key is the Base64 PKCS#8 encoding plus the gateway
        // certificate, and NONE is registered with an empty key.
        gateway.app(APP, "RSA", appRsa.getPublicKey()).signWith("RSA", gwRsa.getPrivateKey(), null)
                .app(APP, "SM2", appSm2.getPublicKey()).signWith("SM2", gwSm2.getPrivateKey(), null)
                .app(APP, "GMSM2", appGm.getPublicKey()).signWith("GMSM2", gwGm.getPrivateKey(), null)
                .app(APP, "SM2_P7", Base64.encode(appP7Certificate))
                .signWith("SM2_P7", Base64.encode(gwP7.getPrivate().getEncoded()), gwP7Cert)
                .app(APP, "NONE", "");
        CLIENT_KEYS.put("RSA", new String[]{appRsa.getPrivateKey(), gwRsa.getPublicKey()});
        CLIENT_KEYS.put("SM2", new String[]{appSm2.getPrivateKey(), gwSm2.getPublicKey()});
        CLIENT_KEYS.put("GMSM2", new String[]{appGm.getPrivateKey(), gwGm.getPublicKey()});
        // For SM2_P7, the client takes the .sm2 key file path and the gateway certificate file
        // path instead of key text.
        CLIENT_KEYS.put("SM2_P7", new String[]{appP7[0], gwP7CertFile.toString()});
        // Empty keys for NONE let the client helper build an unsigned client.
        CLIENT_KEYS.put("NONE", new String[]{"", ""});

        ENCRYPT_KEYS.put("AES", KeyUtils.generateAESKeyStr());
        ENCRYPT_KEYS.put("SM4", KeyUtils.generateSM4KeyStr());
        SM2 gatewaySm2 = SM2.newInstance();
        // The client receives only the SM2 public key, and the private half goes to the gateway
        // below.
        ENCRYPT_KEYS.put("SM2", Hex.encode(gatewaySm2.getPublicKey()));
        ENCRYPT_KEYS.put("NONE", "");
        gateway.encryptWith("AES", ENCRYPT_KEYS.get("AES")).encryptWith("SM4", ENCRYPT_KEYS.get("SM4"))
                .encryptWith("SM2", Hex.encode(gatewaySm2.getPrivateKey()));
        // 27 bytes of content stored under id f1 for the download tests.
        gateway.file("f1", "report.txt", "file content, 27 bytes long".getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() {
        gateway.close();
    }

    static DefaultHttpClient client(String signType, String encryptType) {
        String[] keys = CLIENT_KEYS.get(signType);
        // "pass" only matters for SM2_P7 key files; the encrypt key is an empty string for NONE.
        return DefaultHttpClient.create(APP, keys[0], "pass", keys[1], ENCRYPT_KEYS.get(encryptType))
                .setSignType(signType).setEncryptType(encryptType);
    }

    private static void assertEcho(Response response, String content) {
        assertTrue(response.isSuccess(), response.getCode() + " " + response.getMsg());
        JSONObject data = JSONUtil.parseObj(response.getData());
        // The gateway's data must carry the exact content and its SM3 hex, so a single changed
        // byte in transit fails.
        assertEquals(content, data.getStr("content"));
        assertEquals(cn.com.talrovan.crypto.DigestUtils.sm3Hex(content), data.getStr("sm3"));
    }

    @Test
    void executeWithEverySignAndEncryptType() {
        // Every sign type appears once and every encrypt type at least once.
        String[][] cases = {{"NONE", "AES"}, {"RSA", "SM4"}, {"SM2", "SM2"}, {"GMSM2", "NONE"}, {"SM2_P7", "AES"}};
        for (String[] c : cases) {
            assertEcho(client(c[0], c[1]).execute(base + "/api/pay", BIZ), BIZ);
        }
    }

    @Test
    void executeErrorPaths() {
        // A reply from the /tampered route yields VALIDATE_FAIL, and one from /unsigned yields
        // RESPONSE_ILLEGAL.
        assertEquals(ErrorCodeEnum.VALIDATE_FAIL.getValue(), client("RSA", "AES").execute(base + "/tampered/pay", BIZ).getCode());
        assertEquals(ErrorCodeEnum.RESPONSE_ILLEGAL.getValue(), client("SM2", "SM4").execute(base + "/unsigned/pay", BIZ).getCode());
        Response failed = client("RSA", "NONE").execute(base + "/status500/pay", BIZ);
        assertEquals(ErrorCodeEnum.DEFAULT_ERROR.getValue(), failed.getCode());
        // A 500 response gives DEFAULT_ERROR and keeps the HTTP status in getHttpStatus.
        assertEquals(500, failed.getHttpStatus());
        // Nothing listens on port 1, so the connection failure is returned as IO_ERROR instead of
        // being thrown.
        assertEquals(ErrorCodeEnum.IO_ERROR.getValue(), client("RSA", "NONE").execute("http://127.0.0.1:1/api/pay", BIZ).getCode());
        // A fresh private key that the gateway does not know, so the gateway's own refusal code
        // "401" comes back as the response code.
        Response rejected = client("RSA", "AES").setAppPrivateKey(RSASignUtil.generateRsaKeyPairVO(1024).getPrivateKey())
                .execute(base + "/api/pay", BIZ);
        assertFalse(rejected.isSuccess());
        assertEquals("401", rejected.getCode());
    }

    @Test
    void download() {
        FileInfo file = client("SM2", "SM4").download(base + "/download/f1");
        assertEquals("file content, 27 bytes long", new String(file.getDatas(), StandardCharsets.UTF_8));
        assertEquals("report.txt", file.getFileName());
        assertEquals(SecureUtil.md5("file content, 27 bytes long"), file.getMd5());
        // The saved file's length must equal the 27 bytes of the stored content.
        File saved = client("GMSM2", "AES").downloadToFile(base + "/download/f1", dir.resolve("saved.txt").toString());
        assertEquals(27, saved.length());

        ResponseRuntimeException missing = assertThrows(ResponseRuntimeException.class,
                () -> client("RSA", "AES").download(base + "/download/none"));
        // The error code is carried as the exception message, and a missing file is reported by
        // throwing rather than in a Response.
        assertEquals(ErrorCodeEnum.FILE_NOT_FOUND.getValue(), missing.getMessage());
        ResponseRuntimeException badMd5 = assertThrows(ResponseRuntimeException.class,
                () -> client("RSA", "AES").download(base + "/badmd5/f1"));
        assertEquals(ErrorCodeEnum.FILE_MD5_VALIDATE_FAIL.getValue(), badMd5.getMessage());
    }

    @Test
    void upload() throws Exception {
        String text = "line one\nline two, uploaded";
        Path file = Files.write(dir.resolve("upload.txt"), text.getBytes(StandardCharsets.UTF_8));
        // Upload from a file path, signed with RSA and encrypted with SM2.
        assertEcho(client("RSA", "SM2").upload(base + "/upload/doc", "file", "upload.txt", file.toString()), text);

        // an encrypt type without a key sends the file as it is, to a gateway that holds no key either
        try (OpenApiGateway plain = OpenApiGateway.start(null)) {
            KeyPairVO app = SM2SignUtil.generateSm2KeyPairVO();
            KeyPairVO gw = SM2SignUtil.generateSm2KeyPairVO();
            plain.app(APP, "SM2", app.getPublicKey()).signWith("SM2", gw.getPrivateKey(), null);
            // The three-argument create takes no password or encrypt key.
            assertEcho(DefaultHttpClient.create(APP, app.getPrivateKey(), gw.getPublicKey()).setSignType(SignType.SM2)
                    .setEncryptType(EncryptTypeEnum.AES).upload("http://127.0.0.1:" + plain.port() + "/upload/doc",
                            "file", "upload.txt", text.getBytes(StandardCharsets.UTF_8)), text);
        }

        // unsigned, so no MD5 header, and not encrypted, so the bytes arrive as they are
        byte[] binary = new byte[256];
        // All 256 byte values once each, so bytes that are not valid UTF-8 must also arrive
        // intact.
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) i;
        }
        Response unsigned = client("NONE", "NONE").upload(base + "/upload/bin", "file", "bytes.bin", binary);
        assertTrue(unsigned.isSuccess(), unsigned.getCode() + " " + unsigned.getMsg());
        // The content is not text, so only its SM3 digest is compared.
        assertEquals(SmUtil.sm3().digestHex(binary), JSONUtil.parseObj(unsigned.getData()).getStr("sm3"));
        Response encrypted = client("RSA", "SM4").upload(base + "/upload/bin", "file", "bytes.bin", binary);
        assertTrue(encrypted.isSuccess(), encrypted.getCode() + " " + encrypted.getMsg());
        assertEquals(SmUtil.sm3().digestHex(binary), JSONUtil.parseObj(encrypted.getData()).getStr("sm3"));
    }

    @Test
    void formsAndOfflineSigning() throws Exception {
        DefaultHttpClient client = client("RSA", "AES");
        // The returned map holds "encrypt" and "sign" as Base64 text.
        Map<?, ?> signed = client.createSignAndEnctry(BIZ);
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(ENCRYPT_KEYS.get("AES")), "AES"));
        // AES in ECB mode with PKCS5 padding and the Base64-decoded key recovers the JSON that
        // carries BIZ under x-gw-biz-content.
        String json = new String(aes.doFinal(Base64.decode((String) signed.get("encrypt"))), StandardCharsets.UTF_8);
        assertEquals(BIZ, JSONUtil.parseObj(json).getStr("x-gw-biz-content"));
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.decode(appRsaPublicKey))));
        // The RSA signature covers the plaintext JSON, not the ciphertext.
        rsa.update(json.getBytes(StandardCharsets.UTF_8));
        assertTrue(rsa.verify(Base64.decode((String) signed.get("sign"))));
        Map<?, ?> p7 = client("SM2_P7", "NONE").createSignAndEnctry(BIZ);
        // With encrypt type NONE, "encrypt" holds the plain text, and "sign" is a detached CMS
        // signature over its UTF-8 bytes, checked against the app certificate.
        SignerInformation signer = new CMSSignedData(new CMSProcessableByteArray(((String) p7.get("encrypt"))
                .getBytes(StandardCharsets.UTF_8)), Base64.decode((String) p7.get("sign"))).getSignerInfos().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider())
                .build(new X509CertificateHolder(appP7Certificate))));
        String html = client("NONE", "NONE").createAutoFormSubmitHtml(base + "/form?a=1&b=2", "P01", BIZ);
        // The & in the action URL is written as &amp; in the HTML.
        assertTrue(html.contains("action=\"" + base + "/form?a=1&amp;b=2\""), html);
        assertTrue(html.contains("name=\"prodCode\" id=\"prodCode\" value=\"P01\""));

        // The returned value parses as JSON with prodCode, bizContent and a header JSON that
        // carries the app id.
        JSONObject echo = JSONUtil.parseObj(client("NONE", "NONE").createUrl(base + "/form", "P01", BIZ));
        assertEquals("P01", echo.getStr("prodCode"));
        assertEquals(BIZ, echo.getStr("bizContent"));
        assertEquals(APP, JSONUtil.parseObj(echo.getStr("header")).getStr("x-gw-app-id"));
        // Ampersand, equals, space, percent and ü all change under URL encoding, yet bizContent
        // must come back exactly.
        String plain = "{\"memo\":\"a&b=c 100% \u00fc\"}";
        assertEquals(plain, JSONUtil.parseObj(client("NONE", "NONE").createUrl(base + "/form", "P01", plain)).getStr("bizContent"));
    }

    @Test
    void https() throws Exception {
        KeyPair key = TestCertificates.rsaKeyPair();
        byte[] cert = TestCertificates.certificate("CN=127.0.0.1", key, "CN=127.0.0.1", key, 3, 0, null);
        KeyStore store = KeyStore.getInstance("PKCS12");
        // An empty in-memory PKCS12 store that holds the key under the password "pw".
        store.load(null, null);
        store.setKeyEntry("tls", key.getPrivate(), "pw".toCharArray(), new java.security.cert.Certificate[]{
                CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(cert))});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "pw".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and randomness select the defaults; only the server's key matters
        // here.
        tls.init(keys.getKeyManagers(), null, null);
        try (OpenApiGateway secure = OpenApiGateway.start(tls)) {
            secure.app(APP, "NONE", "");
            String url = "https://127.0.0.1:" + secure.port() + "/api/pay";
            // The client trusts the server's certificate given as Base64, so the HTTPS call
            // succeeds.
            assertEcho(client("NONE", "NONE").setTrustCerts(new String[]{Base64.encode(cert)}).execute(url, BIZ), BIZ);
            // Without that certificate, the same call to the self-signed server does not succeed.
            assertFalse(client("NONE", "NONE").execute(url, BIZ).isSuccess());
        }
    }
}
