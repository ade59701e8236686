/*
 * Produces and checks CMS (PKCS#7) signed data using a key and certificate read from a PKCS#12
 * store. The path and File overloads of sign open the store and pass its stream to the stream
 * overload. That overload takes the first key entry and picks SM3WithSM2 for a key on the
 * sm2p256v1 curve, or a digest-with-key algorithm otherwise. It returns DER bytes holding one
 * signer and its certificate. The two verify methods parse such bytes, with the content either
 * embedded or supplied separately, and check every signer against the certificate carried inside
 * the signature.
 */
package io.soft.algorithm.api;

import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignatureEncryptionAlgorithmFinder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

import static io.soft.algorithm.util.Constants.PROVIDER;

/**
 * Stateless: every method is static and works only on its arguments.
 */
public class PKCS7Signature {

    /**
     * PKCS7 Sign.
     *
     * @param pfxPath           The path of pfx
     * @param password          The password of pfx
     * @param data              The data needs to sign
     * @param digestAlg         The digest algorithm
     * @param encapsulateRawData Encapsulating the source data
     * @return The signature value
     */
    public static byte[] sign(final String pfxPath, final String password, final byte[] data, final DigestAlg digestAlg, final boolean encapsulateRawData) {
        // A blank or whitespace-only path is rejected before any file access; the File overload
        // does the rest.
        Checker.check(Objects.nonNull(pfxPath) && pfxPath.trim().length() > 0, "The pfx must not be null or empty");
        return PKCS7Signature.sign(new File(pfxPath), password, data, digestAlg, encapsulateRawData);
    }

