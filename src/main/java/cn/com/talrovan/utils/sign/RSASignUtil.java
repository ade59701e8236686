package cn.com.talrovan.utils.sign;

import cn.com.talrovan.exception.SignException;
import cn.hutool.core.codec.Base64;
import cn.hutool.json.JSONUtil;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RSA signing helpers. Overloads without signType use SHA256withRSA, and those without a charset
 * use UTF-8.
 */
public class RSASignUtil extends BaseSignUtil {

	private static Logger logger = LoggerFactory.getLogger(RSASignUtil.class);


	/**
	 * 默认SHA256withRSA 签名数据
	 * 
	 * @param privateKeyStr private key
	 * @param content       待签名的内容
	 * @return
	 * @throws SignException
	 */
	public static String signString(String privateKeyStr, String content) throws SignException {
		return signString(SHA256_WITH_RSA, privateKeyStr, content, DEFAULT_CHARSET);
	}
	/**
	 * 默认SHA256withRSA 签名数据
	 *
	 * @param privateKeyStr private key
	 * @param data       待签名的内容
	 * @return
	 * @throws SignException
	 */
	public static byte[] sign(String privateKeyStr, String data) throws SignException {
		return sign(SHA256_WITH_RSA, privateKeyStr, data);
	}

	/**
	 * 生成签名数据
	 * 
	 * @param signType      加签算法
	 * @param privateKeyStr private key
	 * @param content       待签名的内容
	 * @return
	 * @throws SignException
	 */
	public static String signString(String signType, String privateKeyStr, String content)
			throws SignException {
		return signString(signType, privateKeyStr, content, DEFAULT_CHARSET);
	}

	/**
	 * 生成签名数据
	 * 
	 * @param signType      加签算法
	 * @param privateKeyStr private key
	 * @param content       待签名的内容
	 * @param charset       字符集
	 * @return
	 * @throws SignException
	 */
	public static String signString(String signType, String privateKeyStr, String content,
			String charset) throws SignException {
		byte[] binaryData = sign(signType, privateKeyStr, content, charset);
		return Base64.encode(binaryData);
	}

	/**
	 * 生成签名数据
	 * 
	 * @param signType      加签算法
	 * @param privateKeyStr private key
	 * @param content       待签名字符串
	 * @return
	 * @throws SignException
	 */
	public static byte[] sign(String signType, String privateKeyStr, String content) throws SignException {
		return sign(signType, privateKeyStr, content, DEFAULT_CHARSET);
	}

	/**
	 * 生成签名数据
	 * 
	 * @param signType      加签算法
	 * @param privateKeyStr private key
	 * @param content       待签名字符串
	 * @param charset       字符集
	 * @return
	 * @throws SignException
	 */
	public static byte[] sign(String signType, String privateKeyStr, String content, String charset)
			throws SignException {
		try {
			// The charset must match the one the verifier uses, or the bytes and the signature
			// will differ.
			byte[] data = content.getBytes(charset);
			return sign(signType, privateKeyStr, data);
		} catch (UnsupportedEncodingException e) {
			logger.error("签名异常：", e);
			throw new SignException("签名异常[" + e.getMessage() + "]");
		}
	}

	/**
	 * 根据字节数组，生成签名
	 * 
	 * @param privateKey 私钥对象
	 * @param data       加签数据
	 * @return
	 * @throws SignException
	 */
	public static byte[] sign(PrivateKey privateKey, byte[] data) throws SignException {
		return sign(SHA256_WITH_RSA, privateKey, data);
	}

	/**
	 * 根据字节数组，生成签名
	 * 
	 * @param privateKeyStr 私钥对象
	 * @param data          加签数据
	 * @return
	 * @throws SignException
	 */
	public static byte[] sign(String privateKeyStr, byte[] data) throws SignException {
		return sign(SHA256_WITH_RSA, privateKeyStr, data);
	}

