/*
 * Maps a sign or encrypt type name onto the matching utility call. The name is upper-cased and
 * resolved to its enum, so "sm4" and "SM4" behave alike. An unknown name throws
 * IllegalArgumentException from valueOf. Encryption and decryption share tempMap, so decryptStr
 * for the SM2 envelope must receive the same map that encryptBase64 filled when the request was
 * sent.
 */
package cn.com.talrovan.core;

import cn.com.talrovan.constant.EncryptTypeEnum;
import cn.com.talrovan.constant.SignType;
import cn.com.talrovan.crypto.AESCryptoUtils;
import cn.com.talrovan.crypto.SM2WithSM4CryptoUtils;
import cn.com.talrovan.crypto.SM4CryptoUtils;
import cn.com.talrovan.exception.ResponseRuntimeException;
import cn.com.talrovan.exception.SignException;
import cn.com.talrovan.utils.sign.BaseSignUtil;
import cn.com.talrovan.utils.sign.GMSM2SignUtil;
import cn.com.talrovan.utils.sign.RSASignUtil;
import cn.com.talrovan.utils.sign.SM2P7SignDetachUtil;
import cn.com.talrovan.utils.sign.SM2SignUtil;

import java.util.Locale;
import java.util.Map;

/**
 * Hands each sign and encrypt type to its utility. Keys: RSA and SM2, Base64 PKCS#8 private and X.509 public keys;
 * GMSM2, hex raw keys; SM2_P7, the .sm2 key file and its password, and the gateway's certificate; AES and SM4, the
 * Base64 or hex key; the SM2 envelope, the gateway's SM2 public key as hex (its cek and cak are kept in tempMap to
 * read the answer).
 */
final class CryptoUtils {

    private CryptoUtils() {
    }

    static String encryptBase64(String encryptType, String key, String data, Map<String, String> tempMap) {
        // NONE reaches the default branch and returns the data unchanged. A null type throws
        // NullPointerException before the switch is reached.
        switch (EncryptTypeEnum.valueOf(encryptType.toUpperCase(Locale.ROOT))) {
            case AES:
                return AESCryptoUtils.encryptBase64(key, data);
            case SM4:
                return SM4CryptoUtils.encryptBase64(key, data);
            case SM2:
                // Only the SM2 envelope writes to tempMap. Its result is hex text rather than
                // Base64, despite the method's name.
                return SM2WithSM4CryptoUtils.encryptHex(key, data, tempMap);
            default:
                return data;
        }
    }

    static String decryptStr(String encryptType, String key, String data, Map<String, String> tempMap) {
        switch (EncryptTypeEnum.valueOf(encryptType.toUpperCase(Locale.ROOT))) {
            case AES:
                return AESCryptoUtils.decryptStr(key, data);
            case SM4:
                return SM4CryptoUtils.decryptStr(key, data);
            case SM2:
                // The key argument is ignored here. Decryption relies solely on the state that
                // encryptBase64 stored in tempMap.
                return SM2WithSM4CryptoUtils.decryptHex(data, tempMap);
            default:
                return data;
        }
    }

    static String sign(String signType, String privateKey, String data, String privateKeyPwd) {
        try {
            // NONE is a valid enum constant but has no case, so it falls to the default branch and
            // throws IllegalArgumentException.
            switch (SignType.valueOf(signType.toUpperCase(Locale.ROOT))) {
                case RSA:
                    return RSASignUtil.signString(BaseSignUtil.SHA256_WITH_RSA, privateKey, data);
                case SM2:
                    return SM2SignUtil.signString(privateKey, data);
                case GMSM2:
                    return GMSM2SignUtil.signString(privateKey, data);
                case SM2_P7:
                    return SM2P7SignDetachUtil.signString(privateKey, privateKeyPwd, data);
                default:
                    throw new IllegalArgumentException("Can not sign with " + signType);
            }
        } catch (SignException e) {
            // The rethrown exception carries only the SignException's message, not the exception
            // as its cause.
            throw new ResponseRuntimeException(e.getMessage());
        }
    }

    static boolean validate(String signType, String publicKey, String signStr, String srcData) {
        try {
            // As in sign, the NONE type throws IllegalArgumentException here rather than returning
            // a result.
            switch (SignType.valueOf(signType.toUpperCase(Locale.ROOT))) {
                case RSA:
                    return RSASignUtil.validate(BaseSignUtil.SHA256_WITH_RSA, publicKey, signStr, srcData);
                case SM2:
                    return SM2SignUtil.validate(publicKey, signStr, srcData);
                case GMSM2:
                    return GMSM2SignUtil.validate(publicKey, signStr, srcData);
                case SM2_P7:
                    return SM2P7SignDetachUtil.validate(publicKey, signStr, srcData);
                default:
                    throw new IllegalArgumentException("Can not validate with " + signType);
            }
        } catch (SignException e) {
            // A SignException reports false. Callers therefore cannot tell a bad key or malformed
            // input apart from a signature that does not match.
            return false;
        }
    }
}
