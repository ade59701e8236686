/*
 * Adds SM3 hashing and keyed HMAC helpers on top of Hutool's DigestUtil, whose inherited static
 * methods stay reachable through this class. Each call creates a fresh Digester or HMac, so
 * nothing is shared between calls. HMAC keys are the UTF-8 bytes of the given string and are not
 * decoded from hex or Base64. String data is digested as UTF-8.
 */
package cn.com.talrovan.crypto;

import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.crypto.digest.Digester;
import cn.hutool.crypto.digest.HMac;
import cn.hutool.crypto.digest.HmacAlgorithm;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class DigestUtils extends DigestUtil {
	
	public static byte[] sm3(byte[] data) {
		return sm3Digester().digest(data);
	}

	public static byte[] sm3(String data) {
		return sm3Digester().digest(data);
	}

	/**
	 * The hex output is lowercase with two characters per byte, so the 32-byte SM3 result becomes
	 * 64 characters.
	 */
	public static String sm3Hex(byte[] data) {
		return sm3Digester().digestHex(data);
	}

	public static String sm3Hex(String data) {
		return sm3Digester().digestHex(data);
	}

	public static String sm3Hex(String data, String charset) {
		return sm3Digester().digestHex(data, charset);
	}

	/**
	 * Reads the file's full content and hashes it.
	 */
	public static String sm3Hex(File file) {
		return sm3Digester().digestHex(file);
	}

	public static String sm3Hex(InputStream data) {
		return sm3Digester().digestHex(data);
	}
	
	/**
	 * hmac 消息摘要
	 * @param key
	 * @param data
	 * @return
	 */
	public static byte[] hmacMD5(String key,String data) {
		// The key string's own characters are the key, so "abc" gives the three key bytes 0x61
		// 0x62 0x63. A key held as hex or Base64 has to be decoded by the caller and passed to the
		// public getHMac instead.
		byte[] keyBytes = getKeyBytes(key);
		HMac hMac= getHMac(HmacAlgorithm.HmacMD5, keyBytes);
		return hMac.digest(data);
	}
	/**
	 * hmac 消息摘要  hex
	 * @param key
	 * @param data
	 * @return
	 */
	public static String hmacMD5Hex(String key,String data) {
		byte[] keyBytes = getKeyBytes(key);
		HMac hMac= getHMac(HmacAlgorithm.HmacMD5, keyBytes);
		// HmacMD5 yields 16 bytes, which are returned as 32 lowercase hex characters.
		return hMac.digestHex(data);
	}
	/**
	 * hmac 消息摘要
	 * @param key
	 * @param data
	 * @return
	 */
	public static byte[] hmacSHA1(String key,String data) {
		byte[] keyBytes = getKeyBytes(key);
		HMac hMac= getHMac(HmacAlgorithm.HmacSHA1, keyBytes);
		return hMac.digest(data);
	}
	/**
	 * hmac 消息摘要  hex
	 * @param key
	 * @param data
	 * @return
	 */
	public static String hmacSHA1Hex(String key,String data) {
		byte[] keyBytes = getKeyBytes(key);
		HMac hMac= getHMac(HmacAlgorithm.HmacSHA1, keyBytes);
		return hMac.digestHex(data);
	}
	/**
	 * hmac 消息摘要
	 * @param key
	 * @param data
	 * @return
	 */
	public static byte[] hmacSHA256(String key,String data) {
		byte[] keyBytes = getKeyBytes(key);
		HMac hMac= getHMac(HmacAlgorithm.HmacSHA256, keyBytes);
		return hMac.digest(data);
	}
	/**
	 * hmac 消息摘要  hex
	 * @param key
	 * @param data
	 * @return
	 */
	public static String hmacSHA256Hex(String key,String data) {
		byte[] keyBytes = getKeyBytes(key);
		HMac hMac= getHMac(HmacAlgorithm.HmacSHA256, keyBytes);
		// HmacSHA256 yields 32 bytes, which are printed as 64 hex characters.
		return hMac.digestHex(data);
	}
	/**
	 * hmac 消息摘要
	 * @param key
	 * @param data
	 * @return
	 */
	public static byte[] hmacSM3(String key,String data) {
		byte[] keyBytes = getKeyBytes(key);
		HMac hMac= getHMac(HmacAlgorithm.HmacSM3, keyBytes);
		return hMac.digest(data);
	}
	/**
	 * hmac 消息摘要  hex
	 * @param key
	 * @param data
	 * @return
	 */
	public static String hmacSM3Hex(String key,String data) {
		byte[] keyBytes = getKeyBytes(key);
		HMac hMac= getHMac(HmacAlgorithm.HmacSM3, keyBytes);
		// SM3 is a 256-bit hash, so this returns 64 hex characters.
		return hMac.digestHex(data);
	}

	/**
	 * Every Java platform must support UTF-8, so in practice the catch branch is not reached and
	 * null is not returned.
	 */
	private static byte[] getKeyBytes(String key) {
		try {
			return key.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}
	
	private static HMac getHMac(HmacAlgorithm algorithm, byte[] key) {
		return new HMac(algorithm, key);
	}

	/**
	 * The name must match an HmacAlgorithm constant exactly, for example "HmacSHA256". Any other
	 * value makes valueOf throw IllegalArgumentException.
	 */
	public static HMac getHMac(String algorithm, byte[] key) {
		return new HMac(HmacAlgorithm.valueOf(algorithm), key);
	}
	/**
	 * sm3 摘要
	 * @return
	 */
	private static Digester sm3Digester() {
	    // Looks the algorithm up by name on each call and returns a new Digester each time.
	    return DigestUtil.digester("sm3");
	}
}
