package cfca.sadk.algorithm.common;

/**
 * A certificate, CRL or key could not be read or checked. The code, when given, names the kind of failure.
 */
public class PKIException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * With no code the message stands exactly as given.
	 */
	public PKIException(String message) {
		this(null, message);
	}

	public PKIException(String message, Throwable cause) {
		this(null, message, cause);
	}

	/**
	 * A code is put in brackets before the message. For example, code "E1" with "bad CRL" gives
	 * "[E1] bad CRL". A null code leaves the message as it is.
	 */
	public PKIException(String errCode, String message) {
		super(errCode == null ? message : "[" + errCode + "] " + message);
	}

	public PKIException(String errCode, String message, Throwable cause) {
		super(errCode == null ? message : "[" + errCode + "] " + message, cause);
	}
}
