/*
 * Tests SymmetricKey. SM4 in ECB must match a fixed known answer. Every SymmetricAlg must
 * round-trip in ECB, CBC, OFB, CFB and CTR, and in GCM for all but DES. The optional ISO 7816-4
 * padding must keep data whose trailing bytes look like padding markers.
 */
package io.soft.algorithm.api;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class SymmetricKeyTest {

    private static final byte[] DATA = "symmetric round trip data, 37 bytes".getBytes(StandardCharsets.UTF_8);

    @Test
    void sm4KnownAnswer() {
        byte[] value = Hex.decode("0123456789abcdeffedcba9876543210");
        SymmetricKey key = SymmetricKey.newInstance(SymmetricAlg.SM4, value);
        // Key and plaintext are the same 16 bytes. With NoPadding, exactly one block is encrypted
        // and compared to the stored answer.
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(key.encryptECB(value, Padding.NoPadding)));
    }

    @Test
    void roundTripInEveryMode() {
        for (SymmetricAlg alg : SymmetricAlg.values()) {
            // Uses the last entry of getSizes() as the key size for each algorithm.
            SymmetricKey key = SymmetricKey.newInstance(alg, alg.getSizes()[alg.getSizes().length - 1]);
            byte[] iv = new byte[alg.getBlockSize()];
            iv[0] = 1;
            assertArrayEquals(DATA, key.decryptECB(key.encryptECB(DATA, Padding.PKCS7Padding), Padding.PKCS7Padding));
            assertArrayEquals(DATA, key.decryptCBC(key.encryptCBC(DATA, iv, Padding.PKCS7Padding), iv, Padding.PKCS7Padding));
            // OFB, CFB and CTR are used as stream modes, so data that is not a whole number of
            // blocks round-trips without padding.
            assertArrayEquals(DATA, key.decryptOFB(key.encryptOFB(DATA, iv, Padding.NoPadding), iv, Padding.NoPadding));
            assertArrayEquals(DATA, key.decryptCFB(key.encryptCFB(DATA, iv, Padding.NoPadding), iv, Padding.NoPadding));
            assertArrayEquals(DATA, key.decryptCTR(key.encryptCTR(DATA, iv, Padding.NoPadding), iv, Padding.NoPadding));
            // GCM is defined only for 16-byte blocks, so DES, with its 8-byte block, is left out.
            if (alg != SymmetricAlg.DES) {
                byte[] gcmIv = new byte[12];
                byte[] aad = "aad".getBytes(StandardCharsets.UTF_8);
                assertArrayEquals(DATA, key.decryptGCM(key.encryptGCM(DATA, gcmIv, aad), gcmIv, aad));
            }
        }
    }

    @Test
    void optionalIso7816PaddingKeepsTrailingMarkerBytes() {
        SymmetricKey key = SymmetricKey.newInstance(SymmetricAlg.SM4, 128);
        // The cases end in 0x80, end in 0x00, or are one whole block of zeros. Decryption must not
        // strip those bytes as if they were padding.
        for (byte[] data : new byte[][]{{(byte) 0xAB, (byte) 0x80}, {(byte) 0xAB, 0x00}, new byte[16]}) {
            byte[] encrypted = key.encryptECB(data, Padding.OptionalISO_ICE_7816d4Padding);
            assertArrayEquals(data, key.decryptECB(encrypted, Padding.OptionalISO_ICE_7816d4Padding));
        }
    }
}
