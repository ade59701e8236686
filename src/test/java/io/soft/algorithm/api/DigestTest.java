/*
 * Runs known-answer checks for Digest and HMAC: SM3 and SHA-1 of abc from both a byte array and a
 * stream, and HMAC-SHA256 through the static Digest.hmac and through an HMAC instance, which must
 * give the same value.
 */
package io.soft.algorithm.api;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class DigestTest {

    @Test
    void knownAnswers() {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        String sm3 = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";
        assertEquals(sm3, Hex.toHexString(Digest.digest(abc, DigestAlg.SM3)));
        // The stream overload must produce the same digest as the byte-array one.
        assertEquals(sm3, Hex.toHexString(Digest.digest(new ByteArrayInputStream(abc), DigestAlg.SM3)));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hex.toHexString(Digest.digest(abc, DigestAlg.SHA1)));

        // RFC 4231 test case 1
        byte[] key = Hex.decode("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b");
        byte[] data = "Hi There".getBytes(StandardCharsets.US_ASCII);
        String mac = "b0344c61d8db38535ca8afceaf0bf12b881dc200c9833da726e9376c2e32cff7";
        assertEquals(mac, Hex.toHexString(Digest.hmac(key, data, DigestAlg.SHA256)));
        assertEquals(mac, Hex.toHexString(new HMAC(key, DigestAlg.SHA256).mac(data)));
    }
}
