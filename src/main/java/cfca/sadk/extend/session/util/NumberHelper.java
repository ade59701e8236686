package cfca.sadk.extend.session.util;

/**
 * Hex text of handles and result codes, for the logs.
 */
public final class NumberHelper {

	private NumberHelper() {
	}

	/**
	 * Zero-padded to 16 digits; 255 gives 0x00000000000000FF.
	 */
	public static String hex(long value) {
		return String.format("0x%016X", value);
	}

	/**
	 * Negative codes show in two's complement; -1 gives 0xFFFFFFFF.
	 */
	public static String hex(int value) {
		return String.format("0x%08X", value);
	}
}
