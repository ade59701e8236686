/*
 * Builds a Hutool Digester from an algorithm given as a DigestAlgorithm constant name such as
 * "MD5". Any other name makes valueOf throw IllegalArgumentException.
 */
package cn.com.talrovan.crypto;

import cn.hutool.crypto.digest.DigestAlgorithm;
import cn.hutool.crypto.digest.Digester;

class BaseDigester {

	public static Digester getDigester(String digestAlgorithm) {
		return getDigester(DigestAlgorithm.valueOf(digestAlgorithm));
	}

	private static Digester getDigester(DigestAlgorithm digestAlgorithm) {
		return new Digester(digestAlgorithm);
	}
}
