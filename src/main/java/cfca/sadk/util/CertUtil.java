package cfca.sadk.util;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.x509.certificate.X509Cert;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Certificates from key files.
 */
public final class CertUtil {

	private CertUtil() {
	}

	/**
	 * The certificate of an .sm2 key file (see {@link KeyUtil#getPrivateKeyFromSM2(String, String)}).
	 */
	public static X509Cert getCertFromSM2(String path) throws PKIException {
		try {
			// Reads the first CERTIFICATE block in the file. An I/O error is wrapped here, while a
			// file without a certificate fails in readSM2 with its own message.
			return new X509Cert(KeyUtil.readSM2(path, X509CertificateHolder.class).getEncoded());
		} catch (java.io.IOException e) {
			throw new PKIException("getCertFromSM2 Failure: " + path, e);
		}
	}
}
