/*
 * Generates random symmetric keys through Hutool's KeyUtil and returns them as raw bytes, Base64
 * or hex. The SM4 and AES helpers only fix the algorithm name.
 */
package cn.com.talrovan.crypto;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.KeyUtil;
import cn.hutool.crypto.symmetric.SymmetricAlgorithm;

public class KeyUtils {

    public static final String AES_ALGORITHM_NAME = SymmetricAlgorithm.AES.getValue();
    public static final String SM4_ALGORITHM_NAME = "SM4";


    public static byte[] generateKey(String algorithm) {
        // getEncoded returns the raw key bytes, and their length is whatever KeyUtil chooses by
        // default for the algorithm.
        byte[] key = KeyUtil.generateKey(algorithm).getEncoded();
        return key;
    }

    public static String generateKeyStr(String algorithm) {
        return Base64.encode(generateKey(algorithm));
    }

    public static String generateKeyHexStr(String algorithm) {
        return HexUtil.encodeHexStr(generateKey(algorithm));
    }

    public static String generateSM4KeyStr() {
        return generateKeyStr(SM4_ALGORITHM_NAME);
    }

    public static String generateAESKeyStr() {
        return generateKeyStr(AES_ALGORITHM_NAME);
    }


    /**
     * An SM4 key is 16 bytes, so this returns 32 hex characters, and generateSM4KeyStr returns 24
     * Base64 characters.
     */
    public static String generateSM4KeyHexStr() {
        return generateKeyHexStr(SM4_ALGORITHM_NAME);
    }

    public static String generateAESKeyHexStr() {
        return generateKeyHexStr(AES_ALGORITHM_NAME);
    }

}
