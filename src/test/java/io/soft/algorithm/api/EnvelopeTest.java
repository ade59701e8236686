/*
 * Round-trips DigitalEnvelope, CipherWithHMACService and SMAEADService: envelopes built from an
 * SM2 or RSA key plus a symmetric algorithm and key size decrypt back to DATA, and a flipped MAC
 * bit makes decryption throw.
 */
package io.soft.algorithm.api;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class EnvelopeTest {

    private static final byte[] DATA = "envelope payload".getBytes(StandardCharsets.UTF_8);

    @Test
    void digitalEnvelopeWithSm2AndRsa() {
        DigitalEnvelope sm2 = DigitalEnvelope.newInstance(SM2.newInstance(), SymmetricAlg.SM4, 128);
        assertArrayEquals(DATA, sm2.decryptECB(sm2.encryptECB(DATA, Padding.PKCS7Padding), Padding.PKCS7Padding));
        // setC1C3C2(false) is applied before the CBC pass, so both halves of that round trip run
        // with it off.
        sm2.setC1C3C2(false);
        // A 16-byte IV matches the 16-byte SM4 block.
        byte[] iv = new byte[16];
        assertArrayEquals(DATA, sm2.decryptCBC(sm2.encryptCBC(DATA, iv, Padding.PKCS7Padding), iv, Padding.PKCS7Padding));

        // RSA 2048 with OAEP SHA-256 padding and a 256-bit AES key; GCM takes a 12-byte nonce and
        // returns an Envelope object instead of bytes.
        DigitalEnvelope rsa = DigitalEnvelope.newInstance(RSA.newInstance(2048, 65537),
                RSAPadding.OAEPWITHSHA256ANDMGF1PADDING, SymmetricAlg.AES, 256);
        DigitalEnvelope.Envelope envelope = rsa.encryptGCM(DATA, new byte[12]);
        assertArrayEquals(DATA, rsa.decryptGCM(envelope, new byte[12]));
    }

    @Test
    void cipherWithHmac() {
        CipherWithHMACService service = new CipherWithHMACService();
        DigitalEnvelope envelope = DigitalEnvelope.newInstance(SM2.newInstance(), SymmetricAlg.SM4, 128);
        CipherWithHMACService.EncryptedData data =
                service.encryptECBWithHMAC(envelope, DATA, DigestAlg.SM3, Padding.PKCS7Padding);
        assertArrayEquals(DATA, service.decryptECBWithHMAC(envelope, data, DigestAlg.SM3, Padding.PKCS7Padding));
        byte[] iv = new byte[16];
        data = service.encryptCBCWithHMACC1C3C2(envelope, DATA, iv, DigestAlg.SHA256, Padding.PKCS7Padding);
        assertArrayEquals(DATA, service.decryptCBCWithHMACC1C3C2(envelope, data, iv, DigestAlg.SHA256, Padding.PKCS7Padding));
        // Flips the lowest bit of the first MAC byte; tampered is an effectively final alias,
        // needed because data was reassigned and cannot be captured by the lambda.
        data.getMac()[0] ^= 1;
        CipherWithHMACService.EncryptedData tampered = data;
        assertThrows(RuntimeException.class,
                () -> service.decryptCBCWithHMACC1C3C2(envelope, tampered, iv, DigestAlg.SHA256, Padding.PKCS7Padding));
    }

    @Test
    void smAeadEnvelope() {
        SM2 sm2 = SM2.newInstance();
        // Both values of the c1c3c2 flag round-trip, with decrypt given the same flag as encrypt.
        for (boolean c1c3c2 : new boolean[]{true, false}) {
            SMAEADService.Envelope envelope =
                    SMAEADService.encryptECBWithMtE(sm2.getPublicKey(), DATA, Padding.PKCS7Padding, c1c3c2);
            assertArrayEquals(DATA, SMAEADService.decryptECBWithMtE(sm2.getPrivateKey(), envelope, Padding.PKCS7Padding, c1c3c2));
        }
        SMAEADService.Envelope sealed =
                SMAEADService.encryptECBWithMtE(sm2.getPublicKey(), DATA, Padding.PKCS7Padding, true);
        byte[] mac = sealed.getMac();
        mac[0] ^= 1;
        // The flipped MAC goes into a new Envelope with the original ciphertext, CEK and CAK, so
        // only the MAC differs and decryption must raise VerifiedException.
        SMAEADService.Envelope envelope = new SMAEADService.Envelope(sealed.getCiphertext(), mac)
                .setEncryptedCEK(sealed.getEncryptedCEK()).setEncryptedCAK(sealed.getEncryptedCAK());
        assertThrows(SMAEADService.VerifiedException.class,
                () -> SMAEADService.decryptECBWithMtE(sm2.getPrivateKey(), envelope, Padding.PKCS7Padding, true));
    }
}
