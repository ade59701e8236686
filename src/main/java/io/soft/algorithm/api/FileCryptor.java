/*
 * Streams data through a JCA Cipher built from a SymmetricKey, encrypting or decrypting from an
 * InputStream to an OutputStream in ECB, CBC, OFB, CFB, CTR or GCM mode. Each public method only
 * fixes the mode, maps the library's Padding value to a JCA padding name through padding(), and
 * delegates to crypto. crypto validates the arguments, builds and initializes the Cipher, and
 * copies the transformed bytes in 512-byte chunks. GCM always uses NoPadding and a 128-bit tag,
 * with an empty aad when none is given. Neither stream is closed here, so the caller owns both.
 */
package io.soft.algorithm.api;

import io.soft.algorithm.util.Checker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文件加密解密工具
 * <p> 支持流的方式对大文件的加密解密
 */
public class FileCryptor {

    /**
     * Each crypto call reads only its algorithm name and raw value.
     */
    private final SymmetricKey key;


    /**
     * 创建一个对称密钥类型的流加解密工具，包括加密和解密
     *
     * @param key 对称密钥
     * @see SymmetricAlg
     * @see SymmetricKey
     */
    public FileCryptor(SymmetricKey key) {
        // Rejecting null here lets crypto read key without checking it again.
        Checker.check(key != null, "The key must not be null");
        this.key = key;
    }


    public void encryptECB(InputStream input, OutputStream output, Padding padding) throws GeneralSecurityException, IOException {
        // ECB uses no iv. The empty arrays only fill crypto's parameters and are never read for
        // this mode.
        crypto(input, output, "ECB", padding(padding), true, new byte[0], new byte[0]);
    }


    public void decryptECB(InputStream input, OutputStream output, Padding padding) throws GeneralSecurityException, IOException {
        crypto(input, output, "ECB", padding(padding), false, new byte[0], new byte[0]);
    }


    /**
     * The iv must be non-empty; crypto checks this before building the Cipher.
     */
    public void encryptCBC(InputStream input, OutputStream output, byte[] iv, Padding padding) throws GeneralSecurityException, IOException {
        crypto(input, output, "CBC", padding(padding), true, iv, new byte[0]);
    }


    public void decryptCBC(InputStream input, OutputStream output, byte[] iv, Padding padding) throws GeneralSecurityException, IOException {
        crypto(input, output, "CBC", padding(padding), false, iv, new byte[0]);
    }

    public void encryptOFB(InputStream input, OutputStream output, byte[] iv, Padding padding) throws GeneralSecurityException, IOException {
        crypto(input, output, "OFB", padding(padding), true, iv, new byte[0]);
    }


    public void decryptOFB(InputStream input, OutputStream output, byte[] iv, Padding padding) throws GeneralSecurityException, IOException {
        crypto(input, output, "OFB", padding(padding), false, iv, new byte[0]);
    }

    public void encryptCFB(InputStream input, OutputStream output, byte[] iv, Padding padding) throws GeneralSecurityException, IOException {
        crypto(input, output, "CFB", padding(padding), true, iv, new byte[0]);
    }


    public void decryptCFB(InputStream input, OutputStream output, byte[] iv, Padding padding) throws GeneralSecurityException, IOException {
        crypto(input, output, "CFB", padding(padding), false, iv, new byte[0]);
    }


    public void encryptCTR(InputStream input, OutputStream output, byte[] iv, Padding padding) throws GeneralSecurityException, IOException {
        crypto(input, output, "CTR", padding(padding), true, iv, new byte[0]);
    }


    public void decryptCTR(InputStream input, OutputStream output, byte[] iv, Padding padding) throws GeneralSecurityException, IOException {
        crypto(input, output, "CTR", padding(padding), false, iv, new byte[0]);
    }


