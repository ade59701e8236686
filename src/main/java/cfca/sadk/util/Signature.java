/*
 * Makes and checks detached PKCS#7 signatures with BouncyCastle. Signing builds a CMS SignedData
 * over the data without embedding it, then Base64-encodes the result. Verifying rebuilds the
 * SignedData from the data and the decoded text, then checks each signer. The Session argument is
 * only checked for null. Verification leaves the last signer's certificate in an instance field,
 * so concurrent verifications on one instance overwrite each other's result.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.x509.certificate.X509Cert;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

import java.security.PrivateKey;

/**
 * PKCS#7 detached signatures (CMS SignedData without the content), as Base64 text.
 */
public class Signature {

	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	/**
	 * Stays null until a verification reaches a signer; each later verification overwrites it.
	 */
	private X509Cert signerCert;

	/**
	 * @param signAlg "sm3WithSM2Encryption", or a JCA signature name such as "SHA256withRSA"
	 * @return the Base64 text of the signature
	 */
	public byte[] p7SignMessageDetach(String signAlg, byte[] sourceData, PrivateKey privateKey, X509Cert signCert,
			Session session) throws PKIException {
		if (session == null) {
			throw new PKIException("p7SignMessageDetach Failure: null not allowed for parameter@session");
		}
		try {
			// "sm3WithSM2Encryption", in any letter case, maps to the JCA name "SM3withSM2". Other
			// names pass through unchanged, for example "SHA256withRSA".
			String algorithm = "sm3WithSM2Encryption".equalsIgnoreCase(signAlg) ? "SM3withSM2" : signAlg;
			X509CertificateHolder holder = new X509CertificateHolder(signCert.getEncoded());
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build())
					.build(new JcaContentSignerBuilder(algorithm).setProvider(PROVIDER).build(privateKey), holder));
			// Embeds the signer's certificate, so verification can find it inside the signature
			// without outside input.
			generator.addCertificate(holder);
			// false leaves the content out, which is what makes the signature detached.
			CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(sourceData), false);
			return Base64.encode(signedData.getEncoded());
		} catch (Exception e) {
			throw new PKIException("p7SignMessageDetach Failure: " + e.getMessage(), e);
		}
	}

	/**
	 * Verifies every signer against the certificate carried in the signature; the last signer's certificate is
	 * then given by {@link #getSignerCert()}.
	 */
	public boolean p7VerifyMessageDetach(byte[] sourceData, byte[] base64P7SignedData, Session session) throws PKIException {
		if (session == null) {
			throw new PKIException("p7VerifyMessageDetach Failure: null not allowed for parameter@session");
		}
		try {
			CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(sourceData), Base64.decode(base64P7SignedData));
			// Starts false when there are no signers, so an empty signer set never verifies.
			boolean verified = !signedData.getSignerInfos().getSigners().isEmpty();
			for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
				// If a signer's certificate is not carried in the signature, next() throws, and
				// this surfaces as a PKIException.
				X509CertificateHolder holder = (X509CertificateHolder) signedData.getCertificates().getMatches(signer.getSID()).iterator().next();
				// Set before the check, so getSignerCert still reports a signer that fails
				// verification.
				signerCert = new X509Cert(holder.getEncoded());
				try {
					verified &= signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(holder));
				} catch (CMSException e) {
					// A CMS error marks the result false, but the loop keeps checking the
					// remaining signers.
					verified = false;
				}
			}
			return verified;
		} catch (PKIException e) {
			// Rethrown as is, so a PKIException from X509Cert is not wrapped twice.
			throw e;
		} catch (Exception e) {
			throw new PKIException("p7VerifyMessageDetach Failure: " + e.getMessage(), e);
		}
	}

	public X509Cert getSignerCert() {
		return signerCert;
	}
}
