package cfca.sadk.lib.crypto;

/**
 * A session on a crypto device opened by {@link JCrypto}; the software device keeps no state in it.
 */
public final class Session {

	/**
	 * Package-private, so sessions come only from JCrypto.openSession.
	 */
	Session() {
	}
}
