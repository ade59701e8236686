/*
 * Generates RSA key pairs through RSASignUtil, encrypts with a public key and decrypts with a
 * private key, each key given as an encoded string. Each call builds a new RSA object that holds
 * only the one key it needs.
 */
package cn.com.talrovan.crypto;

import cn.com.talrovan.utils.sign.KeyPairVO;
import cn.com.talrovan.utils.sign.RSASignUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;

/**
 *  RSA 加密工具类
 *
 */
public class RSACryptoUtils {

    public static final int KEY_LENGTH_1024 = 1024;
    public static final int KEY_LENGTH_2048 = 2048;
    /**
     * The no-argument generateKeyPair uses this 2048-bit length.
     */
    public static final int DEFAULT_KEY_LENGTH = KEY_LENGTH_2048;

    /**
     * 公私密密钥对
     *
     * @return
     */
    public static KeyPairVO generateKeyPair() {
        KeyPairVO keyPairVO = RSASignUtil.generateRsaKeyPairVO(DEFAULT_KEY_LENGTH);
        return keyPairVO;
    }


    /**
     * 公私密密钥对
     *
     * @param length 密钥长度
     * @return
     */
    public static KeyPairVO generateKeyPair(int length) {
        KeyPairVO keyPairVO = RSASignUtil.generateRsaKeyPairVO(length);
        return keyPairVO;
    }

    /**
     * The library decodes the public key string as hex or Base64. Passing null for the private key
     * leaves this object able only to encrypt with the public key.
     */
    public static String encryptBase64(String publicKey, String data) {
        RSA rsa = new RSA(null, publicKey);
        String encryptStr = rsa.encryptBase64(data, KeyType.PublicKey);
        return encryptStr;
    }

    public static String encryptHex(String publicKey, String data) {
        RSA rsa = new RSA(null, publicKey);
        String encryptStr = rsa.encryptHex(data, KeyType.PublicKey);
        return encryptStr;
    }

    /**
     * The library accepts the ciphertext as hex or Base64, so output of both encryptBase64 and
     * encryptHex works here, and the plaintext comes back as a UTF-8 string.
     */
    public static String decryptStr(String privateKey, String data) {
        RSA rsa = new RSA(privateKey, null);
        String decryptStr = rsa.decryptStr(data, KeyType.PrivateKey);
        return decryptStr;
    }


}
