/*
 * Round-trip and known-answer checks for the crypto helpers. AES, SM4 and RSA text goes through
 * encrypt and then decrypt and must come back unchanged. SM3 and HMAC digests are compared with
 * fixed expected hex. The SM2-with-SM4 envelope is opened and answered by hand with the SM2 and
 * SMAEADService primitives, so the helper's output has to match what those primitives read and
 * write.
 */
package cn.com.talrovan.crypto;

import cn.hutool.core.codec.Base64;
import cn.lanriza.api.utils.Hex;
import io.soft.algorithm.api.Padding;
import io.soft.algorithm.api.SM2;
import io.soft.algorithm.api.SMAEADService;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CryptoUtilitiesTest {

    /**
     * Shared by every round trip; results are always compared as whole strings.
     */
    private static final String TEXT = "{\"amount\":100,\"memo\":\"text of 33 bytes\"}";

    @Test
    void symmetricAndRsaRoundTrips() {
        // generateAESKeyStr gives Base64, and the decoded key must be 16 bytes, a 128-bit key.
        assertEquals(16, Base64.decode(KeyUtils.generateAESKeyStr()).length);
        // Only the hex-form key is fed to encrypt and decrypt; the Base64 one is just
        // length-checked.
        String aesHexKey = KeyUtils.generateAESKeyHexStr();
        assertEquals(TEXT, AESCryptoUtils.decryptStr(aesHexKey, AESCryptoUtils.encryptBase64(aesHexKey, TEXT)));

        String sm4Key = KeyUtils.generateSM4KeyStr();
        String sm4 = SM4CryptoUtils.encryptBase64(sm4Key, TEXT);
        // Both SM4 helpers must give the same Base64 for the same key and text, so neither may add
        // randomness to its output.
        assertEquals(sm4, GMSM4CryptoUtils.encryptBase64(sm4Key, TEXT));
        assertEquals(TEXT, SM4CryptoUtils.decryptStr(sm4Key, sm4));
        // Each helper must also decrypt the other's output.
        assertEquals(TEXT, GMSM4CryptoUtils.decryptStr(sm4Key, sm4));

        cn.com.talrovan.utils.sign.KeyPairVO rsa = RSACryptoUtils.generateKeyPair(1024);
        // Encrypts with the public key and decrypts with the private one.
        assertEquals(TEXT, RSACryptoUtils.decryptStr(rsa.getPrivateKey(), RSACryptoUtils.encryptBase64(rsa.getPublicKey(), TEXT)));
    }

    @Test
    void digestKnownAnswers() {
        // Fixed expected digests in lowercase hex, so any change in input encoding or hex case
        // fails here.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", DigestUtils.sm3Hex("abc"));
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                DigestUtils.hmacSHA256Hex("key", "The quick brown fox jumps over the lazy dog"));
        assertEquals("80070713463e7749b90c2dc24911e275",
                DigestUtils.hmacMD5Hex("key", "The quick brown fox jumps over the lazy dog"));
    }

    @Test
    void sm2EnvelopeBothWays() {
        // A fresh SM2 key pair acts as the receiver; only its public half, as hex, goes to the
        // helper.
        SM2 gateway = SM2.newInstance();
        // encryptHex fills this map; the test reads its "cek" entry and later hands the same map
        // to decryptHex.
        Map<String, String> temp = new HashMap<>();
        // The result must split into three hex fields: field 0 is the SM2-wrapped key block, and
        // fields 1 and 2 go to decryptECBWithMtE swapped, field 2 first.
        String[] parts = SM2WithSM4CryptoUtils.encryptHex(Hex.encode(gateway.getPublicKey()), TEXT, temp)
                .split(SM2WithSM4CryptoUtils.SPLIT_CHAR);
        assertEquals(3, parts.length);

        // the gateway opens the request with its private key
        byte[] keys = gateway.decrypt(Hex.decode(parts[0]));
        // The unwrapped block holds cek in its first 16 bytes and cak in the next 16, and cek must
        // equal the hex the helper stored.
        byte[] cek = java.util.Arrays.copyOf(keys, 16);
        byte[] cak = java.util.Arrays.copyOfRange(keys, 16, 32);
        assertEquals(temp.get("cek"), Hex.encode(cek));
        assertArrayEquals(TEXT.getBytes(StandardCharsets.UTF_8),
                SMAEADService.decryptECBWithMtE(cek, cak, Hex.decode(parts[2]), Hex.decode(parts[1]), Padding.PKCS7Padding));

        // and answers "mac <GS> cipher" under the same keys
        SMAEADService.Envelope answer = SMAEADService.encryptECBWithMtE(cek, cak,
                "answer".getBytes(StandardCharsets.UTF_8), Padding.PKCS7Padding);
        // The reply is mac hex, SPLIT_CHAR, then cipher hex, and decryptHex opens it with the keys
        // kept in temp, with no SM2 step on the way back.
        assertEquals("answer", SM2WithSM4CryptoUtils.decryptHex(Hex.encode(answer.getMac())
                + SM2WithSM4CryptoUtils.SPLIT_CHAR + Hex.encode(answer.getCiphertext()), temp));
    }
}
