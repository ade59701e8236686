/*
 * Produces and checks detached PKCS#7 signatures with SM3-with-SM2 through the crypto library's
 * session API. Signing reads both the signer certificate and the password-protected private key
 * from one key file path, and returns the signed structure as a string. Verifying takes that
 * string, the original content and an expected certificate. Each call initializes the device and
 * opens a fresh session first, so neither method needs earlier setup.
 */
package cn.com.talrovan.utils.sign;

import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.util.CertUtil;
import cfca.sadk.util.KeyUtil;
import cfca.sadk.util.Signature;
import cfca.sadk.x509.certificate.X509Cert;

import cn.com.talrovan.exception.SignException;

import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Date;

/**
 * 基于CFCA SADK的SM2 P7分离式签名与验签
 */

public class SM2P7SignDetachUtil {

	/**
	 * 签名数据
	 * 
	 * @param privateKeyPath private key路径
	 * @param privateKeyPwd  证书密码
	 * @param content       待签名的内容
	 * @return
	 * @throws SignException
	 */
	public static String signString(String privateKeyPath, String privateKeyPwd, String content)
			throws SignException {

		try {
			String deviceName = "JSOFT_LIB";
			JCrypto.getInstance().initialize(deviceName, null);
			Session session = JCrypto.getInstance().openSession(deviceName);
			X509Cert signCert = CertUtil.getCertFromSM2(privateKeyPath);
			PrivateKey privateKey = KeyUtil.getPrivateKeyFromSM2(privateKeyPath, privateKeyPwd);
			Signature signKit = new Signature();
			byte[] sourceData = content.getBytes("UTF8");
			String signAlg = "sm3WithSM2Encryption";

			byte[] signedData = signKit.p7SignMessageDetach(signAlg, sourceData, privateKey, signCert, session);

			// The bytes become text with the platform default charset, and validate reads them
			// back with getBytes() the same way, so both ends need matching defaults.
			return new String(signedData);
		} catch (Exception e) {
			throw new SignException("签名异常[" + e.getMessage() + "]");
		}
	}

	/**
	 * 验签
	 *
	 * @param gatewayPublicKey   公钥数据用户的证书中获取
	 * @param signData   加签数据
	 * @param content 原文数据
	 * @return true验签通过；false：验签
	 * @throws SignException
	 */
	public static boolean validate(String gatewayPublicKey, String signData, String content) throws SignException {

		try {
			String deviceName = "JSOFT_LIB";
			JCrypto.getInstance().initialize(deviceName, null);
			Session session = JCrypto.getInstance().openSession(deviceName);
			byte[] base64P7SignedData = signData.getBytes();
			Signature signKit = new Signature();
			byte[] sourceData = content.getBytes("UTF8");

			// In detached mode the content is not inside the signature, so the original UTF-8
			// bytes must be supplied here.
			boolean result = signKit.p7VerifyMessageDetach(sourceData, base64P7SignedData, session);
			// This throw is caught below and rewrapped, so the method only returns true or throws;
			// callers never receive false.
			if(!result){
				throw new SignException("p7 sign verify not pass");
			}
			X509Cert x509Cert =new X509Cert (gatewayPublicKey);
			String  gatewayDN =x509Cert.getSubject();
			// Besides a valid signature, the signer's subject DN and public key must equal the
			// expected certificate's.
			if(!signKit.getSignerCert().getSubject().equals(gatewayDN)
					|| !Arrays.equals(signKit.getSignerCert().getPublicKey().getEncoded(), x509Cert.getPublicKey().getEncoded())){
				throw new SignException("p7 sign verify DN not equals");
			}
			Date certEndDate = signKit.getSignerCert().getNotAfter();
			Date currentDate = new Date();
			if(certEndDate.before(currentDate)){
				// SecurityException is unchecked, but the catch below still turns it into a
				// SignException.
				throw new SecurityException("the gateway cert is expire");
			}
			return result;
		} catch (Exception e) {
			// Every failure becomes a SignException whose message nests the inner one, e.g.
			// 签名异常[p7 sign verify not pass].
			throw new SignException("签名异常[" + e.getMessage() + "]");
		}

	}



}
