package cfca.sadk.extend.session;

/**
 * A call to the crypto device could not be made or failed.
 */
public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * CryptoLinkManager throws this when no session frees up in time, when the wait is
	 * interrupted, or when a device call returns nonzero.
	 */
	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
