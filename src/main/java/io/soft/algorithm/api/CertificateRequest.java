package io.soft.algorithm.api;

import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStrictStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * The certificate signing request of the key pair
 * <p> This class encapsulates certificate signing request and its private
 * key, which can be used to generate certificate request files and private
 * key files.
 *
 */
@SuppressWarnings("unused")
public class CertificateRequest {

    /** The certificate signing request's content*/
    private final PKCS10CertificationRequest csr;

    /** The private key corresponding to the certificate request */
    private final PrivateKey privateKey;

    /**
     * Constructor
     *
     * @param csr the certificate signing request
     * @param privateKey the private key corresponding to the certificate request
     * @exception IllegalArgumentException if {@code csr} is null
     */
    CertificateRequest(PKCS10CertificationRequest csr, PrivateKey privateKey) {
        // privateKey may be null here, since the one-argument getInstance passes none. Only csr is
        // required.
        this.privateKey = privateKey;
        Checker.check(csr != null, "Illegal parameter 'csr', must not be null");
        this.csr = csr;
    }

    /**
     * Create an object that represents certificate signing request
     *
     * @param csr the input stream of certificate signing request
     * @return the object that represents certificate signing request
     * @exception AlgorithmCallingException wrap all exceptions as AlgorithmCallingException if input stream illegal,
     *  or any other exceptions occurred
     */
    public static CertificateRequest getInstance(InputStream csr) {
        Checker.check(csr != null, "Illegal parameter 'csr', must not be null");

        try  {

            // reader file content
            PemReader csrReader = new PemReader(new InputStreamReader(csr));
            // Only the first PEM block is read. readPemObject gives null when the stream holds no
            // PEM block, and the resulting NullPointerException is wrapped by the catch below like
            // any parse error. The reader is not closed, so the caller keeps ownership of csr.
            byte[] csrBytes = csrReader.readPemObject().getContent();

            // build certificate signing request
            PKCS10CertificationRequest csrBuild = new PKCS10CertificationRequest(csrBytes);

            // generate result and return
            return new CertificateRequest(csrBuild, null);
        } catch (Exception e) {
            // Every failure, checked or runtime, leaves as AlgorithmCallingException with the
            // original cause kept.
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    /**
     * Create an object that represents certificate signing request and private key.
     *
     * @param csr the input stream of certificate signing request
     * @param key the input stream of private key which correspondence with the {@code csr}
     * @param password the password of {@code key}
     * @return the object that represents certificate signing request and private key
     * @exception AlgorithmCallingException wrap all exceptions as AlgorithmCallingException if any method of
     * input streams or key methods called failed
     */
    public static CertificateRequest getInstance(InputStream csr, InputStream key, char[] password) {
        Checker.check(csr != null, "Illegal parameter 'csr', must not be null");
        Checker.check(key != null, "Illegal parameter 'key', must not be null");

        try  {

            // reader file content
            PemReader csrReader = new PemReader(new InputStreamReader(csr));
            byte[] csrBytes = csrReader.readPemObject().getContent();

            // build certificate signing request
            PKCS10CertificationRequest csrBuild = new PKCS10CertificationRequest(csrBytes);

            // reader private key file
            PemReader keyReader = new PemReader(new InputStreamReader(key));
            // The key stream is read the same way: one PEM block, not closed here.
            byte[] keyBytes = keyReader.readPemObject().getContent();

            // load private key, either as a plain PrivateKeyInfo or,
            // when a password is given, as an EncryptedPrivateKeyInfo
            PrivateKeyInfo privateKeyInfo;
            // A null password means the PEM must hold a plain PKCS#8 PrivateKeyInfo. Any non-null
            // password, even an empty array, means an EncryptedPrivateKeyInfo is expected. A
            // mismatch fails while parsing and is wrapped below.
            if (password == null) {
                privateKeyInfo = PrivateKeyInfo.getInstance(keyBytes);
            } else {
                privateKeyInfo = new PKCS8EncryptedPrivateKeyInfo(keyBytes).decryptPrivateKeyInfo(
                        new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(Certificate.PROVIDER).build(password));
            }

            // transform private key info into a private key
            String algorithm = privateKeyInfo.getPrivateKeyAlgorithm().getAlgorithm().getId();
            // The KeyFactory is picked by the key's algorithm OID string rather than by a name, so
            // the provider must register that OID. The key info is re-encoded as DER because
            // PKCS8EncodedKeySpec expects that form.
            PrivateKey privateKey = KeyFactory.getInstance(algorithm, Certificate.PROVIDER)
                                              .generatePrivate(new PKCS8EncodedKeySpec(privateKeyInfo.getEncoded("DER")));

            // generate result and return
            return new CertificateRequest(csrBuild, privateKey);
        } catch (Exception e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }


    // -- Gets ------------------------------------------------------------------------------------------------------

    /**
     * get the certificate signing request
     *
     * @return the certificate signing request
     */
    public PKCS10CertificationRequest getCsr() {
        return csr;
    }

    /**
     * get the certificate signing request string with PEM format
     * @return the certificate signing request string with PEM format
     * @throws IOException occurred when write content into output stream
     */
    public String getCsrAsPEM() throws IOException {
        // PEM text is plain ASCII, so converting with the platform charset gives back the text the
        // writer produced.
        return storeCsr(new ByteArrayOutputStream()).toString();
    }

    /**
     * store certificate signing request into an output stream with PEM format
     *
     * @param stream the output stream that use to store certificate signing request
     * @return {@code stream}
     * @throws IOException occurred when write content into output stream
     * @exception IllegalArgumentException if {@code stream} is null
     */
    public OutputStream storeCsr(OutputStream stream) throws IOException {
        Checker.check(stream != null, "Illegal parameter `stream` must not be null");

        // The writer is flushed but never closed, because closing it would also close the caller's
        // stream. Without the flush the buffered PEM text may not reach stream.
        JcaPEMWriter csrWriter = new JcaPEMWriter(new OutputStreamWriter(stream));
        csrWriter.writeObject(csr);
        csrWriter.flush();

        return stream;
    }

    /**
     * store private key into an output stream with PEM format.<P>
     *
     * The private key's password part is unsupported in this method which mean
     * the private key stored in output stream is not encrypted.
     *
     * @param stream the output stream that use to store private key
     * @return {@code stream}
     * @throws IOException occurred when write content into output stream
     * @exception IllegalArgumentException if {@code stream} is null
     */
    public OutputStream storeKey(OutputStream stream) throws IOException {
        Checker.check(stream != null, "Illegal parameter `stream` must not be null");

        // This needs a private key, and instances from the one-argument getInstance hold none. The
        // null encryptor makes PKCS8Generator emit an unencrypted PRIVATE KEY block.
        PKCS8Generator generator = new PKCS8Generator(PrivateKeyInfo.getInstance(privateKey.getEncoded()), null);
        JcaPEMWriter keyWriter = new JcaPEMWriter(new OutputStreamWriter(stream));
        keyWriter.writeObject(generator.generate());
        keyWriter.flush();

        return stream;
    }

    /**
     * get private key
     * @return private key
     */
    PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Builder class for building a certificate signing request instances
     * <p> Builder is used for create {@code CertificateRequest} instance step by step
     */
    public static class Builder {

        /** the object that provide X500 Name */
        private final X500NameBuilder x500NameBuilder = new X500NameBuilder();

        /** the object that generate extensions */
        private final ExtensionsGenerator generator = new ExtensionsGenerator();

        /**
         * Add email
         *
         * @param email the email information as x500Name
         * @return the Builder itself
         * @exception IllegalArgumentException if {@code email} is null or empty
         */
        public Builder addEmail(String email) {
            return addRDN(BCStrictStyle.E, email);
        }

        /**
         * Add common name
         *
         * @param commonName the commonName information as x500Name
         * @return the Builder itself
         * @exception IllegalArgumentException if {@code commonName} is null or empty
         */
        public Builder addCommonName(String commonName) {
            return addRDN(BCStrictStyle.CN, commonName);
        }

        /**
         * Add country
         *
         * @param country the country information as x500Name
         * @return the Builder itself
         * @exception IllegalArgumentException if {@code country} is null or empty
         */
        public Builder addCountry(String country) {
            return addRDN(BCStrictStyle.C, country);
        }

        /**
         * Add organization
         *
         * @param organization the organization information as x500Name
         * @return the Builder itself
         * @exception IllegalArgumentException if {@code organization} is null or empty
         */
        public Builder addOrganization(String organization) {
            return addRDN(BCStrictStyle.O, organization);
        }

        /**
         * Add organization unit
         *
         * @param organizationUnit the organization unit information as x500Name
         * @return the Builder itself
         * @exception IllegalArgumentException if {@code organizationUnit} is null or empty
         */
        public Builder addOrganizationUnit(String organizationUnit) {
            return addRDN(BCStrictStyle.OU, organizationUnit);
        }

        /**
         * Add province
         *
         * @param province the province information as x500Name
         * @return the Builder itself
         * @exception IllegalArgumentException if {@code province} is null or empty
         */
        public Builder addProvince(String province) {
            return addRDN(BCStrictStyle.ST, province);
        }

        /**
         * Add city
         *
         * @param city the city information as x500Name
         * @return the Builder itself
         * @exception IllegalArgumentException if {@code city} is null or empty
         */
        public Builder addCity(String city) {
            return addRDN(BCStrictStyle.L, city);
        }

        /**
         * Add street
         *
         * @param street the street information as x500Name
         * @return the Builder itself
         * @exception IllegalArgumentException if {@code street} is null or empty
         */
        public Builder addStreet(String street) {
            return addRDN(BCStrictStyle.STREET, street);
        }

        /**
         * Add rdn information
         *
         * @param oid the oid that related to {@code value}
         * @param value the value related to oid {@code oid}
         * @return the Builder itself
         * @exception IllegalArgumentException if {@code oid} is null
         * or {@code value} is null or empty
         */
        public Builder addRDN(ASN1ObjectIdentifier oid, String value) {
            // RDNs are appended in call order. Repeated attributes become separate RDNs, so
            // calling addCommonName twice gives two CN entries.
            Checker.check(oid != null, "Illegal parameter `oid` must not be null");
            Checker.check(value != null && value.length() > 0, "Illegal parameter `value` must not be null or empty");

            x500NameBuilder.addRDN(oid, value);
            return this;
        }

        /**
         * Add key usage extension
         *
         * @param usage the key usage
         * @return the Builder itself
         * @exception IllegalArgumentException if {@code usage} is null
         */
        public Builder keyUsageExtension(KeyUsage usage) {
            try {
                Checker.check(usage != null, "Illegal parameter `usage` must not be null");
                // The extension is marked non-critical. The IOException from encoding usage is
                // rethrown unchecked, so the fluent chain needs no throws clause.
                generator.addExtension(Extension.keyUsage, false, usage);
                return this;
            } catch (IOException e) {
                throw new AlgorithmCallingException(e.getMessage(), e);
            }
        }

        /**
         * Add subject alternative name extension
         *
         * @param names the subject alternative names
         * @return the Builder itself
         * @exception IllegalArgumentException if {@code names} is null
         */
        public Builder subjectAlternativeNameExtension(GeneralNames names) {
            try {
                Checker.check(names != null, "Illegal parameter `names` must not be null");
                // Non-critical, like the key usage extension. Encoding errors are rethrown
                // unchecked.
                generator.addExtension(Extension.subjectAlternativeName, false, names);
                return this;
            } catch (IOException e) {
                throw new AlgorithmCallingException(e.getMessage(), e);
            }
        }

        /**
         * Build certificate signing request by a RSA key pair
         *
         * @param rsa the RSA key pair that related to the new certificate
         * @return the certificate signing request
         */
        public CertificateRequest build(RSA rsa) {
            // The builder is not reset after building, so a later build reuses the same subject
            // and extensions.
            Checker.check(rsa != null, "Illegal parameter 'rsa', must not be null");

            // get RSA public key
            SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(rsa.getPK().getEncoded());

            // builder the certificate signing request
            PKCS10CertificationRequestBuilder csrBuilder = new PKCS10CertificationRequestBuilder(x500NameBuilder.build(),
                                                                                                 subPubKeyInfo);
            // The extensionRequest attribute is added only when at least one extension was set.
            // With none, the request carries no such attribute.
            if (!generator.isEmpty()) {
                csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, generator.generate());
            }

            // use a ContentSigner to generate the CSR
            PKCS10CertificationRequest csr = csrBuilder.build(new ContentSigner() {
                // This buffers the encoded request info. The request builder writes it all here,
                // then calls getSignature, which signs the whole buffer in one pass. Each build
                // gets its own signer and buffer.
                private final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                @Override
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    // This must match the SHA256 digest passed to rsa.sign below, or the request
                    // signature will not verify against this identifier.
                    return new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
                }
                @Override
                public OutputStream getOutputStream() {
                    return stream;
                }
                @Override
                public byte[] getSignature() {
                    return rsa.sign(stream.toByteArray(), DigestAlg.SHA256);
                }
            });

            // generate result and return
            return new CertificateRequest(csr, rsa.getVK());
        }

        /**
         * Build certificate signing request by a SM2 key pair
         *
         * @param sm2 the SM2 key pair that related to the new certificate
         * @return the certificate signing request
         */
        public CertificateRequest build(SM2 sm2) {
            Checker.check(sm2 != null, "Illegal parameter 'sm2', must not be null");

            // get SM2 public key
            SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(sm2.getPK().getEncoded());

            // builder the certificate signing request
            PKCS10CertificationRequestBuilder csrBuilder = new PKCS10CertificationRequestBuilder(x500NameBuilder.build(),
                                                                                                 subPubKeyInfo);
            if (!generator.isEmpty()) {
                csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, generator.generate());
            }

            // use a ContentSigner to generate the CSR
            PKCS10CertificationRequest csr = csrBuilder.build(new ContentSigner() {
                private final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                @Override
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    // This identifier declares SM2 with SM3, and it must agree with what
                    // signWithDer produces.
                    return new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
                }
                @Override
                public OutputStream getOutputStream() {
                    return stream;
                }
                @Override
                public byte[] getSignature() {
                    // X.509 structures carry SM2 signatures as a DER SEQUENCE of r and s, which is
                    // why the DER form is used rather than raw bytes.
                    return sm2.signWithDer(stream.toByteArray());
                }
            });

            // generate result and return
            return new CertificateRequest(csr, sm2.getVK());
        }

        // -- Gets ----------------------------------------------------------------------------------------------------

        /**
         * get X500Builder
         * @return X500Builder
         */
        X500NameBuilder getX500NameBuilder() {
            // This returns the live builder, so changes made through it affect every later build.
            return x500NameBuilder;
        }

        /**
         * get ExtensionsGenerator
         * @return ExtensionsGenerator
         */
        ExtensionsGenerator getGenerator() {
            // This returns the live generator, so extensions added through it appear in every
            // later build.
            return generator;
        }
    }
}