	/**
	 * 根据字节数组，生成签名
	 * 
	 * @param signType   加签算法
	 * @param privateKey 私钥对象
	 * @param data       加签数据
	 * @return
	 * @throws SignException
	 */
	public static byte[] sign(String signType, PrivateKey privateKey, byte[] data) throws SignException {
		try {
			// signType is a JCA name such as SHA256withRSA or SHA1withRSA. An unknown name or a
			// non-RSA key ends up as a SignException.
			Signature signature = Signature.getInstance(signType);
			signature.initSign(privateKey);
			signature.update(data);
			return signature.sign();
		} catch (Exception e) {
			logger.error("签名异常：", e);
			throw new SignException("签名异常[" + e.getMessage() + "]");
		}

	}

	/**
	 * 根据字节数组，生成签名
	 * 
	 * @param signType   加签算法
	 * @param privateKeyStr 私钥base64字符串
	 * @param data       加签数据
	 * @return
	 * @throws SignException
	 */
	public static byte[] sign(String signType, String privateKeyStr, byte[] data) throws SignException {
		try {
			// Expects Base64 PKCS#8 DER bytes. Any other form makes generatePrivate fail, which is
			// reported as a SignException.
			byte[] keyBytes = Base64.decode(privateKeyStr);
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
			RSAPrivateKey privateKey = (RSAPrivateKey) KeyFactory.getInstance(RSA_ALGORITHM)
					.generatePrivate(keySpec);

			// Wipes the decoded key bytes once the key object exists. This happens only on
			// success; if parsing throws, the bytes are not cleared.
			Arrays.fill(keyBytes, (byte) 0);

			return sign(signType, privateKey, data);
		} catch (Exception e) {
			logger.error("签名异常：", e);
			throw new SignException("签名异常[" + e.getMessage() + "]");
		}
	}

	/**
	 * 默认验签，公钥字符串
	 *
	 * @param publicKeyStr 公钥数据
     * @param signData   签名数据
	 * @param srcData 原文数据
	 * @return true验签通过；false：验签
	 * @throws SignException
	 */
	public static boolean validate( String publicKeyStr,byte[] signData,byte[] srcData)
			throws SignException {
		return validate(SHA256_WITH_RSA, publicKeyStr, signData, srcData);
	}
    /**
     * 默认验签,公钥对象
     *
     *
     * @param publicKey publicKey数据
     * @param signData   签名数据
     * @param srcData 原文数据
     * @return true验签通过；false：验签
     * @throws SignException
     */
    public static boolean validate(PublicKey publicKey , byte[] signData,byte[] srcData) throws SignException {
        return validate(SHA256_WITH_RSA, publicKey, signData, srcData);
    }
	/**
	 * 默认验签
	 * 
	 * @param publicKeyStr 公钥数据用户的证书中获取
	 * @param signStr   加签数据
	 * @param srcData 原文数据
	 * @return true验签通过；false：验签
	 * @throws SignException
	 */
	public static boolean validate(String publicKeyStr, String signStr, String srcData)
			throws SignException {
		return validate(SHA256_WITH_RSA, publicKeyStr, signStr, srcData, DEFAULT_CHARSET);
	}

	/**
	 * 验证签名数据
	 * 
	 * @param signType   验签方式
	 * @param publicKeyStr 公钥数据用户的证书中获取
	 * @param signStr   加签数据
	 * @param srcData 原文数据
	 * @return true验签通过；false：验签
	 * @throws SignException
	 */
	public static boolean validate(String signType, String publicKeyStr, String signStr, String srcData)
			throws SignException {
		return validate(signType, publicKeyStr, signStr, srcData, DEFAULT_CHARSET);
	}

	/**
	 * 验证签名数据
	 * 
	 * @param signType   验签方式
	 * @param publicKeyStr 公钥数据用户的证书中获取
	 * @param signStr   加签数据
	 * @param srcData 原文数据
	 * @param charset    字符集
	 * @return true验签通过；false：验签
	 * @throws SignException
	 */
	public static boolean validate(String signType, String publicKeyStr, String  signStr, String srcData,
			String charset) throws SignException {
		try {
			// Expects Base64 X.509 SubjectPublicKeyInfo bytes, for example as taken from a
			// certificate.
			byte[] keyBytes = Base64.decode(publicKeyStr);;
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
			KeyFactory fact = KeyFactory.getInstance(RSA_ALGORITHM);

			// A signature that is not valid Base64 or a bad key raises SignException. Only a
			// signature that is well formed but wrong returns false.
			byte[] signData = Base64.decode(signStr);
			byte[] srcDataBytes = srcData.getBytes(charset);

			PublicKey  publicKey = fact.generatePublic(keySpec);

			return validate(signType, publicKey, signData, srcDataBytes);
		} catch (Exception e) {
			logger.error("验签异常：", e);
			throw new SignException("验签异常[" + e.getMessage() + "]");
		}

	}

