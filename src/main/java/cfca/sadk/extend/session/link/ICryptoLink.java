package cfca.sadk.extend.session.link;

import cfca.sadk.extend.session.CryptoException;

/**
 * All calls of an SDF crypto device, and the reload of its native log configuration.
 */
public interface ICryptoLink extends ICryptoLinkCommon, ICryptoLinkPartRSA, ICryptoLinkPartECC, ICryptoLinkPartSM2 {

	/**
	 * Result 0 means success, as CryptoLinkManager reads it.
	 */
	int reloadLogConfig() throws CryptoException;
}
