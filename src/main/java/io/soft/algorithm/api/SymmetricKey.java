/*
 * Wraps one JCA secret key and runs block-cipher encryption, decryption and HMAC with it through
 * the Bouncy Castle provider. Every cipher method funnels into doCipher. doCipher builds an
 * algorithm/mode/padding transformation string, initialises a fresh Cipher with no parameters, an
 * IV or AEAD parameters depending on which Mode subclass it receives, and hands the data to
 * doOptionalPadding for the final call. The Mode, IVMode and GCM holders carry the mode name and
 * its parameters from the public methods into doCipher. Provider and argument failures surface as
 * the unchecked AlgorithmCallingException.
 */
package io.soft.algorithm.api;

import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;
import io.soft.algorithm.util.Constants;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jcajce.spec.AEADParameterSpec;

/**
 * Symmetric key offering ECB, CBC, OFB, CFB, CTR and GCM encryption and HMAC.
 * The optional paddings are only applied when the data length is not a
 * multiple of the cipher's block size.
 */
public final class SymmetricKey {

    /**
     * The only state; the algorithm name this key reports is reused both in every transformation
     * string and in getAlg.
     */
    private final SecretKey key;

    public SymmetricKey(SecretKey key) {
        Checker.check(key != null, "The key must not be null");
        this.key = key;
    }