	/**
	 * 验证签名数据
	 * 
	 * @param signType   验签方式
	 * @param publicKeyStr 公钥数据用户的证书中获取
	 * @param signData  签名数据
	 * @param srcData 原文数据
	 * @return true验签通过；false：验签
	 * @throws SignException
	 */
	public static boolean validate(String signType, String publicKeyStr, byte[] signData, byte[] srcData)
			throws SignException {
		try {
			byte[] keyBytes = Base64.decode(publicKeyStr);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
			KeyFactory fact = KeyFactory.getInstance(RSA_ALGORITHM);

            PublicKey  publicKey = fact.generatePublic(keySpec);
			return validate(signType, publicKey, signData, srcData);
		} catch (Exception e) {
			logger.error("验签异常：", e);
			throw new SignException("验签异常[" + e.getMessage() + "]");
		}

	}

	/**
	 *
	 * @param signType  验签方式
	 * @param publicKey 证书对象
	 * @param signData    签名数据
	 * @param srcData   原始数据
	 * @return
	 * @throws SignException
	 */
	public static boolean validate(String signType, PublicKey publicKey, byte[] signData, byte[] srcData)
			throws SignException {

		try {
			Signature signature = Signature.getInstance(signType);
			signature.initVerify(publicKey);
			signature.update(srcData);

			// Returns false on a mismatch. A malformed signature may instead throw, and that
			// surfaces as a SignException.
			return signature.verify(signData);
		} catch (Exception e) {
			logger.error("验签异常：", e);
			throw new SignException("验签异常[" + e.getMessage() + "]");
		}
	}

	/**
	 * 生成指定长度的RSA密钥对，不支持RSA算法时返回null
	 *
	 * @return
	 */
	public static KeyPair generateRsaKeyPair(int length) {
	    // Only a missing RSA algorithm returns null. An invalid length throws an unchecked
	    // exception from initialize.
	    KeyPairGenerator keyPairGenerator;
		try {
			keyPairGenerator = KeyPairGenerator.getInstance(RSA_ALGORITHM);
		} catch(NoSuchAlgorithmException e) {
            logger.warn("不支持的算法类型" + e.getMessage());
			return null;
		}
		SecureRandom secureRandom = new SecureRandom();
		// length is the modulus size in bits, for example RSA_LENGTH_2048 gives 2048.
		keyPairGenerator.initialize(length, secureRandom);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		return keyPair;

	}
	/**
	 * 生成RSA密钥对，公私钥为Base64编码字符串，失败时返回null
	 *
	 * @return
	 */
	public static KeyPairVO generateRsaKeyPairVO(int length) {
	    try {
            // A null key pair makes getPublic throw; the catch below turns that into a null
            // return.
            KeyPair keyPair = generateRsaKeyPair(length);
            PublicKey publicKey=keyPair.getPublic();
            PrivateKey privateKey=keyPair.getPrivate();
            // Public key is Base64 X.509 and private key is Base64 PKCS#8, the forms that sign and
            // validate parse.
            String publicKeyString = Base64.encode(publicKey.getEncoded());
            String privateKeyString =  Base64.encode(privateKey.getEncoded());
            KeyPairVO vo = new KeyPairVO(privateKeyString,publicKeyString);
            return vo;
        }catch (Exception e) {
	        logger.error("生成密钥对异常：",e);
	        return null;
        }


	}
	/**
	 * 生成RSA密钥对的JSON字符串，失败时返回null
	 *
	 * @return
	 */
	public static String generateRsaKeyPairString(int length) {
	    try {
            KeyPairVO vo = generateRsaKeyPairVO(length);
            // The result is pretty-printed JSON of the KeyPairVO. If generation failed, vo is null
            // and the output is whatever JSONUtil produces for null.
            return JSONUtil.toJsonPrettyStr(vo);
        }catch (Exception e) {
	        logger.error("生成密钥对异常：",e);
	        return null;
        }

	}
}
