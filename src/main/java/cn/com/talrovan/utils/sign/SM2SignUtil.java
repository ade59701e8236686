/*
 * Signs and verifies data with SM3-with-SM2 through the BouncyCastle provider, and builds SM2 keys
 * on the sm2p256v1 curve. String entry points decode a Base64 PKCS#8 private key or a Base64 X.509
 * public key, encode the text with the given charset (UTF-8 by default), and delegate to the
 * PrivateKey or PublicKey overloads. Signatures go out and come in as Base64. Key pairs from
 * generateSm2KeyPairVO use those same encodings, so they feed straight back into signString and
 * validate. Further helpers rebuild keys from a scalar d or from point coordinates x and y.
 */
package cn.com.talrovan.utils.sign;

import cn.com.talrovan.exception.SignException;
import cn.hutool.core.codec.Base64;
import cn.hutool.json.JSONUtil;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SM2SignUtil extends BaseSignUtil {

	private static Logger logger = LoggerFactory.getLogger(SM2SignUtil.class);
	// 根据SM2算法获取ObjectIdentifier
	public static final String SM3_WITH_SM2 = GMObjectIdentifiers.sm2sign_with_sm3.toString();

	// sm2p256v1曲线参数
	private static X9ECParameters x9ECParameters = GMNamedCurves.getByName("sm2p256v1");
	/**
	 * Curve, base point G and order N, built once at class load and reused by getPrivatekeyFromD
	 * and getPublickeyFromXY.
	 */
	private static ECParameterSpec ecParameterSpec = new ECParameterSpec(x9ECParameters.getCurve(),
			x9ECParameters.getG(), x9ECParameters.getN());

	/**
	 * Passing the provider object lets those getInstance calls work without registration.
	 * generateSm2KeyPair and getPublicKey instead ask for "BC" by name and rely on BaseSignUtil
	 * having registered it.
	 */
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	/**
	 * 签名数据
	 * 
	 * @param privateKeyStr private key
	 * @param content       待签名的内容
	 * @return
	 * @throws SignException
	 */
	public static String signString(String privateKeyStr, String content) throws SignException {
		return signString(privateKeyStr, content, DEFAULT_CHARSET);
	}

	/**
	 * 生成签名数据
	 * 
	 * @param privateKeyStr private key
	 * @param content       待签名的内容
	 * @param charset       字符集
	 * @return
	 * @throws SignException
	 */
	public static String signString(String privateKeyStr, String content, String charset) throws SignException {
		try {
			// 获取秘钥对象
			KeyFactory keyFact = KeyFactory.getInstance("EC", BC);
			// Expects Base64 of a PKCS#8 encoding, the form generateSm2KeyPairVO produces; a bad
			// key throws and is rewrapped below.
			PrivateKey privateKey = keyFact.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKeyStr)));

			// 签名
			byte[] binaryData = sign(privateKey, content, charset);
			return Base64.encode(binaryData);
		} catch (Exception e) {
			logger.error("签名异常：", e);
			// A SignException from sign is caught here too, so its message ends up nested inside a
			// second 签名异常[...] wrapper.
			throw new SignException("签名异常[" + e.getMessage() + "]");
		}
	}

	public static byte[] sign(PrivateKey privateKey, String content, String charset) throws SignException {

		try {
			Signature signature = Signature.getInstance(SM3_WITH_SM2, BC);
			// An unknown charset name throws here, before the key is used, and ends as a
			// SignException.
			byte[] data = content.getBytes(charset);

			signature.initSign(privateKey);

			signature.update(data);

			return signature.sign();
		} catch (Exception e) {
			logger.error("签名异常：", e);
			throw new SignException("签名异常[" + e.getMessage() + "]");
		}

	}


    /**
     * Same steps as the String overload, but takes bytes that are already encoded and skips the
     * charset step.
     */
    public static byte[] sign(PrivateKey privateKey, byte[] data) throws SignException {

        try {
            Signature signature = Signature.getInstance(SM3_WITH_SM2, BC);
            signature.initSign(privateKey);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            logger.error("签名异常：", e);
            throw new SignException("签名异常[" + e.getMessage() + "]");
        }

    }


    public static KeyPair generateSm2KeyPair() {
		try {
			ECGenParameterSpec sm2Spec = new ECGenParameterSpec("sm2p256v1");
			// 获取一个椭圆曲线类型的密钥对生成器
			final KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "BC");
			// 使用SM2参数初始化生成器
			kpg.initialize(sm2Spec);
            // This second initialize replaces the first with the same curve plus an explicit
            // SecureRandom; the generator uses the last call.
            kpg.initialize(sm2Spec, new SecureRandom());
			// 获取密钥对
			KeyPair keyPair = kpg.generateKeyPair();
			return keyPair;
		} catch (Exception e) {
			logger.error("生成密钥对异常：", e);
			// Any failure, such as the curve or the named provider being unavailable, is logged
			// and reported as null instead of thrown.
			return null;
		}

	}

	/**
	 * 生成SM2密钥对，公私钥为Base64编码字符串，失败时返回null
	 *
	 * @return
	 */
	public static KeyPairVO generateSm2KeyPairVO() {
		try {
			// If generation returned null, getPublic throws, and the catch turns that into a null
			// result as well.
			KeyPair keyPair = generateSm2KeyPair();
			PublicKey publicKey = keyPair.getPublic();
			PrivateKey privateKey = keyPair.getPrivate();
			String publicKeyString = Base64.encode(publicKey.getEncoded());
			String privateKeyString = Base64.encode(privateKey.getEncoded());
			// getEncoded yields the X.509 public and PKCS#8 private encodings that validate and
			// signString decode.
			KeyPairVO vo = new KeyPairVO(privateKeyString, publicKeyString);
			return vo;
		} catch (Exception e) {
			logger.error("生成密钥对异常：", e);
			return null;
		}
	}

	/**
	 * 生成SM2密钥对的JSON字符串，失败时返回null
	 *
	 * @return
	 */
	public static String generateSm2KeyPairString() {
		try {
			KeyPairVO vo = generateSm2KeyPairVO();
			return JSONUtil.toJsonPrettyStr(vo);
		} catch (Exception e) {
			logger.error("生成密钥对异常：", e);
			return null;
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
		return validate(publicKeyStr, signStr, srcData, DEFAULT_CHARSET);
	}

	/**
	 * 验签
	 * 
	 * @param publicKeyStr 公钥base64字符串
	 * @param signStr   加签数据
	 * @param srcData 原文数据
	 * @param charset    字符集
	 * @return true验签通过；false：验签
	 * @throws SignException
	 */
	public static boolean validate(String publicKeyStr, String signStr, String srcData, String charset)
			throws SignException {
		try {
			byte[] keyBytes = Base64.decode(publicKeyStr);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
			KeyFactory fact = KeyFactory.getInstance("EC", BC);
			PublicKey publicKey = fact.generatePublic(keySpec);
			byte[] signData = Base64.decode(signStr);
			byte[] data = srcData.getBytes(charset);
			// A false result is passed back unchanged; only exceptions are wrapped, and they again
			// nest the inner message.
			return validate(publicKey, signData, data);
		} catch (Exception e) {
			logger.error("验签异常：", e);
			throw new SignException("验签异常[" + e.getMessage() + "]");
		}

	}

	/**
	 * @param publicKey 公钥
	 * @param signData    签名数据
	 * @param srcData   原始数据
	 * @return
	 * @throws SignException
	 */

	public static boolean validate(PublicKey publicKey, byte[] signData, byte[] srcData) throws SignException {

		try {
			Signature signature = Signature.getInstance(SM3_WITH_SM2, BC);
			signature.initVerify(publicKey);
			signature.update(srcData);

			// A non-matching signature returns false, while provider errors such as an unusable
			// key become SignException.
			return signature.verify(signData);
		} catch (Exception e) {
			logger.error("验签异常：", e);
			throw new SignException("验签异常[" + e.getMessage() + "]");
		}
	}

	public static BCECPrivateKey getPrivatekeyFromD(BigInteger d) {
		ECPrivateKeySpec ecPrivateKeySpec = new ECPrivateKeySpec(d, ecParameterSpec);
		// Builds the key directly from d and the cached curve parameters, without going through a
		// KeyFactory.
		return new BCECPrivateKey("EC", ecPrivateKeySpec, BouncyCastleProvider.CONFIGURATION);
	}

	public static BCECPublicKey getPublickeyFromXY(BigInteger x, BigInteger y) {
		// createPoint places the affine coordinates x and y on the cached curve to form the public
		// point.
		ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(x9ECParameters.getCurve().createPoint(x, y),
				ecParameterSpec);
		BCECPublicKey pk = new BCECPublicKey("EC", ecPublicKeySpec, BouncyCastleProvider.CONFIGURATION);
		return pk;
	}

	/**
	 * 根据sm2p256v1曲线上的坐标x、y构造公钥
	 */
    public static PublicKey getPublicKey(BigInteger x, BigInteger y) throws Exception {
        // Gives the same kind of key as getPublickeyFromXY, but looks the curve up by name on
        // every call and goes through a "BC" KeyFactory.
        ECNamedCurveParameterSpec spec =
                ECNamedCurveTable.getParameterSpec("sm2p256v1");
        ECDomainParameters ecDomainParameters = new ECDomainParameters(
                spec.getCurve(), spec.getG(), spec.getN());
        KeyFactory keyFactory = KeyFactory.getInstance("EC", "BC");
        ECCurve ecurve = ecDomainParameters.getCurve();
        ECPoint q = ecurve.createPoint(x,y);
        ECParameterSpec ecps = new ECParameterSpec(ecurve, ecDomainParameters.getG(),
                ecDomainParameters.getN());
        ECPublicKeySpec keySpec = new ECPublicKeySpec(q, ecps);
        return keyFactory.generatePublic(keySpec);
    }
}