    /**
     * Generates a fresh random key; keySize is in bits and is validated by the algorithm before
     * the generator sees it.
     */
    public SymmetricKey(SymmetricAlg alg, int keySize) {
        Checker.check(alg != null, "The algorithm must not be null");
        alg.checkLength(keySize);
        try {
            KeyGenerator gen;
            // DES with any size other than 64 bits is generated as a DESede key, for example 128
            // or 192 bits, while a 64-bit request stays plain DES.
            if (alg == SymmetricAlg.DES && keySize != 64) {
                gen = KeyGenerator.getInstance("DESede", Constants.PROVIDER);
            } else {
                gen = KeyGenerator.getInstance(alg.name(), Constants.PROVIDER);
            }
            gen.init(keySize);
            key = gen.generateKey();
        } catch (Exception e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    public SymmetricKey(SymmetricAlg alg, byte[] keyBytes) {
        Checker.check(alg != null, "The algorithm must not be null");
        Checker.check(keyBytes != null, "The value must not be null");
        // The byte length is converted to bits for the check, so a 16-byte array is validated as
        // 128.
        alg.checkLength(keyBytes.length * 8);
        try {
            // Mirrors the generator rule: an 8-byte DES key keeps the name DES, any other DES
            // length is labelled DESede, and other algorithms keep their own name.
            this.key = new SecretKeySpec(keyBytes, keyBytes.length == 8 || alg != SymmetricAlg.DES ? alg.name() : "DESede");
        } catch (Exception e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    /**
     * Looks up raw key bytes by name in the manager and passes them to the byte-array constructor,
     * so the same null and length checks apply; only the manager itself is null-checked here.
     */
    public static SymmetricKey newInstance(KeyManager keyManager, SymmetricAlg alg, String name) {
        Checker.check(keyManager != null, "Illegal argument `key manager`: key manager must not be null.");
        return newInstance(alg, keyManager.getSymmetricKey(name));
    }

    public static SymmetricKey newInstance(SymmetricAlg alg, int keySize) {
        return new SymmetricKey(alg, keySize);
    }

    public static SymmetricKey newInstance(SymmetricAlg alg, byte[] value) {
        return new SymmetricKey(alg, value);
    }

    public byte[] encryptECB(byte[] in, Padding padding) {
        return doCipher(Cipher.ENCRYPT_MODE, in, new Mode("ECB"), padding);
    }

    public byte[] decryptECB(byte[] in, Padding padding) {
        return doCipher(Cipher.DECRYPT_MODE, in, new Mode("ECB"), padding);
    }

    public byte[] encryptCBC(byte[] in, byte[] iv, Padding padding) {
        return doCipher(Cipher.ENCRYPT_MODE, in, new IVMode("CBC", iv), padding);
    }

    public byte[] decryptCBC(byte[] in, byte[] iv, Padding padding) {
        return doCipher(Cipher.DECRYPT_MODE, in, new IVMode("CBC", iv), padding);
    }

    public byte[] encryptOFB(byte[] in, byte[] iv, Padding padding) {
        return doCipher(Cipher.ENCRYPT_MODE, in, new IVMode("OFB", iv), padding);
    }

    public byte[] decryptOFB(byte[] in, byte[] iv, Padding padding) {
        return doCipher(Cipher.DECRYPT_MODE, in, new IVMode("OFB", iv), padding);
    }

    public byte[] encryptCFB(byte[] in, byte[] iv, Padding padding) {
        return doCipher(Cipher.ENCRYPT_MODE, in, new IVMode("CFB", iv), padding);
    }

    public byte[] decryptCFB(byte[] in, byte[] iv, Padding padding) {
        return doCipher(Cipher.DECRYPT_MODE, in, new IVMode("CFB", iv), padding);
    }

    public byte[] encryptCTR(byte[] in, byte[] iv, Padding padding) {
        return doCipher(Cipher.ENCRYPT_MODE, in, new IVMode("CTR", iv), padding);
    }

    public byte[] decryptCTR(byte[] in, byte[] iv, Padding padding) {
        return doCipher(Cipher.DECRYPT_MODE, in, new IVMode("CTR", iv), padding);
    }

    /**
     * Without an IV the counter starts as a zero-filled array one block long, for example 16 bytes
     * for a 16-byte block; decryption must use this overload or an identical IV to recover the
     * data.
     */
    public byte[] encryptCTR(byte[] in, Padding padding) {
        return doCipher(Cipher.ENCRYPT_MODE, in, new IVMode("CTR", new byte[this.getAlg().getBlockSize()]), padding);
    }

    public byte[] decryptCTR(byte[] in, Padding padding) {
        return doCipher(Cipher.DECRYPT_MODE, in, new IVMode("CTR", new byte[this.getAlg().getBlockSize()]), padding);
    }

    /**
     * The authentication tag is fixed at 128 bits; aad is authenticated but not encrypted, and the
     * same iv and aad must be given to decryptGCM or its tag check fails.
     */
    public byte[] encryptGCM(byte[] in, byte[] iv, byte[] aad) {
        return doCipher(Cipher.ENCRYPT_MODE, in, new GCM(iv, 128, aad), Padding.NoPadding);
    }

    public byte[] decryptGCM(byte[] in, byte[] iv, byte[] aad) {
        return doCipher(Cipher.DECRYPT_MODE, in, new GCM(iv, 128, aad), Padding.NoPadding);
    }

    /**
     * Same as the three-argument form with an empty AAD.
     */
    public byte[] encryptGCM(byte[] in, byte[] iv) {
        return doCipher(Cipher.ENCRYPT_MODE, in, new GCM(iv, 128, new byte[0]), Padding.NoPadding);
    }

    public byte[] decryptGCM(byte[] in, byte[] iv) {
        return doCipher(Cipher.DECRYPT_MODE, in, new GCM(iv, 128, new byte[0]), Padding.NoPadding);
    }

    /**
     * Uses the raw encoded key bytes as the HMAC key, so the cipher algorithm plays no part in the
     * result.
     */
    public byte[] hmac(DigestAlg digestAlg, byte[] data) {
        return Digest.hmac(key.getEncoded(), data, digestAlg);
    }

    public SymmetricAlg getAlg() {
        return SymmetricAlg.of(key.getAlgorithm());
    }

    public byte[] getValue() {
        return key.getEncoded();
    }

    SecretKey getKey() {
        return this.key;
    }

    /**
     * mode is expected to be Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE; anything other than
     * ENCRYPT_MODE is treated as decryption by doOptionalPadding.
     */
    byte[] doCipher(int mode, byte[] in, Mode m, Padding padding) {
        Checker.check(in != null, "The data must not be null");
        Checker.check(padding != null, "The padding must not be null");
        try {
            // For example a DES key in CBC mode yields DES/CBC/ followed by the padding's name; a
            // new Cipher is created on every call, so no cipher state survives between calls.
            Cipher cipher = Cipher.getInstance(key.getAlgorithm() + "/" + m.getName() + "/" + padding.getName(), Constants.PROVIDER);
            if (m instanceof IVMode) {
                // GCM must be tested before the plain IV case because GCM is itself an IVMode.
                if (m instanceof GCM) {
                    cipher.init(mode, key, new AEADParameterSpec(((GCM) m).getIv(), ((GCM) m).getTLen()));
                    // AAD has to be supplied after init and before any data reaches the cipher; a
                    // null AAD skips this step, while the public GCM methods pass at least an
                    // empty array.
                    if (((GCM) m).getAad() != null) {
                        cipher.updateAAD(((GCM) m).getAad());
                    }
                } else {
                    cipher.init(mode, key, new IvParameterSpec(((IVMode) m).getIv()));
                }
            } else {
                // ECB takes no parameters.
                cipher.init(mode, key);
            }
            // The mode flag decides whether optional padding is added before encryption or
            // stripped after decryption.
            return doOptionalPadding(Cipher.ENCRYPT_MODE == mode, cipher, in, padding);
        } catch (Exception e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    /**
     * The three Optional paddings are applied here by hand; any other padding goes straight to
     * doFinal and relies on the provider handling the name placed in the transformation.
     */
    byte[] doOptionalPadding(boolean encrypt, Cipher cipher, byte[] in, Padding padding) throws GeneralSecurityException {
        final int blockBytes = cipher.getBlockSize();
        switch (padding) {
            case OptionalZeroPadding:
                if (encrypt) {
                    // Input that is already a whole number of blocks, including empty input, is
                    // encrypted without padding.
                    if (in.length % blockBytes == 0) {
                        return cipher.doFinal(in);
                    } else {
                        // For a 16-byte block and 20 bytes of input, 20 % 16 = 4, so 12 pad bytes
                        // bring the total to 32.
                        int padBytes = blockBytes - in.length % blockBytes;
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        stream.write(in, 0, in.length);
                        final byte[] pad = new byte[padBytes];
                        Arrays.fill(pad, (byte) 0);
                        stream.write(pad, 0, pad.length);
                        byte[] toFinal = stream.toByteArray(); // | in | pad |
                        return cipher.doFinal(toFinal);
                    }
                } else {
                    // Stripping the pad after decryption is delegated to Padding, given the block
                    // size.
                    byte[] result = cipher.doFinal(in);
                    return Padding.unPadOptionalZero(blockBytes, result);
                }
            case OptionalPKCS5Padding:
            case OptionalPKCS7Padding:
                if (encrypt) {
                    if (in.length % blockBytes == 0) {
                        return cipher.doFinal(in);
                    } else {
                        int padBytes = blockBytes - in.length % blockBytes;
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        stream.write(in, 0, in.length);
                        final byte[] pad = new byte[padBytes];
                        // Each pad byte holds the pad length, so the 12-byte pad in the example
                        // above is twelve bytes of value 12.
                        Arrays.fill(pad, (byte) padBytes);
                        stream.write(pad, 0, pad.length);
                        byte[] toFinal = stream.toByteArray();
                        return cipher.doFinal(toFinal);
                    }
                } else {
                    byte[] result = cipher.doFinal(in);
                    return Padding.unPadOptionalPKCS7(blockBytes, result);
                }
            case OptionalISO_ICE_7816d4Padding:
                if (encrypt) {
                    if (in.length % blockBytes == 0) {
                        return cipher.doFinal(in);
                    } else {
                        int padBytes = blockBytes - in.length % blockBytes;
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        stream.write(in, 0, in.length);
                        final byte[] pad = new byte[padBytes];
                        Arrays.fill(pad, (byte) 0);
                        // A single 0x80 marker byte followed by zeros; when only one byte is
                        // missing the pad is just 0x80.
                        pad[0] = (byte) 0x80;
                        stream.write(pad, 0, pad.length);
                        byte[] toFinal = stream.toByteArray();
                        return cipher.doFinal(toFinal);
                    }
                } else {
                    byte[] result = cipher.doFinal(in);
                    return Padding.unPadOptionalISO7816d4(blockBytes, result);
                }
            default:
                return cipher.doFinal(in);
        }
    }

    /**
     * Carries only the mode name for the transformation string; used as is for ECB.
     */
    static class Mode {
        final String name;

        public Mode(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    static class IVMode extends Mode {
        final byte[] iv;

        public IVMode(String name, byte[] iv) {
            super(name);
            Checker.check(iv != null, "The iv must not be null");
            // The IV is copied on the way in and on the way out, so later changes to the caller's
            // array or to a returned array do not reach the cipher.
            this.iv = iv.clone();
        }

        public byte[] getIv() {
            return iv.clone();
        }
    }

    static class GCM extends IVMode {

        /**
         * Tag length in bits, passed to AEADParameterSpec.
         */
        private final int tLen;
        /**
         * May be null, in which case doCipher adds no AAD; getAad hands out a copy.
         */
        private final byte[] aad;

        public GCM(byte[] iv, int tLen, byte[] aad) {
            super("GCM", iv);
            this.tLen = tLen;
            this.aad = aad;
        }

        public int getTLen() {
            return tLen;
        }

        public byte[] getAad() {
            return aad != null ? aad.clone() : null;
        }
    }
}
