/*
 * Runs ICryptoBridge through SM2, RSA and ECC key generation, signing, verification, encryption
 * and key import, and checks each result against BouncyCastle or the JDK as well as against the
 * bridge itself. One static bridge is opened in start() and shared by every test. Keys and
 * signatures come back as fixed-size byte blobs, and the tests slice coordinates out of them by
 * offset. The helpers sm2PublicKey and sm2Hash turn a 68-byte SM2 public blob into a BouncyCastle
 * key and into the digest e that the bridge signs. A success returns 0, a failed verification
 * returns a non-zero code, and a bad length throws CryptoException.
 */
package cfca.sadk.extend.session.bridge.impl;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoInfo;
import cfca.sadk.extend.session.bridge.ICryptoBridge;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import static org.junit.jupiter.api.Assertions.*;

class CryptoBridgeImplTest {

    /**
     * The message that is signed and encrypted throughout; BouncyCastle and the JDK verify against
     * these same bytes.
     */
    private static final byte[] MESSAGE = "message for the device".getBytes(StandardCharsets.UTF_8);
    /**
     * The SM2 curve whose a, b and G go into the Z value in sm2Hash and back the points built by
     * sm2PublicKey.
     */
    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");

    @TempDir
    static Path dir;

    /**
     * Created once in start() and used by every test, so keys at device indexes such as 3 and 7
     * persist from one call to the next.
     */
    private static ICryptoBridge bridge;

    @BeforeAll
    static void start() throws Exception {
        // An empty file at this path is enough for the constructor to succeed, while deviceState
        // shows that a missing file or a folder makes it throw.
        Path library = Files.createFile(dir.resolve("libsdf.so"));
        bridge = new CryptoBridgeImpl(new CryptoInfo(library.toString(), 1, 3000, true));
    }

    /**
     * Reads x from bytes 4 to 35 and y from bytes 36 to 67 of the 68-byte blob as unsigned
     * big-endian numbers; the first four bytes are not read.
     */
    private static ECPublicKeyParameters sm2PublicKey(byte[] blob) {
        ECDomainParameters domain = new ECDomainParameters(SM2_CURVE.getCurve(), SM2_CURVE.getG(), SM2_CURVE.getN());
        return new ECPublicKeyParameters(SM2_CURVE.getCurve().createPoint(
                new BigInteger(1, Arrays.copyOfRange(blob, 4, 36)), new BigInteger(1, Arrays.copyOfRange(blob, 36, 68))), domain);
    }

    /** e = SM3(Z || M) for the default ID, as BouncyCastle's SM2Signer computes it. */
    private static byte[] sm2Hash(ECPublicKeyParameters key, byte[] message) {
        byte[] id = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
        SM3Digest digest = new SM3Digest();
        // The ID length is hashed in bits as two big-endian bytes: 16 bytes give 128, so 0x00 then
        // 0x80.
        digest.update((byte) (id.length * 8 >> 8));
        digest.update((byte) (id.length * 8));
        digest.update(id, 0, id.length);
        // Each of a, b, Gx, Gy, Qx and Qy goes in as exactly 32 unsigned bytes, zero-padded on the
        // left, so short values still hash the same way the signer hashes them.
        for (BigInteger v : new BigInteger[]{SM2_CURVE.getCurve().getA().toBigInteger(), SM2_CURVE.getCurve().getB().toBigInteger(),
                SM2_CURVE.getG().getAffineXCoord().toBigInteger(), SM2_CURVE.getG().getAffineYCoord().toBigInteger(),
                key.getQ().getAffineXCoord().toBigInteger(), key.getQ().getAffineYCoord().toBigInteger()}) {
            digest.update(org.bouncycastle.util.BigIntegers.asUnsignedByteArray(32, v), 0, 32);
        }
        byte[] z = new byte[32];
        digest.doFinal(z, 0);
        // The SM3 digest is reset by doFinal, so the same object can hash Z followed by the
        // message to produce e.
        digest.update(z, 0, 32);
        digest.update(message, 0, message.length);
        byte[] e = new byte[32];
        digest.doFinal(e, 0);
        return e;
    }

