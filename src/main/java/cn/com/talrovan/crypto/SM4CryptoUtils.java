/*
 * Mirrors the AES helper for SM4 through Hutool's SmUtil, building a new cipher with the library's
 * default SM4 settings on every call. String keys are decoded from hex or Base64 before use,
 * byte-array keys are used raw, and string plaintext is encoded as UTF-8. Results come as raw
 * bytes, Base64 or hex, and the decrypt overloads take the ciphertext as a hex or Base64 string.
 */
package cn.com.talrovan.crypto;

import cn.hutool.core.util.CharsetUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

public class SM4CryptoUtils {
    

    public static byte[] encrypt(String key, String data) {
        SymmetricCrypto sm4 = getCrypto(key);
        return sm4.encrypt(data, CharsetUtil.CHARSET_UTF_8);
    }


    /**
     * SM4 has a 128-bit key, so the raw key array must be 16 bytes.
     */
    public static byte[] encrypt(byte[] key, byte[] data) {
        SymmetricCrypto sm4 = getCrypto(key);
        return sm4.encrypt(data);
    }

    /**
     * 加密方法
     * @param key
     * @param data
     * @return
     */
    public static byte[] encrypt(byte[] key, String data) {
        SymmetricCrypto sm4 = getCrypto(key);
        return sm4.encrypt(data, CharsetUtil.CHARSET_UTF_8);
    }

    public static String encryptBase64(String key, String data) {
        SymmetricCrypto sm4 = getCrypto(key);
        return sm4.encryptBase64(data, CharsetUtil.CHARSET_UTF_8);
    }

    public static String encryptBase64(byte[] key, String data) {
        SymmetricCrypto sm4 = getCrypto(key);
        return sm4.encryptBase64(data, CharsetUtil.CHARSET_UTF_8);
    }

    /**
     * For example, plaintext "abc" is 3 UTF-8 bytes, is padded to one 16-byte block, and comes out
     * as 32 hex characters.
     */
    public static String encryptHex(String key, String data) {
        SymmetricCrypto sm4 = getCrypto(key);
        return sm4.encryptHex(data, CharsetUtil.CHARSET_UTF_8);
    }

    public static String encryptHex(byte[] key, String data) {
        SymmetricCrypto sm4 = getCrypto(key);
        return sm4.encryptHex(data, CharsetUtil.CHARSET_UTF_8);
    }

    
    /**
     * The ciphertext string is decoded as hex or Base64 before it is decrypted.
     */
    public static byte[] decrypt(byte[] key, String data) {
        SymmetricCrypto sm4 = getCrypto(key);
        return sm4.decrypt(data);
    }

    public static byte[] decrypt(String key, String data) {
        SymmetricCrypto sm4 = getCrypto(key);
        return sm4.decrypt(data);
    }

    public static String decryptStr(byte[] key, String data) {
        SymmetricCrypto sm4 = getCrypto(key);
        return sm4.decryptStr(data);
    }

    /**
     * Both the key string and the data string are decoded before use, and the plaintext is
     * returned as UTF-8 text.
     */
    public static String decryptStr(String key, String data) {
        SymmetricCrypto sm4 = getCrypto(key);
        return sm4.decryptStr(data);
    }

   
    private static SymmetricCrypto getCrypto(byte[] key) {
        SymmetricCrypto crypto = SmUtil.sm4(key);
        return crypto;
    }


    private static SymmetricCrypto getCrypto(String key) {
        // Uses the same decoding rule as the AES helper, hex when the string is valid hex and
        // Base64 otherwise, so a 32-character hex key becomes the required 16 bytes.
        SymmetricCrypto crypto = SmUtil.sm4(SecureUtil.decode(key));
        return crypto;
    }

}
