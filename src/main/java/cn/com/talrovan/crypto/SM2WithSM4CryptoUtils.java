package cn.com.talrovan.crypto;

import cn.hutool.core.codec.Base64;
import cn.lanriza.api.utils.Hex;

import io.soft.algorithm.api.Padding;
import io.soft.algorithm.api.SM2;
import io.soft.algorithm.api.SMAEADService;
import io.soft.algorithm.api.SymmetricAlg;
import io.soft.algorithm.api.SymmetricKey;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * sm2/sm4 加密
 *
 */
public class SM2WithSM4CryptoUtils {

    /**
     * cn.lanriza.api.utils.Hex
     * Hex.encode byte[]转换为String
     * Hex.decode string转换为byte[]
     */


    /**
     * 字符串分割符
     */
    public static final String SPLIT_CHAR = "\u001d";

    /**
     * 加密数据
     *
     * @param publicKey 公钥
     * @param data 待加密数据
     * @param map 值为 map{"cek" : , "cak" : }
     * @return encryptSm4KeyHex + SPLIT_CHAR + macEncode + SPLIT_CHAR + cipherTextEncode
     */
    public static String encryptHex(String publicKey, String data, Map<String, String> map) {
        try {
            // 使用 Key = cek + cak（分别为 2 个 128 位）
            SymmetricKey cekKey = SymmetricKey.newInstance(SymmetricAlg.SM4, 128);
            // Both keys are fresh random values on every call, so each call yields a different
            // envelope.
            SymmetricKey cakKey = SymmetricKey.newInstance(SymmetricAlg.SM4, 128);
            SMAEADService.Envelope envelope = SMAEADService.encryptECBWithMtE(cekKey.getValue(), cakKey.getValue(), data.getBytes("UTF-8"), Padding.PKCS7Padding);

            // 密文
            String cipherTextEncode = Hex.encode(envelope.getCiphertext());
            // MAC 标签
            String macEncode = Hex.encode(envelope.getMac());
            String cek = Hex.encode(cekKey.getValue());
            String cak = Hex.encode(cakKey.getValue());

            // Two 16-byte keys in hex give 32 + 32 = 64 characters, which decode back to 32 bytes
            // for SM2.
            String sm4Key = cek + cak;
            // SM2 公钥
            SM2 sm2 = SM2.newInstance(Hex.decode(publicKey), null);
            // 使用公钥加密
            String encryptSm4KeyHex = Hex.encode(sm2.encrypt(Hex.decode(sm4Key)));

            // The caller's map is written to, so it must be mutable. The same map can then be
            // given to decryptHex.
            map.put("cek", cek);
            map.put("cak", cak);

            // The separator is the ASCII group-separator control character, which never appears in
            // hex, so fields split cleanly.
            return encryptSm4KeyHex + SPLIT_CHAR + macEncode + SPLIT_CHAR + cipherTextEncode;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解密数据
     *
     * @param data 待解密数据
     * @param map  值为 map{"cek" : , "cak" : }
     * @return 明文
     */
    public static String decryptHex(String data, Map<String, String> map) {
        String cek = map.get("cek");
        String cak = map.get("cak");
        // The first field is read as the MAC and the second as the ciphertext. Fewer than two
        // fields throws ArrayIndexOutOfBoundsException.
        String[] array = data.split(SPLIT_CHAR);
        String hmac = array[0]; // hmac
        String encdata = array[1]; // EncData
        byte[] plaintext = SMAEADService.decryptECBWithMtE(Hex.decode(cek), Hex.decode(cak), Hex.decode(encdata), Hex.decode(hmac), Padding.PKCS7Padding);
        String text = new String(plaintext, Charset.forName("UTF-8"));
        return text;
    }


    /**
     * sm4 加密
     *
     * @param publicKey
     * @param data
     * @return
     */
    public static String encryptSymmetric(String publicKey, String data) {
        // The first 32 hex characters decode to 16 bytes, used directly as the SM4 key. A shorter
        // string throws StringIndexOutOfBoundsException.
        return GMSM4CryptoUtils.encryptBase64(Base64.encode(Hex.decode(publicKey.substring(0, 32))), data);
    }

    /**
     * sm4 解密
     *
     * @param publicKey
     * @param data
     * @return
     */
    public static String decryptSymmetric(String publicKey, String data) {
        return GMSM4CryptoUtils.decryptStr(Base64.encode(Hex.decode(publicKey.substring(0, 32))), data);
    }


}