    /**
     * Verifies with BouncyCastle over the raw MESSAGE, so it checks independently that the bridge
     * signed the correct e for this key; PlainDSAEncoding expects r and s as two 32-byte halves.
     */
    private static boolean bcVerifies(byte[] publicKey, byte[] signature) {
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, sm2PublicKey(publicKey));
        signer.update(MESSAGE, 0, MESSAGE.length);
        return signer.verifySignature(signature);
    }

    @Test
    void sm2() throws Exception {
        byte[] publicKey = new byte[68];
        byte[] privateKey = new byte[36];
        // The key buffers are sized for the bridge's blobs: 68 bytes for the public key and 36 for
        // the private key.
        assertEquals(0, bridge.generateKeyPairSM2(0x00020100, 256, publicKey, privateKey));
        byte[] e = sm2Hash(sm2PublicKey(publicKey), MESSAGE);
        byte[] signature = new byte[64];
        assertEquals(0, bridge.externalSignSM2(0x00020100, privateKey, e, 32, signature));
        assertTrue(bcVerifies(publicKey, signature));
        assertEquals(0, bridge.externalVerifySM2(0x00020100, publicKey, e, 32, signature));
        // Byte 5 lies inside r, the first 32 bytes; the changed signature makes verify return
        // non-zero instead of throwing.
        signature[5] ^= 1;
        assertNotEquals(0, bridge.externalVerifySM2(0x00020100, publicKey, e, 32, signature));

        byte[] indexKey = new byte[68];
        assertEquals(0, bridge.exportPublicKeySM2(3, 1, indexKey));
        byte[] indexSignature = new byte[64];
        assertEquals(0, bridge.internalSignSM2(3, sm2Hash(sm2PublicKey(indexKey), MESSAGE), 32, indexSignature));
        assertTrue(bcVerifies(indexKey, indexSignature));
        assertEquals(0, bridge.internalVerifySM2(3, sm2Hash(sm2PublicKey(indexKey), MESSAGE), 32, indexSignature));
        // A 63-byte signature or a hash length of 33 is a size error, which throws
        // CryptoException, unlike the failed check above.
        assertThrows(CryptoException.class, () -> bridge.internalVerifySM2(3, e, 32, new byte[63]));
        assertThrows(CryptoException.class, () -> bridge.internalVerifySM2(3, e, 33, indexSignature));

        // The output buffer is the message length plus 100 bytes of room for the SM2 ciphertext
        // overhead.
        byte[] cipher = new byte[MESSAGE.length + 100];
        assertEquals(0, bridge.externalEncryptSM2(0x00020800, publicKey, MESSAGE, MESSAGE.length, cipher));
        byte[] plain = new byte[cipher.length];
        // A one-element array that receives the plaintext length, so only the first length[0]
        // bytes of plain are compared.
        int[] length = new int[1];
        assertEquals(0, bridge.externalDecryptSM2(0x00020800, privateKey, cipher, plain, length));
        assertArrayEquals(MESSAGE, Arrays.copyOf(plain, length[0]));
        assertEquals(0, bridge.internalEncryptSM2(3, 0x00020800, MESSAGE, MESSAGE.length, cipher));
        assertEquals(0, bridge.internalDecryptSM2(3, 0x00020800, cipher, plain, length));
        assertArrayEquals(MESSAGE, Arrays.copyOf(plain, length[0]));
        // A length one byte past the end of MESSAGE is rejected with an exception.
        assertThrows(CryptoException.class, () -> bridge.internalEncryptSM2(3, 0x00020800, MESSAGE, MESSAGE.length + 1, cipher));

        // a key pair encrypted under the device's protection key is imported at index 7
        byte[] protectKey = new byte[68];
        assertEquals(0, bridge.exportProtectSM2Key(protectKey));
        // 136 bytes receive the encryption of the 36-byte private key under the protection key.
        byte[] wrapped = new byte[136];
        assertEquals(0, bridge.externalEncryptSM2(0x00020800, protectKey, privateKey, 36, wrapped));
        assertEquals(0, bridge.importEncryptedSM2KeyPairs(7, wrapped));
        // The key imported at index 7 signs e, and the signature verifies with the externally
        // generated public key, which shows that the same key pair was imported.
        assertEquals(0, bridge.internalSignSM2(7, e, 32, signature));
        assertTrue(bcVerifies(publicKey, signature));
    }

    @Test
    void rsa() throws Exception {
        // RSA blobs: 1028 bytes public, with n in bytes 4 to 515 and the exponent in 516 to 1027,
        // both 512-byte big-endian fields, and 2820 bytes private.
        byte[] publicKey = new byte[1028];
        byte[] privateKey = new byte[2820];
        assertEquals(0, bridge.generateKeyPairRSA(2048, publicKey, privateKey));
        BigInteger n = new BigInteger(1, Arrays.copyOfRange(publicKey, 4, 516));
        BigInteger exponent = new BigInteger(1, Arrays.copyOfRange(publicKey, 516, 1028));
        byte[] m = new byte[256];
        // m[0] stays zero, so m is below any 2048-bit modulus and the raw RSA round trip must
        // return m byte for byte.
        m[1] = 0x42;
        m[255] = 7;
        byte[] out = new byte[256];
        int[] size = new int[1];
        assertEquals(0, bridge.externalPublicKeyOperationRSA(publicKey, m, out, size));
        // size[0] holds the output length written by the bridge; the result must equal m^e mod n
        // as computed by BigInteger.
        assertEquals(new BigInteger(1, m).modPow(exponent, n), new BigInteger(1, Arrays.copyOf(out, size[0])));
        byte[] back = new byte[256];
        assertEquals(0, bridge.externalPrivateKeyOperationRSA(privateKey, out, back, size));
        assertArrayEquals(m, back);

        // This overwrites publicKey with the public key at index 2, so the length check below runs
        // against that key.
        assertEquals(0, bridge.exportPublicKeyRSA(2, 1, publicKey));
        assertEquals(0, bridge.internalPublicKeyOperationRSA(2, m, out, size));
        assertEquals(0, bridge.internalPrivateKeyOperationRSA(2, out, back, size));
        assertArrayEquals(m, back);
        // An input of 255 bytes, one short of the 256-byte modulus, throws rather than returning a
        // code.
        assertThrows(CryptoException.class, () -> bridge.externalPublicKeyOperationRSA(publicKey, new byte[255], out, size));
    }

    @Test
    void ecc() throws Exception {
        // ECC blobs: 72 bytes public, with x in bytes 8 to 39 and y in 40 to 71, and 40 bytes
        // private.
        byte[] publicKey = new byte[72];
        byte[] privateKey = new byte[40];
        assertEquals(0, bridge.generateKeyPairECC(0x00080100, 256, publicKey, privateKey));
        // The bridge signs this SHA-256 digest as given, and the JDK check below hashes MESSAGE
        // itself with SHA-256.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(MESSAGE);
        byte[] signature = new byte[132];
        assertEquals(0, bridge.externalSignECC(0x00080100, privateKey, hash, 32, signature));

        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                new BigInteger(1, Arrays.copyOfRange(publicKey, 8, 40)), new BigInteger(1, Arrays.copyOfRange(publicKey, 40, 72))),
                parameters.getParameterSpec(ECParameterSpec.class)));
        Signature jdk = Signature.getInstance("SHA256withECDSAinP1363Format");
        jdk.initVerify(key);
        jdk.update(MESSAGE);
        // The 132-byte signature holds r in bytes 36 to 67 and s in 100 to 131; together they form
        // the 64-byte P1363 form the JDK verifies.
        assertTrue(jdk.verify(Arrays.concatenate(Arrays.copyOfRange(signature, 36, 68), Arrays.copyOfRange(signature, 100, 132))));
        assertEquals(0, bridge.externalVerifyECC(0x00080100, publicKey, hash, 32, signature));

        assertEquals(0, bridge.internalSignECC(4, hash, 32, signature));
        assertEquals(0, bridge.internalVerifyECC(4, hash, 32, signature));
        // Byte 80 lies in the second field, ahead of the 32 bytes of s read above, yet changing it
        // still makes verify return non-zero.
        signature[80] ^= 1;
        assertNotEquals(0, bridge.internalVerifyECC(4, hash, 32, signature));
        assertThrows(CryptoException.class, () -> bridge.internalVerifyECC(4, hash, 33, signature));
    }

    @Test
    void deviceState() throws Exception {
        assertTrue(bridge.idleTest());
        // The device description text must contain "SDF", and getDeviceInfos must list exactly one
        // device.
        assertTrue(bridge.getDeviceInfo().contains("SDF"));
        assertEquals(1, bridge.getDeviceInfos().length);
        assertTrue(bridge.reloadLogConfig());
        assertThrows(CryptoException.class,
                () -> new CryptoBridgeImpl(new CryptoInfo(dir.resolve("missing.so").toString(), 1, 3000, true)));
        // A folder path instead of a library file also makes construction throw.
        assertThrows(CryptoException.class, () -> new CryptoBridgeImpl(new CryptoInfo(dir.toString(), 1, 3000, true)));
    }
}
