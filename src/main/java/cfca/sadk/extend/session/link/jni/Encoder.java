package cfca.sadk.extend.session.link.jni;

import cfca.sadk.system.logging.LoggerManager;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 * Log text of byte arrays: data as hex, key material only as its SM3 digest.
 */
final class Encoder {

	static final Logger systemLogger = LoggerManager.systemLogger;

	private Encoder() {
	}

	static String encode(byte[] data) {
		return data == null ? "null" : Hex.toHexString(data);
	}

	/**
	 * Key material appears only as its SM3 digest, so the same key can be matched across log lines
	 * without showing it.
	 */
	static String hidden(byte[] data) {
		if (data == null) {
			return "null";
		}
		SM3Digest digest = new SM3Digest();
		digest.update(data, 0, data.length);
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		return Hex.toHexString(hash);
	}

	/**
	 * The first length bytes (the public part of a key blob) in hex, the rest only as its digest.
	 */
	static String hidden(byte[] data, int length) {
		// A blob no longer than length is shown whole in hex. For example, 100 bytes with length
		// 64 give 128 hex characters, a bar, then the 64-character digest of the last 36 bytes.
		if (data == null || data.length <= length) {
			return encode(data);
		}
		return encode(java.util.Arrays.copyOf(data, length)) + "|" + hidden(java.util.Arrays.copyOfRange(data, length, data.length));
	}
}
