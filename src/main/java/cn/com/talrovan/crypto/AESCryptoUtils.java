/*
 * Wraps Hutool AES ciphers in static helpers that build a new cipher on every call, so no key or
 * cipher state is shared between calls. The first encrypt and decrypt pair takes an explicit mode,
 * padding and IV. All other overloads go through getCrypto, which uses the library's default AES
 * setup with only a key. String keys are decoded from hex or Base64 before use, byte-array keys
 * are used as given, and string plaintext is encoded as UTF-8.
 */
package cn.com.talrovan.crypto;

import cn.hutool.core.util.CharsetUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.symmetric.AES;
import cn.hutool.crypto.symmetric.SymmetricAlgorithm;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

/**
 * AES 加解密
 *
 */
public class AESCryptoUtils {

    /**
     * AES 加密（可以设置密钥及向量）
     *
     * @param mode    加密模式
     * @param padding 填充方式
     * @param key     加密密钥
     * @param iv      向量
     * @param data 待加密数据
     * @return 返回密文
     */
    public static byte[] encrypt(String mode, String padding, byte[] key, byte[] iv, byte[] data) {
        // Mode and padding are combined into the cipher transformation, and the key must be 16, 24
        // or 32 bytes for AES-128, AES-192 or AES-256.
        AES aes = new AES(mode, padding, key, iv);
        return aes.encrypt(data);
    }

    /**
     * AES 解密
     *
     * @param mode    加密模式
     * @param padding 填充方式
     * @param key     解密密钥
     * @param iv      向量
     * @param data 待解密数据
     * @return 返回原文
     */
    public static byte[] decrypt(String mode, String padding, byte[] key, byte[] iv, byte[] data) {
        // Decryption only recovers the plaintext when the mode, padding, key and IV all match
        // those used to encrypt.
        AES aes = new AES(mode, padding, key, iv);
        // 解密为原文
        return aes.decrypt(data);
    }


    public static byte[] encrypt(String key, String data) {
        SymmetricCrypto aes = getCrypto(key);
        return aes.encrypt(data, CharsetUtil.CHARSET_UTF_8);
    }


    public static byte[] encrypt(byte[] key, byte[] data) {
        SymmetricCrypto aes = getCrypto(key);
        return aes.encrypt(data);
    }


    public static byte[] encrypt(byte[] key, String data) {
        SymmetricCrypto aes = getCrypto(key);
        return aes.encrypt(data, CharsetUtil.CHARSET_UTF_8);
    }

    public static String encryptBase64(String key, String data) {
        SymmetricCrypto aes = getCrypto(key);
        return aes.encryptBase64(data, CharsetUtil.CHARSET_UTF_8);
    }

    public static String encryptBase64(byte[] key, String data) {
        SymmetricCrypto aes = getCrypto(key);
        return aes.encryptBase64(data, CharsetUtil.CHARSET_UTF_8);
    }

    public static String encryptHex(String key, String data) {
        SymmetricCrypto aes = getCrypto(key);
        return aes.encryptHex(data, CharsetUtil.CHARSET_UTF_8);
    }

    public static String encryptHex(byte[] key, String data) {
        SymmetricCrypto aes = getCrypto(key);
        return aes.encryptHex(data, CharsetUtil.CHARSET_UTF_8);
    }

    /**
     * The library decodes the ciphertext string as hex or Base64, so output of both encryptHex and
     * encryptBase64 can be passed here.
     */
    public static byte[] decrypt(byte[] key, String data) {
        SymmetricCrypto aes = getCrypto(key);
        return aes.decrypt(data);
    }

    public static byte[] decrypt(String key, String data) {
        SymmetricCrypto aes = getCrypto(key);
        return aes.decrypt(data);
    }

    /**
     * The decrypted bytes are turned into text as UTF-8, which matches how the encrypt overloads
     * encode string input.
     */
    public static String decryptStr(byte[] key, String data) {
        SymmetricCrypto aes = getCrypto(key);
        return aes.decryptStr(data);
    }

    public static String decryptStr(String key, String data) {
        SymmetricCrypto aes = getCrypto(key);
        return aes.decryptStr(data);
    }

    private static SymmetricCrypto getCrypto(byte[] key) {
        SymmetricCrypto crypto = new SymmetricCrypto(SymmetricAlgorithm.AES, key);
        return crypto;
    }

    /**
     * SecureUtil.decode reads the string as hex when it is valid hex and otherwise as Base64. For
     * example, a 32-character hex key becomes 16 bytes, which gives AES-128.
     */
    private static SymmetricCrypto getCrypto(String key) {
        SymmetricCrypto crypto = new SymmetricCrypto(SymmetricAlgorithm.AES, SecureUtil.decode(key));
        return crypto;
    }
}
