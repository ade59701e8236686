/*
 * Round-trips random data through FileCryptor's stream methods, which read from an input stream
 * and write to an output stream. AES and SM4 keys go through CBC with three paddings, OFB, CFB and
 * GCM. A triple DES key goes through ECB and CBC, where the stream output must also equal
 * SymmetricKey's byte-array result.
 */
package io.soft.algorithm.api;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import static org.junit.jupiter.api.Assertions.*;

class FileCryptorTest {

    /**
     * 5000 = 312 * 16 + 8, so with 16-byte blocks the last block is partial and padding is
     * exercised, while for DES's 8-byte blocks it divides evenly (625 * 8); the content is random
     * on each run.
     */
    private static final byte[] DATA = new byte[5000];

    static {
        new SecureRandom().nextBytes(DATA);
    }

    /**
     * Lets each test pass one FileCryptor call as a lambda that may throw checked exceptions,
     * which the standard functional interfaces do not allow.
     */
    interface Step {
        void run(FileCryptor cryptor, ByteArrayInputStream in, ByteArrayOutputStream out) throws Exception;
    }

    /**
     * Wraps input in a fresh stream and returns everything the step wrote to out.
     */
    private static byte[] run(FileCryptor cryptor, byte[] input, Step step) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        step.run(cryptor, new ByteArrayInputStream(input), out);
        return out.toByteArray();
    }

    @Test
    void streamRoundTrips() throws Exception {
        byte[] iv = new byte[16];
        for (SymmetricKey key : new SymmetricKey[]{SymmetricKey.newInstance(SymmetricAlg.AES, 128),
                SymmetricKey.newInstance(SymmetricAlg.SM4, 128)}) {
            FileCryptor cryptor = new FileCryptor(key);
            for (Padding padding : new Padding[]{Padding.PKCS7Padding, Padding.ISO10126Padding, Padding.ISO_ICE_7816d4Padding}) {
                byte[] enc = run(cryptor, DATA, (c, i, o) -> c.encryptCBC(i, o, iv, padding));
                // The padding name is the failure message, so a failing padding is identified.
                assertArrayEquals(DATA, run(cryptor, enc, (c, i, o) -> c.decryptCBC(i, o, iv, padding)), padding.name());
            }
            byte[] ofb = run(cryptor, DATA, (c, i, o) -> c.encryptOFB(i, o, iv, Padding.PKCS7Padding));
            assertArrayEquals(DATA, run(cryptor, ofb, (c, i, o) -> c.decryptOFB(i, o, iv, Padding.PKCS7Padding)));
            byte[] cfb = run(cryptor, DATA, (c, i, o) -> c.encryptCFB(i, o, iv, Padding.PKCS7Padding));
            assertArrayEquals(DATA, run(cryptor, cfb, (c, i, o) -> c.decryptCFB(i, o, iv, Padding.PKCS7Padding)));
            // GCM uses a 12-byte nonce and the one-byte additional data {1}; decryption must
            // receive the same values.
            byte[] gcm = run(cryptor, DATA, (c, i, o) -> c.encryptGCM(i, o, new byte[12], new byte[]{1}));
            assertArrayEquals(DATA, run(cryptor, gcm, (c, i, o) -> c.decryptGCM(i, o, new byte[12], new byte[]{1})));
        }
    }

    @Test
    void tripleDesAndEcbMatchSymmetricKey() throws Exception {
        // DES with 192 bits is the three-key triple DES case; its 8-byte block is why the CBC IV
        // below is 8 bytes.
        SymmetricKey des3 = SymmetricKey.newInstance(SymmetricAlg.DES, 192);
        FileCryptor cryptor = new FileCryptor(des3);
        byte[] ecb = run(cryptor, DATA, (c, i, o) -> c.encryptECB(i, o, Padding.PKCS7Padding));
        // ECB has no IV, so the stream result must equal SymmetricKey.encryptECB's byte for byte
        // under the same key; CBC with the same IV must match likewise.
        assertArrayEquals(des3.encryptECB(DATA, Padding.PKCS7Padding), ecb);
        assertArrayEquals(DATA, run(cryptor, ecb, (c, i, o) -> c.decryptECB(i, o, Padding.PKCS7Padding)));
        byte[] iv = new byte[8];
        byte[] cbc = run(cryptor, DATA, (c, i, o) -> c.encryptCBC(i, o, iv, Padding.PKCS7Padding));
        assertArrayEquals(des3.encryptCBC(DATA, iv, Padding.PKCS7Padding), cbc);
    }
}