    public void encryptGCM(InputStream input, OutputStream output, byte[] iv, byte[] aad) throws GeneralSecurityException, IOException {
        // Padding is fixed to NoPadding because GCM needs no block padding and carries its own
        // tag.
        crypto(input, output, "GCM", "NoPadding", true, iv, aad);
    }


    public void decryptGCM(InputStream input, OutputStream output, byte[] iv, byte[] aad) throws GeneralSecurityException, IOException {
        crypto(input, output, "GCM", "NoPadding", false, iv, aad);
    }


    public void encryptGCM(InputStream input, OutputStream output, byte[] iv) throws GeneralSecurityException, IOException {
        // Passes an empty aad. crypto still hands it to updateAAD, where it adds nothing to
        // authenticate.
        crypto(input, output, "GCM", "NoPadding", true, iv, new byte[0]);
    }


    public void decryptGCM(InputStream input, OutputStream output, byte[] iv) throws GeneralSecurityException, IOException {
        crypto(input, output, "GCM", "NoPadding", false, iv, new byte[0]);
    }


    /**
     * Package-private worker behind every public method. The mode decides how the Cipher is
     * initialized and whether an iv is required.
     */
    void crypto(InputStream input, OutputStream output, String mode, String padding, boolean encrypt, byte[] iv, byte[] aad) throws IOException, GeneralSecurityException {
        Checker.check(mode != null && mode.length() > 0, "The mode can not be empty");
        if (!"ECB".equalsIgnoreCase(mode)) {
            // Every mode except ECB needs an iv; ECB callers pass an empty array that is never
            // read.
            Checker.check(iv != null && iv.length > 0, "The iv must not be null");
        }
        Checker.check(input != null, "The input stream must not be null");
        Checker.check(output != null, "The output stream must not be null");

        // 待处理的密钥
        String algName = key.getAlg().name();
        byte[] keyBytes = key.getValue();
        // A DES key that is not 8 bytes turns the name into DESede, so a 16- or 24-byte key
        // selects DESede while an 8-byte key stays single DES.
        if (algName.equalsIgnoreCase("DES") && keyBytes.length != 8) {
            algName = algName + "ede";
        }
        // 待处理的算法
        Cipher cipher = Cipher.getInstance(algName + "/" + mode + "/" + padding, Certificate.PROVIDER);
        if ("ECB".equalsIgnoreCase(mode)) {
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, algName));
        } else if ("GCM".equalsIgnoreCase(mode)) {
            // 128 is the tag length in bits, so GCM encryption output is 16 bytes longer than its
            // input.
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, algName), spec);
            // Must come after init and before any data, and CipherInputStream reads data only in
            // the loop below.
            if (aad != null) {
                cipher.updateAAD(aad);
            }
        } else {
            IvParameterSpec spec = new IvParameterSpec(iv);
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, algName), spec);
        }
        // Each read pulls source bytes through the cipher; the final padded block or tag is
        // produced once the source reaches its end.
        CipherInputStream cipherInput = new CipherInputStream(input, cipher);
        // 读取缓存
        byte[] buffer = new byte[512];
        int read;
        // Copies until the cipher stream reports no more bytes. The output is written but neither
        // flushed nor closed.
        while ((read = cipherInput.read(buffer)) > 0) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Maps the library's Padding names to JCA names, with PKCS5Padding and PKCS7Padding sharing
     * one name. Any other value, including NoPadding, throws IllegalArgumentException, so non-GCM
     * streams always use one of these paddings.
     */
    String padding(Padding padding) {
        Checker.check(padding != null, "The padding must not be null");
        switch (padding) {
            case PKCS5Padding:
            case PKCS7Padding:
                return "PKCS7Padding";
            case ZeroPadding:
                return "ZeroBytePadding";
            case Ansix923Padding:
                return "X923Padding";
            case ISO10126Padding:
                return "ISO10126Padding";
            case ISO_ICE_7816d4Padding:
                return "ISO7816-4Padding";
            default:
                throw new IllegalArgumentException("Can not support padding " + padding);
        }
    }

}
