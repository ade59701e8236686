package cfca.sadk.lib.crypto;

import cfca.sadk.algorithm.common.PKIException;

/**
 * Opens sessions on a crypto device. Only the software device "JSOFT_LIB" (BouncyCastle) is served.
 */
public final class JCrypto {

	public static final String JSOFT_LIB = "JSOFT_LIB";

	private static final JCrypto INSTANCE = new JCrypto();

	private JCrypto() {
	}

	public static JCrypto getInstance() {
		return INSTANCE;
	}

	/**
	 * @param deviceName the device, "JSOFT_LIB"
	 * @param parameter the device's settings; the software device has none
	 */
	public boolean initialize(String deviceName, Object parameter) throws PKIException {
		// Any other name fails, including null, which gives this exception and not a
		// NullPointerException.
		if (!JSOFT_LIB.equals(deviceName)) {
			throw new PKIException("JCrypto initialize Failure: device not supported " + deviceName);
		}
		return true;
	}

	public Session openSession(String deviceName) throws PKIException {
		// Each call checks the name again and returns a new Session.
		initialize(deviceName, null);
		return new Session();
	}
}
