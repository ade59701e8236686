/*
 * Signs and verifies strings with the SM2 class from an external algorithm library. Keys are hex
 * strings here, not the Base64 encodings the other signing utilities use, and signatures are
 * Base64. Text is always encoded as UTF-8 before signing or verifying, so both sides must use that
 * encoding. sm2Create makes a hex key pair, and valideKey checks that a private and a public key
 * belong together by signing and then verifying a fixed sample.
 */
package cn.com.talrovan.utils.sign;

import cn.com.talrovan.exception.SignException;
import cn.hutool.core.codec.Base64;
import cn.lanriza.api.utils.Hex;

import io.soft.algorithm.api.SM2;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GMSM2SignUtil extends BaseSignUtil {

	private static Logger logger = LoggerFactory.getLogger(GMSM2SignUtil.class);


	/**
	 * 签名数据
	 * 
	 * @param privateKeyStr private key
	 * @param content       待签名的内容
	 * @return
	 * @throws SignException
	 */
	public static String signString(String privateKeyStr, String content) throws SignException {
	    SM2 sm2 = SM2.newInstance(null, Hex.decode(privateKeyStr));
        try {
            // Only the charset failure is caught and rewrapped as SignException; unchecked errors
            // from the hex or SM2 calls pass through unchanged.
            byte[] signValue = sm2.sign(content.getBytes("UTF-8"));
            return Base64.encode(signValue);
        } catch (UnsupportedEncodingException e) {
            logger.error("签名异常：", e);
            throw new SignException("签名异常[" + e.getMessage() + "]");
        }


	}

	/**
	 * 验签
	 *
	 * @param publicKeyStr    公钥数据用户的证书中获取
	 * @param signStr   加签数据
	 * @param srcData 原文数据
	 * @return true验签通过；false：验签
	 * @throws SignException
	 */
	public static boolean validate(String publicKeyStr, String signStr, String srcData)
			throws SignException {
		SM2 sm2 = SM2.newInstance(Hex.decode(publicKeyStr),null);
        try {
            return sm2.verify(Base64.decode(signStr), srcData.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            logger.error("签名异常：", e);
            throw new SignException("签名异常[" + e.getMessage() + "]");
        }

	}



    /**
     * 生成SM2密钥对，公私钥均为十六进制字符串
     */
    public static KeyPairVO sm2Create() {
        SM2 sm2 = SM2.newInstance();
        // The constructor takes the private key first and the public key second.
        KeyPairVO vo = new KeyPairVO(Hex.encode(sm2.getPrivateKey()),Hex.encode(sm2.getPublicKey()));
        return vo;
    }

    /**
     * 用固定数据签名再验签，检查公私钥是否匹配
     */
    public static boolean valideKey(String privateKey,String publicKey) {
        // Any fixed text works because the same value is signed and then verified; a SignException
        // from either step also yields false.
        String data = "abc";
        boolean flag = false;
	    try {
	        String signVal = signString(privateKey,data);
            flag = validate(publicKey,signVal,data);
        }catch (SignException e) {
	        flag = false;
        }
        return flag;
    }
}
