package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.PKIException;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;

/**
 * A certificate revocation list, DER or PEM, parsed with the BouncyCastle provider.
 */
public class X509CRL {

	private final java.security.cert.X509CRL crl;

	public X509CRL(byte[] encoded) throws PKIException {
		try {
			// Parsed with the same provider instance as X509Cert.
			this.crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509", X509Cert.PROVIDER)
					.generateCRL(new ByteArrayInputStream(encoded));
		} catch (Exception e) {
			// Every failure, null input included, becomes a PKIException.
			throw new PKIException("X509CRL Failure: invalid CRL", e);
		}
	}

	/**
	 * @return whether the certificate with this serial number is on the list
	 */
	public boolean isRevoke(BigInteger serialNumber) {
		// Matched by serial number alone.
		return crl.getRevokedCertificate(serialNumber) != null;
	}
}
