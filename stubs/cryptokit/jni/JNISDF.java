/*
 * Stand-in for the native SDF (GM/T 0018) binding and the crypto device behind it, which can't be had here.
 * It keeps one in-memory "device" per JVM and does the real work with BouncyCastle. loadSDFLib only records the
 * path (nothing is loaded); handles are non-zero longs; every call returns 0 (SDR_OK) or a GM/T 0018 error code.
 * Keys by index are made on first use (RSA-2048, P-256, SM2), one pair per index whatever the key usage.
 *
 * Byte layouts (numbers big-endian, right-aligned in their fields; where the tree does not fix them, chosen here):
 * - RSA public 1028 = bits(4) | n(512) | e(512); private 2820 = public | d(512) | p(256) | q(256) | dp | dq | qinv.
 * - SM2 public 68 = bits(4) | x(32) | y(32); private 36 = bits(4) | d(32); signature 64 = r(32) | s(32) over the
 *   given hash value e (the caller computes e = SM3(Z || M)); ciphertext = x(32) | y(32) | C3(32) | L(4) | C(L).
 * - ECC (P-256 only; curve id 1) public 72 = bits(4) | curve(4) | x(32) | y(32); private 40 = bits(4) | curve(4)
 *   | d(32); signature 132 = bits(4) | r(64) | s(64).
 * - Import of an SM2 key pair: an SM2 ciphertext under the protection key whose plaintext is a 36-byte private key.
 * - getSNAndHwVersion: text, one device per line as "SN,HW"; getDeviceInfo: ASCII text, NUL-padded.
 */
