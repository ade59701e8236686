package io.soft.algorithm.api;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class SM2Test {

    private static final byte[] DATA = "message to sign".getBytes(StandardCharsets.UTF_8);

    @Test
    void signVerifyEncryptDecrypt() {
        SM2 sm2 = SM2.newInstance();
        byte[] signature = sm2.sign(DATA);
        assertEquals(64, signature.length);
        assertTrue(sm2.verify(signature, DATA));
        signature[10] ^= 1;
        assertFalse(sm2.verify(signature, DATA));

        SM2 publicOnly = SM2.newInstance(sm2.getPublicKey(), null);
        assertArrayEquals(DATA, sm2.decrypt(publicOnly.encrypt(DATA)));
    }
}