    /**
     * PKCS7 Sign.
     *
     * @param pfxFile           The pfx file
     * @param password          The password of pfx
     * @param data              The data needs to sign
     * @param digestAlg         The digest algorithm
     * @param encapsulateRawData Encapsulating the source data
     * @return The signature value
     */
    public static byte[] sign(final File pfxFile, final String password, final byte[] data, final DigestAlg digestAlg, final boolean encapsulateRawData) {
        Checker.check(Objects.nonNull(pfxFile), "The pfx must not be null");
        // Declared outside the try so the finally block can close it; it stays null when the file
        // cannot be opened, which the null check in finally relies on.
        InputStream pfxStream = null;
        try {
            pfxStream = new FileInputStream(pfxFile);
            return sign(pfxStream, password, data, digestAlg, encapsulateRawData);
        } catch (FileNotFoundException e) {
            // Reached when the file is missing or cannot be opened; signing errors from the stream
            // overload arrive already wrapped and pass through unchanged.
            throw new AlgorithmCallingException("Can not found pfx " + pfxFile);
        } finally {
            if (Objects.nonNull(pfxStream)) {
                try {
                    // A close failure is swallowed so it cannot replace the returned signature or
                    // the exception already leaving the method.
                    pfxStream.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * PKCS7 Sign.
     *
     * @param pfxStream          The pfx stream
     * @param password           The password of pfx
     * @param data               The data needs to sign
     * @param digestAlg          The digest algorithm
     * @param encapsulateRawData Encapsulating the source data
     * @return The signature value
     */
    public static byte[] sign(final InputStream pfxStream, final String password, final byte[] data, final DigestAlg digestAlg, final boolean encapsulateRawData) {
        Checker.check(Objects.nonNull(pfxStream), "The stream must not be null");
        Checker.check(Objects.nonNull(password),"The password must not be null");
        Checker.check(Objects.nonNull(data), "The data must not be null");
        try {
            // PROVIDER is used here and for every later key, signer and digest object, so one
            // provider handles the whole operation.
            final KeyStore store = KeyStore.getInstance("PKCS12", PROVIDER);
            // The same password unlocks the store and, below, recovers the key entry.
            store.load(pfxStream, password.toCharArray());
            PrivateKey pk = null;
            X509Certificate cert = null;
            // Only the first alias holding a key is used; later key entries and certificate-only
            // entries are ignored, and the order is whatever the store enumerates.
            for (final Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements() ;) {
                final String alias = aliases.nextElement();
                if (store.isKeyEntry(alias)) {
                    pk = (PrivateKey) store.getKey(alias, password.toCharArray());
                    // Element 0 of the chain is the certificate matching the key; the rest of the
                    // chain is not used or embedded.
                    cert = (X509Certificate) store.getCertificateChain(alias)[0];
                    break;
                }
            }
            // Both stay null when the store has no key entry at all, so this check fails first.
            Checker.check(Objects.nonNull(pk), "Have no private key found in stream.");
            Checker.check(Objects.nonNull(cert), "Have no certificate found in stream.");
            final CMSProcessableByteArray msg = new CMSProcessableByteArray(data);
            final CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
            // The certificate is re-encoded into the Bouncy Castle holder type that the signer
            // info builder and the algorithm finder below both read.
            final X509CertificateHolder certHolder = new X509CertificateHolder(cert.getEncoded());
            final ContentSigner signer;
            final JcaSignerInfoGeneratorBuilder builder;
            // SM2 is chosen only for a Bouncy Castle EC key whose curve equals the named sm2p256v1
            // curve; in that branch digestAlg is ignored and SM3 is always the digest.
            if ("EC".equalsIgnoreCase(pk.getAlgorithm())
                    && pk instanceof BCECPrivateKey
                    && ECNamedCurveTable.getParameterSpec("sm2p256v1").getCurve().equals(((BCECPrivateKey) pk).getParameters().getCurve())
            ) {
                signer = new JcaContentSignerBuilder("SM3WithSM2").setProvider(PROVIDER).build(pk);
                // No algorithm finder is passed here, so the default signature algorithm
                // identifier is written for SM2.
                builder = new JcaSignerInfoGeneratorBuilder(
                        new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build()
                );
            } else {
                // The name joins the digest constant and the key type: digest SHA256 with an RSA
                // key gives "SHA256WithRSA", and with a key reporting exactly "EC" gives
                // "SHA256WithECDSA".
                signer = new JcaContentSignerBuilder(digestAlg.name() + "With" + ("EC".equals(pk.getAlgorithm()) ? "ECDSA" : pk.getAlgorithm()))
                        .setProvider(PROVIDER).build(pk);
                builder = new JcaSignerInfoGeneratorBuilder(
                        new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build(),
                        new CMSSignatureEncryptionAlgorithmFinder() {
                            @Override
                            public AlgorithmIdentifier findEncryptionAlgorithm(AlgorithmIdentifier algorithmIdentifier) {
                                // For a certificate whose key is rsaEncryption, the signer info
                                // records plain rsaEncryption instead of the combined
                                // digest-with-RSA identifier passed in; other key types keep the
                                // identifier unchanged.
                                return PKCSObjectIdentifiers.rsaEncryption.equals(certHolder.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm())
                                        ? new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption) : algorithmIdentifier;
                            }
                        }
                );
            }
            // Direct signature means no signed attributes are added, so the signature is computed
            // over the content itself.
            signGen.addSignerInfoGenerator(
                    builder.setDirectSignature(true).build(signer, certHolder)
            );
            // Only the signer's own certificate is embedded; the verify methods find it there by
            // signer identifier.
            final List<X509Certificate> chain = Collections.singletonList(cert);
            final JcaCertStore certs = new JcaCertStore(chain);
            signGen.addCertificates(certs);
            // With encapsulateRawData false the output is detached: the content is left out and
            // must be handed to verify(byte[], byte[]).
            final CMSSignedData signedData = signGen.generate(msg, encapsulateRawData);
            return signedData.getEncoded("DER");
        } catch (Exception e) {
            // Any exception from the try block, such as a wrong password or an unsupported
            // algorithm name, is rethrown as AlgorithmCallingException with the cause kept.
            throw new AlgorithmCallingException("PKCS7 Signature failed: " + e.getMessage(), e);
        }
    }

    /**
     * PKCS7 Verify.
     *
     * @param signValue the raw data which encapsulates sign and certificate.
     * @return <code>true</code> if verified successfully, else <code>false</code>.
     */
    public static boolean verify(final byte[] signValue) {
        try {
            // Parsing the bytes alone supplies content only if it was encapsulated at signing
            // time.
            final CMSSignedData signedData = new CMSSignedData(signValue);
            final Store<X509CertificateHolder> certs = signedData.getCertificates();
            final Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
            for (final SignerInformation signer : signers) {
                // The signer's certificate is found among the embedded certificates by signer
                // identifier, taking the first match; with no match, next() throws, so the result
                // is an exception rather than false.
                final X509CertificateHolder certHolder = (X509CertificateHolder) certs.getMatches(signer.getSID()).iterator().next();
                final X509Certificate cert = new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(certHolder);
                // The verifier is built from the embedded certificate, so a true result means the
                // signature matches that certificate's key.
                final SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(cert);
                // One failing signer makes the whole result false, without checking the rest.
                if (!signer.verify(verifier)) {
                    return false;
                }
            }
            // With no signer infos the loop never runs, and the empty case yields false rather
            // than true.
            return !signers.isEmpty();
        } catch (Exception e) {
            // Malformed input raises AlgorithmCallingException instead of returning false, so
            // callers must handle both outcomes.
            throw new AlgorithmCallingException("PKCS7 verify failed: " + e.getMessage(), e);
        }
    }

    /**
     * PKCS7 Verify.
     *
     * @param signValue the raw data which include sign value and certificate.(or empty)
     * @param data      The source data.
     * @return <code>true</code> if verified successfully, else <code>false</code>.
     */
    public static boolean verify(final byte[] signValue, final byte[] data) {
        try {
            // The caller's data is attached as the signed content, which lets detached signatures
            // from sign(..., false) be checked.
            final CMSProcessableByteArray msg = new CMSProcessableByteArray(data);
            final CMSSignedData signedData = new CMSSignedData(msg, signValue);
            final Store<X509CertificateHolder> certs = signedData.getCertificates();
            final Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
            for (final SignerInformation signer : signers) {
                // Same certificate lookup as the single-argument verify; a missing certificate
                // ends in the catch below.
                final X509CertificateHolder certHolder = (X509CertificateHolder) certs.getMatches(signer.getSID()).iterator().next();
                final X509Certificate cert = new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(certHolder);
                final SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(cert);
                if (!signer.verify(verifier)) {
                    return false;
                }
            }
            // As in the single-argument verify, an empty signer set gives false.
            return !signers.isEmpty();
        } catch (Exception e) {
            throw new AlgorithmCallingException("PKCS7 verify failed: " + e.getMessage(), e);
        }
    }
}
