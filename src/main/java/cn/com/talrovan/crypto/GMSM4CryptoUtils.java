/*
 * Encrypts and decrypts UTF-8 text with SM4 in ECB mode with PKCS7 padding, taking a Base64 key
 * and producing or accepting Base64 ciphertext.
 */
package cn.com.talrovan.crypto;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.CharsetUtil;

import io.soft.algorithm.api.Padding;
import io.soft.algorithm.api.SymmetricAlg;
import io.soft.algorithm.api.SymmetricKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GMSM4CryptoUtils {

  private static final Logger logger = LoggerFactory.getLogger(GMSM4CryptoUtils.class);


  /**
   * sm4 加密
   * @param key
   * @param data
   * @return
   */
  public static String encryptBase64(String key, String data) {
    // The Base64 key must decode to the 16 bytes that SM4 uses. ECB takes no IV, so equal
    // plaintext blocks under one key give equal ciphertext blocks.
    SymmetricKey sm4Key = SymmetricKey.newInstance(SymmetricAlg.SM4, Base64.decode(key));
    byte[] encrypted = sm4Key.encryptECB(data.getBytes(CharsetUtil.CHARSET_UTF_8),
        Padding.PKCS7Padding);
    return Base64.encode(encrypted);
  }

  /**
   * sm4 解密
   * @param key
   * @param data
   * @return
   */
  public static String decryptStr(String key, String data) {
    SymmetricKey sm4Key = SymmetricKey.newInstance(SymmetricAlg.SM4, Base64.decode(key));
    // Only Base64 ciphertext made with the same key decrypts here, and the result is read back as
    // UTF-8.
    String decryptValue = new String(sm4Key.decryptECB(Base64.decode(data)
        , Padding.PKCS7Padding), CharsetUtil.CHARSET_UTF_8);
    return decryptValue;
  }

}
