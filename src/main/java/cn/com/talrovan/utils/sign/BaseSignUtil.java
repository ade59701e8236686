/*
 * Shared base for the signing utilities. Loading it registers the BouncyCastle security provider,
 * and it supplies the algorithm names, charset names and RSA key lengths that subclasses pass to
 * the JCA. A subclass's initialization first initializes this class, so any static call on a
 * subclass installs the provider before it runs.
 */
package cn.com.talrovan.utils.sign;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 所有签名实现必须继承的基类,这里已经加入Security.addProvider(new BouncyCastleProvider());
 */

public class BaseSignUtil {

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * SHA256WithRSA加签方式
	 */
	public final static String SHA256_WITH_RSA = "SHA256withRSA";
	/**
	 * SHA1WithRSA加签方式
	 */
	public final static String SHA1_WITH_RSA = "SHA1withRSA";

	/**
	 * 默认加签方式SHA256WithRSA
	 */
	public final static String DEFAULT_RSA_ALGORITHM = SHA256_WITH_RSA;

	/**
	 * UTF-8字符集
	 */
	public final static String UTF_8 = "UTF-8";

    /**
     * GBK字符集
     */
	public final static String GBK = "GBK";


	/**
	 * 默认字符集UTF-8
	 */
	public final static String DEFAULT_CHARSET = UTF_8;

	/**
	 * RSA字符
	 */
	public final static String RSA_ALGORITHM = "RSA";

	/**
	 * RSA_1024字符
	 */
	public final static int RSA_LENGTH_1024 = 1024;

	/**
	 * RSA_2048字符
	 */
	public final static int RSA_LENGTH_2048 = 2048;

}
