/*
 * Tests RSA with one 2048-bit key pair that all tests share. Signatures from the private key must
 * verify through an instance built from the public key alone. Every RSAPadding value must
 * round-trip encryption. A public key paired with another pair's private key must be refused.
 */
package io.soft.algorithm.api;

import io.soft.algorithm.exception.AlgorithmCallingException;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class RSATest {

    private static final RSA RSA_KEY = RSA.newInstance(2048, 65537);
    private static final byte[] DATA = "rsa data".getBytes(StandardCharsets.UTF_8);

    @Test
    void signVerify() {
        byte[] signature = RSA_KEY.sign(DATA, DigestAlg.SHA256);
        RSA publicOnly = RSA.newInstance(RSA_KEY.getPublicKey(), null);
        assertTrue(publicOnly.verify(signature, DATA, DigestAlg.SHA256));
        assertFalse(publicOnly.verify(signature, "other".getBytes(StandardCharsets.UTF_8), DigestAlg.SHA256));
        assertTrue(publicOnly.verify(RSA_KEY.sign(DATA), DATA));
        // The sign form that takes a second byte array must throw AlgorithmCallingException for
        // this key and data.
        assertThrows(AlgorithmCallingException.class, () -> RSA_KEY.sign(DATA, DATA));
    }

    @Test
    void encryptDecryptWithEachPadding() {
        RSA publicOnly = RSA.newInstance(RSA_KEY.getPublicKey(), null);
        for (RSAPadding padding : RSAPadding.values()) {
            // The padding name is the assertion message, so a failure shows which padding broke.
            assertArrayEquals(DATA, RSA_KEY.decrypt(publicOnly.encrypt(DATA, padding), padding), padding.name());
        }
    }

    @Test
    void mismatchedKeysAreRejected() {
        RSA other = RSA.newInstance(2048, 65537);
        assertThrows(AlgorithmCallingException.class,
                () -> RSA.newInstance(other.getPublicKey(), RSA_KEY.getPrivateKey()));
    }
}
