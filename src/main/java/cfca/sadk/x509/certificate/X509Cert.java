/*
 * Wraps one X.509 certificate. The byte constructor parses it through the shared BouncyCastle
 * provider and also keeps its extensions from a BouncyCastle holder. The string constructor first
 * turns a path or text into those bytes. Getters read from the parsed certificate, and the
 * extension getters read the kept extensions. Any parsing failure surfaces as PKIException.
 */
package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.PKIException;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * An X.509 certificate, RSA, SM2 or ECC, parsed with the BouncyCastle provider (the JDK's rejects SM2 keys).
 * Subject and issuer are given as BouncyCastle's X500Name text.
 */
public class X509Cert {

	/**
	 * Package-visible so X509CRL parses through the same provider object. It is passed directly to
	 * each getInstance and verify call, so no lookup by provider name takes place.
	 */
	static final Provider PROVIDER = new BouncyCastleProvider();

	private final X509Certificate certificate;

	/**
	 * Null when the certificate carries no extensions, which is why each extension getter checks
	 * it first.
	 */
	private final Extensions extensions;

	/**
	 * @param pathOrContent a certificate file (PEM or DER), or the certificate itself as PEM or Base64 DER text
	 */
	public X509Cert(String pathOrContent) throws PKIException {
		this(read(pathOrContent));
	}

	public X509Cert(byte[] encoded) throws PKIException {
		try {
			this.certificate = (X509Certificate) CertificateFactory.getInstance("X.509", PROVIDER)
					.generateCertificate(new ByteArrayInputStream(encoded));
			// Re-encodes the parsed certificate so BouncyCastle's holder can expose its extensions
			// in ASN.1 form.
			this.extensions = new X509CertificateHolder(certificate.getEncoded()).getExtensions();
		} catch (Exception e) {
			throw new PKIException("X509Cert Failure: invalid certificate", e);
		}
	}

	private static byte[] read(String pathOrContent) throws PKIException {
		if (pathOrContent == null) {
			throw new PKIException("X509Cert Failure: null not allowed");
		}
		try {
			File file = new File(pathOrContent);
			// A string is tried as a path only when it is shorter than 4096 characters and names
			// an existing regular file. Longer strings, as most certificate texts are, skip the
			// file check.
			if (pathOrContent.length() < 4096 && file.isFile()) {
				return Files.readAllBytes(file.toPath());
			}
			// PEM text is passed on as its ASCII bytes, since the X.509 certificate factory reads
			// PEM as well as DER.
			if (pathOrContent.contains("-----BEGIN")) {
				return pathOrContent.getBytes(StandardCharsets.US_ASCII);
			}
			// Anything else is taken as Base64 DER. The name of a missing file also ends up here,
			// and then fails either in decoding or in the later parse.
			return Base64.decode(pathOrContent.trim());
		} catch (Exception e) {
			throw new PKIException("X509Cert Failure: can not read " + pathOrContent, e);
		}
	}

	public byte[] getEncoded() throws PKIException {
		try {
			return certificate.getEncoded();
		} catch (GeneralSecurityException e) {
			throw new PKIException("X509Cert Failure: can not encode", e);
		}
	}

	public String getSubject() {
		return X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()).toString();
	}

	public String getIssuer() {
		return X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()).toString();
	}

	public BigInteger getSerialNumber() {
		return certificate.getSerialNumber();
	}

	public String getStringSerialNumber() {
		// The serial is given in lower-case hexadecimal without leading zeros, so serial 255 gives
		// "ff".
		return certificate.getSerialNumber().toString(16);
	}

	public Date getNotBefore() {
		return certificate.getNotBefore();
	}

	public Date getNotAfter() {
		return certificate.getNotAfter();
	}

	public PublicKey getPublicKey() {
		return certificate.getPublicKey();
	}

	public String getPublicKeyAlgorithmOID() {
		// Reads the algorithm identifier from the key's SubjectPublicKeyInfo encoding as dotted
		// text, e.g. "1.2.840.113549.1.1.1" for an RSA key.
		return SubjectPublicKeyInfo.getInstance(certificate.getPublicKey().getEncoded()).getAlgorithm().getAlgorithm().getId();
	}

	/**
	 * @return whether the certificate's signature verifies with the given key
	 */
	public boolean verify(PublicKey publicKey) {
		try {
			// Verifies with the same provider used for parsing. Only GeneralSecurityException maps
			// to false; other runtime exceptions propagate to the caller.
			certificate.verify(publicKey, PROVIDER);
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	public CRLDistPoint getCRLDistributionPoints() {
		// Each extension getter returns null both when the certificate has no extensions and when
		// it lacks that particular extension.
		return extensions == null ? null : CRLDistPoint.fromExtensions(extensions);
	}

	public AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
		return extensions == null ? null : AuthorityKeyIdentifier.fromExtensions(extensions);
	}

	public SubjectKeyIdentifier getSubjectKeyIdentifier() throws PKIException {
		try {
			// Unlike the other extension getters, a malformed subject key identifier is reported
			// as PKIException.
			return extensions == null ? null : SubjectKeyIdentifier.fromExtensions(extensions);
		} catch (IllegalArgumentException e) {
			throw new PKIException("X509Cert Failure: invalid subject key identifier", e);
		}
	}

	@Override
	public String toString() {
		return "X509Cert[subject=" + getSubject() + ", issuer=" + getIssuer() + ", serial=" + getStringSerialNumber() + "]";
	}
}
