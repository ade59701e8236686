/*
 * Runs one call from each crypto library family in a single main method and prints the results:
 * io.soft SM2 on a fresh key pair, a cfca.sadk SM2 signature through a device bridge, a TLV
 * message and a v4 HTTP call to a local CryptoService, and a signed and encrypted request to a
 * local OpenApiGateway through the talrovan client. The steps do not depend on each other. Each
 * local server lives only inside its try-with-resources block, so the clients that use it are
 * built and called there.
 */
package example;

import cfca.sadk.extend.session.CryptoInfo;
import cfca.sadk.extend.session.bridge.ICryptoBridge;
import cfca.sadk.extend.session.bridge.impl.CryptoBridgeImpl;
import cn.com.talrovan.constant.EncryptTypeEnum;
import cn.com.talrovan.constant.SignType;
import cn.com.talrovan.core.DefaultHttpClient;
import cn.com.talrovan.core.Response;
import cn.com.talrovan.crypto.KeyUtils;
import cn.com.talrovan.utils.sign.KeyPairVO;
import cn.com.talrovan.utils.sign.RSASignUtil;
import cn.lanriza.api.net.Client;
import cn.lanriza.api.net.discovery.FixedDiscovery;
import cn.lanriza.api.net.message.TLVMessage;
import cn.lanriza.api.v4.ServiceClient;
import com.google.gson.JsonObject;
import io.soft.algorithm.api.SM2;
import org.bouncycastle.util.encoders.Hex;
import standin.CryptoService;
import standin.OpenApiGateway;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The README example: calls each family once, as an application would.
 */
public class Example {

    /**
     * Declares throws Exception, so a failure in any family ends the run with a stack trace
     * instead of being handled.
     */
    public static void main(String[] args) throws Exception {
        byte[] message = "hello, security".getBytes(StandardCharsets.UTF_8);

        // io.soft.algorithm: SM2 sign, verify, encrypt and decrypt
        SM2 sm2 = SM2.newInstance();
        // newInstance generates the key pair held in sm2, so sign, verify, encrypt and decrypt all
        // use that same pair.
        byte[] signature = sm2.sign(message);
        System.out.println("io.soft SM2 signature: " + Hex.toHexString(signature));
        System.out.println("io.soft SM2 verified: " + sm2.verify(signature, message));
        byte[] cipherText = sm2.encrypt(message);
        System.out.println("io.soft SM2 decrypted: " + new String(sm2.decrypt(cipherText), StandardCharsets.UTF_8));

        // cfca.sadk: one SM2 signature through the device bridge (the SDF binding's stand-in needs an existing
        // library file; it loads nothing from it)
        File library = File.createTempFile("sdf", ".so");
        library.deleteOnExit();
        ICryptoBridge bridge = new CryptoBridgeImpl(new CryptoInfo(library.getPath(), 2, 3000, true));
        // The bridge is given a digest rather than the message, so the message is hashed with
        // SHA-256 first; hash.length passes its 32 bytes.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(message);
        // 64 bytes holds an SM2 signature as r and s of 32 bytes each; the bridge fills this
        // array.
        byte[] deviceSignature = new byte[64];
        // The first argument is the key the print line calls key 1; result is printed as returned,
        // while verification below counts 0 as success.
        int result = bridge.internalSignSM2(1, hash, hash.length, deviceSignature);
        System.out.println("cfca SM2 signature by key 1: result=" + result + ", " + Hex.toHexString(deviceSignature)
                + ", verified=" + (bridge.internalVerifySM2(1, hash, hash.length, deviceSignature) == 0));

        // try-with-resources closes the CryptoService after both lanriza calls; its AK and SK
        // match what the v4 client signs with.
        try (CryptoService service = CryptoService.start("example-ak", "example-sk")) {
            // cn.lanriza.api: one TLV message to the crypto service stand-in on loopback
            Client client = Client.newBuilder()
                    .discovery(FixedDiscovery.of().address("127.0.0.1", service.port(CryptoService.Framing.TWO)))
                    .build();
            // Framing.TWO selects the TLV port; the reply is read by head field responseCode and
            // body field sm3.
            TLVMessage reply = client.send(new TLVMessage().serviceCode("S001").body("data", "hello, security"));
            System.out.println("lanriza TLV reply: responseCode=" + reply.getHeadAsString("responseCode")
                    + ", sm3=" + reply.getBodyAsString("sm3"));
            // Client is closed by hand because only the service is in the try header.
            client.close();

            // cn.lanriza.api v4: one signed service call over HTTP
            ServiceClient serviceClient = ServiceClient.create()
                    .serviceAddresses("127.0.0.1:" + service.port(CryptoService.Framing.HTTP))
                    .authWithAKSK("example-ak", "example-sk").build();
            // The v4 client is given host:port without a scheme and posts JSON to /E150; the whole
            // reply object is printed.
            JsonObject answer = serviceClient.newCall().post("/E150")
                    .setContent("{\"data\":\"hello, security\"}").response(JsonObject.class);
            System.out.println("lanriza v4 reply: " + answer);
        }

        // cn.com.talrovan: one signed and encrypted call to the open-API gateway stand-in on loopback
        KeyPairVO appKeys = RSASignUtil.generateRsaKeyPairVO(2048);
        KeyPairVO gatewayKeys = RSASignUtil.generateRsaKeyPairVO(2048);
        String aesKey = KeyUtils.generateAESKeyStr();
        try (OpenApiGateway gateway = OpenApiGateway.start(null)) {
            // Registers example-app with its public key, RSA signing and AES encryption before the
            // call, so the gateway can handle the client's request.
            gateway.app("example-app", "RSA", appKeys.getPublicKey()).signWith("RSA", gatewayKeys.getPrivateKey(), null)
                    .encryptWith("AES", aesKey);
            // The sign and encrypt types set here match what the gateway registered for the app,
            // and the request goes to /api/echo on its loopback port.
            Response response = DefaultHttpClient.create("example-app", appKeys.getPrivateKey(), gatewayKeys.getPublicKey(), aesKey)
                    .setSignType(SignType.RSA).setEncryptType(EncryptTypeEnum.AES)
                    .execute("http://127.0.0.1:" + gateway.port() + "/api/echo", "{\"hello\":\"security\"}");
            System.out.println("talrovan gateway answer: success=" + response.isSuccess() + ", data=" + response.getData());
        }
    }
}
