/*
 * Checks the SM3 helper two ways: a digest of abc fed in two chunks is compared with a fixed hex
 * value, and SM3.hmac is compared with Bouncy Castle's HMac over SM3Digest using the same key and
 * data.
 */
package cn.lanriza.api.utils;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class SM3Test {

    @Test
    void digestAndHmac() {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        // Splitting abc into a and bc checks that successive update calls hash as one message;
        // lowercasing makes the comparison ignore the letter case Hex.encode produces.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Hex.encode(new SM3().update("a".getBytes()).update("bc".getBytes()).doFinal()).toLowerCase());

        byte[] key = "secret key".getBytes(StandardCharsets.US_ASCII);
        HMac hmac = new HMac(new SM3Digest());
        hmac.init(new KeyParameter(key));
        hmac.update(abc, 0, abc.length);
        // 32 bytes is the SM3 output length, which HMac writes in full starting at offset 0.
        byte[] expected = new byte[32];
        hmac.doFinal(expected, 0);
        assertArrayEquals(expected, SM3.hmac(key, abc));
    }
}