package cryptokit.jni;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class JNISDF {

    static final int SDR_OK = 0;
    static final int SDR_BASE = 0x01000000;
    static final int SDR_ALGNOTSUPPORT = SDR_BASE + 0x09;
    static final int SDR_PKOPERR = SDR_BASE + 0x0B;
    static final int SDR_SKOPERR = SDR_BASE + 0x0C;
    static final int SDR_VERIFYERR = SDR_BASE + 0x0E;
    static final int SDR_ENCDATAERR = SDR_BASE + 0x16;
    static final int SDR_INARGERR = SDR_BASE + 0x1D;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ECDomainParameters SM2 = domain(GMNamedCurves.getByName("sm2p256v1"));
    private static final ECDomainParameters P256 = domain(SECNamedCurves.getByName("secp256r1"));
    private static final int P256_ID = 1;

    private static final AtomicLong HANDLES = new AtomicLong(0x1000);
    private static final Set<Long> DEVICES = ConcurrentHashMap.newKeySet();
    private static final Set<Long> SESSIONS = ConcurrentHashMap.newKeySet();
    private static final Map<Integer, byte[]> RSA_KEYS = new ConcurrentHashMap<>();
    private static final Map<Integer, BigInteger> ECC_KEYS = new ConcurrentHashMap<>();
    private static final Map<Integer, BigInteger> SM2_KEYS = new ConcurrentHashMap<>();
    private static final BigInteger PROTECT_KEY = randomScalar(SM2);

    private volatile String libPath;

    private static ECDomainParameters domain(X9ECParameters curve) {
        return new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN());
    }

    private static BigInteger randomScalar(ECDomainParameters domain) {
        return BigIntegers.createRandomInRange(BigInteger.ONE, domain.getN().subtract(BigInteger.ONE), RANDOM);
    }

    // ---- library, device, session ----

    public void loadSDFLib(String path) {
        libPath = path;
    }

    public void unloadLib() {
        if (libPath == null) {
            throw new IllegalStateException("SDF library not loaded");
        }
        libPath = null;
    }

    public long openDevice() {
        if (libPath == null) {
            throw new IllegalStateException("SDF library not loaded");
        }
        long handle = HANDLES.incrementAndGet();
        DEVICES.add(handle);
        return handle;
    }

    public int closeDevice(long device) {
        return DEVICES.remove(device) ? SDR_OK : SDR_INARGERR;
    }

    public long openSession(long device) {
        if (!DEVICES.contains(device)) {
            return 0;
        }
        long handle = HANDLES.incrementAndGet();
        SESSIONS.add(handle);
        return handle;
    }

    public int closeSession(long session) {
        return SESSIONS.remove(session) ? SDR_OK : SDR_INARGERR;
    }

    public int getLoginStatus(long session, byte[] status) {
        status[0] = (byte) (SESSIONS.contains(session) ? 1 : 0);
        return SDR_OK;
    }

    public int getDeviceInfo(long session, byte[] output) {
        return text(session, "Stand-in SDF device (BouncyCastle), library " + libPath, output);
    }

    public int idleTest(long session) {
        return SESSIONS.contains(session) ? SDR_OK : SDR_INARGERR;
    }

    public int getSNAndHwVersion(long session, byte[] output) {
        return text(session, "STANDIN-SDF-0001,1.0\n", output);
    }

    public int reloadLogConfig() {
        return SDR_OK;
    }

    private static int text(long session, String text, byte[] output) {
        if (!SESSIONS.contains(session)) {
            return SDR_INARGERR;
        }
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        java.util.Arrays.fill(output, (byte) 0);
        System.arraycopy(bytes, 0, output, 0, Math.min(bytes.length, output.length - 1));
        return SDR_OK;
    }

    // ---- byte layouts ----

    private static void put(byte[] out, int offset, int size, BigInteger value) {
        byte[] bytes = BigIntegers.asUnsignedByteArray(size, value);
        System.arraycopy(bytes, 0, out, offset, size);
    }

    private static BigInteger get(byte[] in, int offset, int size) {
        return new BigInteger(1, Arrays.copyOfRange(in, offset, offset + size));
    }

    private static void putInt(byte[] out, int offset, int value) {
        ByteBuffer.wrap(out, offset, 4).putInt(value);
    }

    // ---- RSA ----

    private static byte[] newRsaKey(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits, RANDOM);
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        byte[] blob = new byte[2820];
        putInt(blob, 0, bits);
        BigInteger[] parts = {key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), key.getPrimeP(),
                key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(), key.getCrtCoefficient()};
        for (int i = 0, offset = 4; i < parts.length; offset += i < 3 ? 512 : 256, i++) {
            put(blob, offset, i < 3 ? 512 : 256, parts[i]);
        }
        return blob;
    }

    private static byte[] rsaKey(int index) throws Exception {
        byte[] key = RSA_KEYS.get(index);
        if (key == null) {
            RSA_KEYS.putIfAbsent(index, newRsaKey(2048));
            key = RSA_KEYS.get(index);
        }
        return key;
    }

    public int generateKeyPairRSA(long session, int bits, byte[] publicKey, byte[] privateKey) throws Exception {
        if (bits < 1024 || bits > 4096) {
            return SDR_ALGNOTSUPPORT;
        }
        byte[] blob = newRsaKey(bits);
        System.arraycopy(blob, 0, publicKey, 0, 1028);
        System.arraycopy(blob, 0, privateKey, 0, 2820);
        return SDR_OK;
    }

    public int exportPublicKeyRSA(long session, int index, int usage, byte[] publicKey) throws Exception {
        System.arraycopy(rsaKey(index), 0, publicKey, 0, 1028);
        return SDR_OK;
    }

    /**
     * in^exponent mod n over the first modulus-length bytes of the input.
     */
    private static int rsa(byte[] key, int exponentOffset, byte[] in, byte[] out, int[] outLength, int error) {
        int length = (ByteBuffer.wrap(key, 0, 4).getInt() + 7) / 8;
        BigInteger n = get(key, 4, 512);
        BigInteger m = new BigInteger(1, Arrays.copyOf(in, length));
        if (in.length < length || m.compareTo(n) >= 0) {
            return error;
        }
        put(out, 0, length, m.modPow(get(key, exponentOffset, 512), n));
        outLength[0] = length;
        return SDR_OK;
    }

    public int externalPublicKeyOperationRSA(long session, byte[] publicKey, byte[] in, byte[] out, int[] outLength) {
        return rsa(publicKey, 516, in, out, outLength, SDR_PKOPERR);
    }

    public int internalPublicKeyOperationRSA(long session, int index, byte[] in, byte[] out, int[] outLength) throws Exception {
        return rsa(rsaKey(index), 516, in, out, outLength, SDR_PKOPERR);
    }

    public int internalPrivateKeyOperationRSA(long session, int index, byte[] in, byte[] out, int[] outLength) throws Exception {
        return rsa(rsaKey(index), 1028, in, out, outLength, SDR_SKOPERR);
    }

    public int externalPrivateKeyOperationRSA(long session, byte[] privateKey, byte[] in, byte[] out, int[] outLength) {
        return rsa(privateKey, 1028, in, out, outLength, SDR_SKOPERR);
    }

    // ---- ECC (P-256) ----

    private static BigInteger eccKey(int index) {
        return ECC_KEYS.computeIfAbsent(index, i -> randomScalar(P256));
    }

    private static void eccPublic(BigInteger d, byte[] publicKey) {
        ECPoint q = P256.getG().multiply(d).normalize();
        putInt(publicKey, 0, 256);
        putInt(publicKey, 4, P256_ID);
        put(publicKey, 8, 32, q.getAffineXCoord().toBigInteger());
        put(publicKey, 40, 32, q.getAffineYCoord().toBigInteger());
    }

    public int generateKeyPairECC(long session, int algID, int bits, byte[] publicKey, byte[] privateKey) {
        if (bits != 256) {
            return SDR_ALGNOTSUPPORT;
        }
        BigInteger d = randomScalar(P256);
        eccPublic(d, publicKey);
        putInt(privateKey, 0, 256);
        putInt(privateKey, 4, P256_ID);
        put(privateKey, 8, 32, d);
        return SDR_OK;
    }

    public int exportPublicKeyECC(long session, int index, int usage, byte[] publicKey) {
        eccPublic(eccKey(index), publicKey);
        return SDR_OK;
    }

    private static int eccSign(BigInteger d, byte[] hash, int hashLength, byte[] signature) {
        ECDSASigner signer = new ECDSASigner();
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(d, P256), RANDOM));
        BigInteger[] rs = signer.generateSignature(Arrays.copyOf(hash, hashLength));
        putInt(signature, 0, 256);
        put(signature, 4, 64, rs[0]);
        put(signature, 68, 64, rs[1]);
        return SDR_OK;
    }

    private static int eccVerify(byte[] publicKey, int offset, byte[] hash, int hashLength, byte[] signature) {
        ECPoint q = P256.getCurve().createPoint(get(publicKey, offset, 32), get(publicKey, offset + 32, 32));
        ECDSASigner signer = new ECDSASigner();
        signer.init(false, new ECPublicKeyParameters(q, P256));
        return signer.verifySignature(Arrays.copyOf(hash, hashLength), get(signature, 4, 64), get(signature, 68, 64))
                ? SDR_OK : SDR_VERIFYERR;
    }

    public int internalSignECC(long session, int index, byte[] hash, int hashLength, byte[] signature) {
        return eccSign(eccKey(index), hash, hashLength, signature);
    }

    public int externalSignECC(long session, byte[] privateKey, byte[] hash, int hashLength, byte[] signature) {
        if (ByteBuffer.wrap(privateKey, 4, 4).getInt() != P256_ID) {
            return SDR_ALGNOTSUPPORT;
        }
        return eccSign(get(privateKey, 8, 32), hash, hashLength, signature);
    }

    public int internalVerifyECC(long session, int index, byte[] hash, int hashLength, byte[] signature) {
        byte[] publicKey = new byte[72];
        eccPublic(eccKey(index), publicKey);
        return eccVerify(publicKey, 8, hash, hashLength, signature);
    }

    public int externalVerifyECC(long session, byte[] publicKey, byte[] hash, int hashLength, byte[] signature) {
        if (ByteBuffer.wrap(publicKey, 4, 4).getInt() != P256_ID) {
            return SDR_ALGNOTSUPPORT;
        }
        return eccVerify(publicKey, 8, hash, hashLength, signature);
    }

    // ---- SM2 ----

    private static BigInteger sm2Key(int index) {
        return SM2_KEYS.computeIfAbsent(index, i -> randomScalar(SM2));
    }

    private static void sm2Public(BigInteger d, byte[] publicKey) {
        ECPoint q = SM2.getG().multiply(d).normalize();
        putInt(publicKey, 0, 256);
        put(publicKey, 4, 32, q.getAffineXCoord().toBigInteger());
        put(publicKey, 36, 32, q.getAffineYCoord().toBigInteger());
    }

    private static ECPoint sm2Point(byte[] publicKey) {
        return SM2.getCurve().createPoint(get(publicKey, 4, 32), get(publicKey, 36, 32));
    }

    public int generateKeyPairSM2(long session, int algID, int bits, byte[] publicKey, byte[] privateKey) {
        if (bits != 256) {
            return SDR_ALGNOTSUPPORT;
        }
        BigInteger d = randomScalar(SM2);
        sm2Public(d, publicKey);
        putInt(privateKey, 0, 256);
        put(privateKey, 4, 32, d);
        return SDR_OK;
    }

    public int exportPublicKeySM2(long session, int index, int usage, byte[] publicKey) {
        sm2Public(sm2Key(index), publicKey);
        return SDR_OK;
    }

    public int exportProtectKey(long session, byte[] publicKey) {
        sm2Public(PROTECT_KEY, publicKey);
        return SDR_OK;
    }

    public int importEncryptedSM2KeyPairs(long session, int index, byte[] cipher) {
        byte[] privateKey = new byte[cipher.length];
        int[] length = new int[1];
        int result = sm2Decrypt(PROTECT_KEY, cipher, privateKey, length);
        if (result != SDR_OK || length[0] != 36) {
            return SDR_ENCDATAERR;
        }
        SM2_KEYS.put(index, get(privateKey, 4, 32));
        return SDR_OK;
    }

    /**
     * SM2 signature of the hash value e: r = (e + x1) mod n, s = (1 + d)^-1 (k - r d) mod n.
     */
    private static int sm2Sign(BigInteger d, byte[] e, int eLength, byte[] signature) {
        BigInteger n = SM2.getN();
        BigInteger hash = new BigInteger(1, Arrays.copyOf(e, eLength));
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k = randomScalar(SM2);
            r = hash.add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        } while (r.signum() == 0 || r.add(s).equals(n) || s.signum() == 0);
        put(signature, 0, 32, r);
        put(signature, 32, 32, s);
        return SDR_OK;
    }

    private static int sm2Verify(ECPoint q, byte[] e, int eLength, byte[] signature) {
        BigInteger n = SM2.getN();
        BigInteger r = get(signature, 0, 32);
        BigInteger s = get(signature, 32, 32);
        BigInteger t = r.add(s).mod(n);
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
            return SDR_VERIFYERR;
        }
        BigInteger x1 = SM2.getG().multiply(s).add(q.multiply(t)).normalize().getAffineXCoord().toBigInteger();
        return new BigInteger(1, Arrays.copyOf(e, eLength)).add(x1).mod(n).equals(r) ? SDR_OK : SDR_VERIFYERR;
    }

    public int internalSignSM2(long session, int index, byte[] e, int eLength, byte[] signature) {
        return sm2Sign(sm2Key(index), e, eLength, signature);
    }

    public int externalSignSM2(long session, int algID, byte[] privateKey, byte[] e, int eLength, byte[] signature) {
        return sm2Sign(get(privateKey, 4, 32), e, eLength, signature);
    }

    public int internalVerifySM2(long session, int index, byte[] e, int eLength, byte[] signature) {
        return sm2Verify(SM2.getG().multiply(sm2Key(index)), e, eLength, signature);
    }

    public int externalVerifySM2(long session, int algID, byte[] publicKey, byte[] e, int eLength, byte[] signature) {
        return sm2Verify(sm2Point(publicKey), e, eLength, signature);
    }

    /**
     * BouncyCastle's C1C3C2 output 04 | x | y | C3 | C is laid out as x | y | C3 | L | C.
     */
    private static int sm2Encrypt(ECPoint q, byte[] in, int length, byte[] out) {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(q, SM2), RANDOM));
        try {
            byte[] cipher = engine.processBlock(in, 0, length);
            System.arraycopy(cipher, 1, out, 0, 96);
            putInt(out, 96, length);
            System.arraycopy(cipher, 97, out, 100, length);
            return SDR_OK;
        } catch (Exception e) {
            return SDR_PKOPERR;
        }
    }

    private static int sm2Decrypt(BigInteger d, byte[] in, byte[] out, int[] outLength) {
        if (in.length < 100) {
            return SDR_INARGERR;
        }
        int length = ByteBuffer.wrap(in, 96, 4).getInt();
        if (length < 0 || length > in.length - 100) {
            return SDR_ENCDATAERR;
        }
        byte[] cipher = Arrays.concatenate(new byte[]{4}, Arrays.copyOf(in, 96), Arrays.copyOfRange(in, 100, 100 + length));
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(d, SM2));
        try {
            byte[] plain = engine.processBlock(cipher, 0, cipher.length);
            System.arraycopy(plain, 0, out, 0, plain.length);
            outLength[0] = plain.length;
            return SDR_OK;
        } catch (Exception e) {
            return SDR_SKOPERR;
        }
    }

    public int internalEncryptSM2(long session, int index, int algID, byte[] in, int length, byte[] out) {
        return sm2Encrypt(SM2.getG().multiply(sm2Key(index)), in, length, out);
    }

    public int externalEncryptSM2(long session, int algID, byte[] publicKey, byte[] in, int length, byte[] out) {
        return sm2Encrypt(sm2Point(publicKey), in, length, out);
    }

    public int internalDecryptSM2(long session, int index, int algID, byte[] in, byte[] out, int[] outLength) {
        return sm2Decrypt(sm2Key(index), in, out, outLength);
    }

    public int externalDecryptSM2(long session, int algID, byte[] privateKey, byte[] in, byte[] out, int[] outLength) {
        return sm2Decrypt(get(privateKey, 4, 32), in, out, outLength);
    }
}
