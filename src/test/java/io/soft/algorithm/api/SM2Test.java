/*
 * Tests SM2 signing and encryption. A plain signature is 64 bytes and stops verifying after one
 * bit flips. A signature made with a user ID verifies only with that ID, and BouncyCastle's own
 * SM2Signer accepts it too. Ciphertext in C1C3C2 or C1C2C3 order decrypts directly, and also after
 * conversion to the other order.
 */
package io.soft.algorithm.api;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.util.Arrays;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class SM2Test {

    private static final byte[] DATA = "message to sign".getBytes(StandardCharsets.UTF_8);

    @Test
    void signVerifyEncryptDecrypt() {
        SM2 sm2 = SM2.newInstance();
        byte[] signature = sm2.sign(DATA);
        // 64 bytes is r and s of 32 bytes each, the plain r||s encoding that PlainDSAEncoding
        // expects further down.
        assertEquals(64, signature.length);
        assertTrue(sm2.verify(signature, DATA));
        signature[10] ^= 1;
        assertFalse(sm2.verify(signature, DATA));

        // The instance holding only the public key encrypts. Decryption still needs the private
        // key of the first instance.
        SM2 publicOnly = SM2.newInstance(sm2.getPublicKey(), null);
        assertArrayEquals(DATA, sm2.decrypt(publicOnly.encrypt(DATA)));
    }

    @Test
    void userIdSignatureVerifiesOnlyWithThatIdAndWithBouncyCastle() {
        SM2 sm2 = SM2.newInstance();
        byte[] userId = "alice@example".getBytes(StandardCharsets.UTF_8);
        byte[] signature = sm2.sign(DATA, userId);
        assertTrue(sm2.verify(signature, DATA, userId));
        // SM2 hashes the signer's ID into the signed digest. Verifying without the ID, or with
        // another ID, must therefore reject the signature.
        assertFalse(sm2.verify(signature, DATA));
        assertFalse(sm2.verify(signature, DATA, "bob".getBytes(StandardCharsets.UTF_8)));

        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN());
        byte[] pk = sm2.getPublicKey();
        // decodePoint needs an encoded point. A 64-byte X||Y key gets the 0x04 uncompressed-point
        // prefix; a key of any other length is passed as it is.
        byte[] encoded = pk.length == 64 ? Arrays.prepend(pk, (byte) 4) : pk;
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, new ParametersWithID(
                new ECPublicKeyParameters(curve.getCurve().decodePoint(encoded), domain), userId));
        signer.update(DATA, 0, DATA.length);
        assertTrue(signer.verifySignature(signature));
    }

    @Test
    void encryptionInBothOrders() {
        SM2 sm2 = SM2.newInstance();
        byte[] c1c3c2 = sm2.encryptWithC1C3C2(DATA);
        assertArrayEquals(DATA, sm2.decryptWithC1C3C2(c1c3c2));
        assertArrayEquals(DATA, sm2.decryptWithC1C2C3(sm2.C1C3C2ToC1C2C3(c1c3c2)));
        byte[] c1c2c3 = sm2.encryptWithC1C2C3(DATA);
        assertArrayEquals(DATA, sm2.decryptWithC1C2C3(c1c2c3));
        assertArrayEquals(DATA, sm2.decrypt(sm2.C1C2C3ToC1C3C2(c1c2c3)));
    }
}
