/*
 * Holds an X.509 certificate, a private key, or both, and turns them into RSA or SM2 signing and
 * encryption objects for the rest of the API. The static factories load the pair from PEM streams,
 * from a PKCS#12 store or from existing key objects, and new certificates can be issued from a
 * certificate request, either self-signed or signed by this instance acting as issuer. Issuing
 * goes through an anonymous BouncyCastle ContentSigner that buffers the to-be-signed bytes and
 * passes them to the RSA or SM2 wrapper chosen by the key's algorithm name. Instances never change
 * after construction, and the store methods write the pair back out as PEM or PKCS#12.
 */
package io.soft.algorithm.api;

import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * 证书和私钥的封装
 *
 */
public final class Certificate {

    /**
     * Algorithm provider
     */
    public static final Provider PROVIDER = new BouncyCastleProvider();

    /**
     * Null when the instance holds only a private key; in signCertificate this field is the issuer
     * certificate whose subject becomes the new certificate's issuer name.
     */
    private final X509Certificate certificate;

    /**
     * Null when only a certificate was loaded; asRSA and asSM2 then build public-only wrappers,
     * and signCertificate has no key to sign with.
     */
    private final PrivateKey privateKey;

    /**
     * Stores both references as given; the presence and matching checks are done by the factories,
     * not here.
     */
    private Certificate(X509Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    /**
     * 通过证书和私钥实例化一个新的Certificate，Either certificate or privateKey can be null，
     * 但不能同时为空
     *
     * @param certificate 证书
     * @param privateKey  私钥
     * @return Certificate instance
     */
    public static Certificate getInstance(X509Certificate certificate, PrivateKey privateKey) {
        // A pair with both halves missing could do nothing, so it is refused outright.
        if (null == certificate && null == privateKey) {
            throw new AlgorithmCallingException("Both certificate and privateKey was null");
        }

        // Only a complete pair is checked against itself; a lone certificate or lone key is
        // accepted without checks, and valid throws AlgorithmCallingException when the key does
        // not belong to the certificate.
        if (null != certificate && null != privateKey) {
            valid(certificate, privateKey);
        }

        return new Certificate(certificate, privateKey);
    }

    /**
     * 加载证书和私钥，如果私钥未加密；密码传倒null
     *
     * @param certificateStream 证书输入流，pem格式
     * @param privateKeyStream  私钥输入流
     * @param password          私钥加密密码
     * @return Certificate instance
     */
    public static Certificate getInstance(InputStream certificateStream, InputStream privateKeyStream,
                                          char[] password) {
        // At least one stream must be present; a null stream simply leaves that half of the pair
        // empty.
        Checker.check(certificateStream != null || privateKeyStream != null, "Cert and privateKey can not both null.");

        try {
            X509Certificate certificate = null;
            if (null != certificateStream) {
                // The explicit PROVIDER makes BouncyCastle parse the certificate without needing
                // it registered with the JCA.
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", PROVIDER);
                certificate = (X509Certificate) certificateFactory.generateCertificate(certificateStream);
            }

            if (null != privateKeyStream) {
                // Only the first PEM block is read, and its header label is not looked at, so the
                // content is taken as PKCS#8 in both branches below.
                PemReader reader = new PemReader(new InputStreamReader(privateKeyStream));
                byte[] encoded = reader.readPemObject().getContent();
                PrivateKeyInfo asn1PrivateKey;

                // A null password means the block holds a plain PrivateKeyInfo; any non-null
                // password, even an empty array, makes it parse as an encrypted PKCS#8 structure
                // and decrypt, so a plain key given a password fails here.
                if (password == null) {
                    // Not encrypted
                    asn1PrivateKey = PrivateKeyInfo.getInstance(encoded);
                } else {
                    PKCS8EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = new PKCS8EncryptedPrivateKeyInfo(encoded);
                    asn1PrivateKey =
                            encryptedPrivateKeyInfo
                                    .decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(PROVIDER)
                                            .build(password));
                }

                // The algorithm OID inside the PKCS#8 structure picks the KeyFactory, so RSA and
                // EC keys load through one path without the caller naming the type; the structure
                // is re-encoded as DER for the key spec.
                KeyFactory keyFactory =
                        KeyFactory.getInstance(asn1PrivateKey.getPrivateKeyAlgorithm().getAlgorithm().getId(), PROVIDER);
                PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(asn1PrivateKey.getEncoded(
                        ASN1Encoding.DER)));
                // Unlike the key-object overload, this path does not call valid, so a certificate
                // and key from separate streams are paired as they are.
                return new Certificate(certificate, privateKey);
            }

            return new Certificate(certificate, null);

        } catch (Exception e) {
            // Parse errors, a wrong password and unknown algorithms all reach the caller as
            // AlgorithmCallingException with the original exception as cause.
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    /**
     * 加载一个pkcs#12格式的证书和私钥
     *
     * @param p12Stream p12二进制数据
     * @param password  密码
     * @return Certificate instance
     */
    public static Certificate getInstance(InputStream p12Stream, char[] password) {
        Checker.check(null != p12Stream, "Illegal parameter `p12`, must not be null");
        Checker.check(null != password, "Illegal parameter `password`, must not be null");

        try {
            // The one password both opens the store and unlocks each key entry below, so a store
            // whose key password differs from its store password fails to load a key.
            KeyStore keyStore = KeyStore.getInstance("PKCS12", PROVIDER);
            keyStore.load(p12Stream, password);
            Enumeration<String> aliases = keyStore.aliases();
            // The first alias holding a private key wins; certificate-only entries are skipped and
            // any later key entries are ignored.
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Key key = keyStore.getKey(alias, password);
                if (key instanceof PrivateKey) {
                    java.security.cert.Certificate[] chain = keyStore.getCertificateChain(alias);
                    // chain[0] is the entry's own certificate, the leaf of its chain; this pair is
                    // not passed through valid.
                    return new Certificate((X509Certificate) chain[0], (PrivateKey) key);
                }
            }

            // Thrown inside the try, so the catch below wraps it once more with the same message.
            throw new AlgorithmCallingException("Can not load private key and certificate from stream.");
        } catch (Exception e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    /**
     * 自签名证书
     *
     * @param request 请求证书申请请求
     * @param validate ca证书的有效期时间，单位毫秒
     * @return Certificate
     */
    static Certificate getInstanceWithSelfSign(CertificateRequest request, long validate) {
        try {
            // validate is a duration in milliseconds added to the current time, e.g.
            // 31_536_000_000 gives a certificate valid for 365 days.
            Checker.check(validate > 0, "Illegal parameter `validate`, must be positive integer");
            Checker.check(null != request, "Illegal parameter `request`, must not be null");
            Checker.check(null != request.getPrivateKey(), "Illegal parameter `request`, must contain private key");

            // The CSR's own signature proves its author holds the private key for the enclosed
            // public key; a CSR failing it is refused before anything is built.
            PKCS10CertificationRequest csr = request.getCsr();
            final boolean valid =
                    csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(PROVIDER).build(csr.getSubjectPublicKeyInfo()));
            Checker.check(valid, "CSR signature invalid");

            PrivateKey privateKey = request.getPrivateKey();
            SecureRandom rd = new SecureRandom();
            // Issuer and subject are both the CSR subject, which is what makes the result
            // self-signed; the serial is a random non-negative 128-bit number, and validity runs
            // from now to now plus validate, e.g. validate 86_400_000 ends one day later.
            X509v3CertificateBuilder certificateBuilder =
                    new X509v3CertificateBuilder(csr.getSubject(), new BigInteger(128, rd), new Date(),
                            new Date(System.currentTimeMillis() + validate), Locale.ENGLISH, csr.getSubject(),
                            csr.getSubjectPublicKeyInfo());

            // Each extensionRequest attribute's first value is read as an Extensions set and every
            // extension in it is copied with its criticality; the builder refuses a second
            // extension with the same OID, so a CSR that already asks for basicConstraints or
            // subjectKeyIdentifier fails at the additions below.
            Attribute[] attributes = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
            for (Attribute attribute : attributes) {
                Extensions extensions = Extensions.getInstance(attribute.getAttributeValues()[0]);
                Enumeration<ASN1ObjectIdentifier> oids = extensions.oids();

                while (oids.hasMoreElements()) {
                    ASN1ObjectIdentifier next = oids.nextElement();
                    Extension extension = extensions.getExtension(next);
                    certificateBuilder.addExtension(extension);
                }
            }

            X509Certificate certificate;
            // SHA-1 over the encoded SubjectPublicKeyInfo yields the 20-byte subject key
            // identifier; signCertificate derives its authority key identifier the same way from
            // the issuer's public key, so the two identifiers line up.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // Add CA extension
            certificateBuilder.addExtension(new Extension(Extension.basicConstraints, true,
                    new BasicConstraints(true).getEncoded()));
            // The CA flag is marked critical, so verifiers that do not understand basicConstraints
            // must reject the certificate rather than ignore it.
            certificateBuilder.addExtension(new Extension(Extension.subjectKeyIdentifier, false,
                    new SubjectKeyIdentifier(digest.digest(csr.getSubjectPublicKeyInfo()
                            .getEncoded())).getEncoded()));
            // Check private key type
            if (privateKey.getAlgorithm().equalsIgnoreCase("RSA")) {
                // The cast needs an RSA CRT key; every non-RSA key goes to the SM2 branch and must
                // then be a BCECPrivateKey, otherwise the cast fails and is wrapped below.
                final RSA rsa = new RSA(null, ((RSAPrivateCrtKey)privateKey));
                // The builder writes the DER-encoded TBSCertificate into getOutputStream and then
                // calls getSignature once, so the buffer holds exactly the signed bytes; the
                // identifier returned must name the algorithm getSignature really uses, since it
                // is embedded in the certificate.
                X509CertificateHolder holder = certificateBuilder.build(new ContentSigner() {
                    private final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    @Override
                    public AlgorithmIdentifier getAlgorithmIdentifier() {
                        return new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
                    }

                    @Override
                    public OutputStream getOutputStream() {
                        return stream;
                    }

                    @Override
                    public byte[] getSignature() {
                        // Signs the buffered bytes with SHA-256 as digest, matching
                        // sha256WithRSAEncryption above.
                        return rsa.sign(stream.toByteArray(), DigestAlg.SHA256);
                    }
                });
                // Convert to X509Certificate
                certificate = new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(holder);
            } else {
                // Same ContentSigner pattern as the RSA branch, with the EC key wrapped as SM2.
                final SM2 sm2 = new SM2(null, ((BCECPrivateKey)privateKey));
                X509CertificateHolder holder = certificateBuilder.build(new ContentSigner() {
                    private final ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    @Override
                    public AlgorithmIdentifier getAlgorithmIdentifier() {
                        return new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
                    }

                    @Override
                    public OutputStream getOutputStream() {
                        return stream;
                    }

                    @Override
                    public byte[] getSignature() {
                        // The SM2 signature is returned DER-encoded, the form a certificate signed
                        // with sm2sign_with_sm3 carries.
                        return sm2.signWithDer(stream.toByteArray());
                    }
                });
                // Convert to X509Certificate
                certificate = new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(holder);
            }

            // The new certificate is paired with the CSR's private key, so the result can itself
            // act as issuer for signCertificate.
            return new Certificate(certificate, privateKey);
        } catch (Exception e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    /**
     * Sign specified certificate request to endpoint certificate, if want to create a sub ca certificate
     * set isCA true
     *
     * @param request  Specified certificate request
     * @param validate Validity of the certificate in milliseconds
     * @param isCA     Whether want to create a ca certificate
     * @return endpoint certificate
     */
    Certificate signCertificate(CertificateRequest request, long validate, boolean isCA) {
        try {
            // Same duration rule as getInstanceWithSelfSign: milliseconds from now.
            Checker.check(validate > 0, "Illegal parameter `validate`, must be positive integer");
            Checker.check(null != request, "Illegal parameter `request`, must not be null");

            // The CSR signature is checked first, so a request whose signature does not verify
            // never reaches the signer.
            PKCS10CertificationRequest csr = request.getCsr();
            final boolean valid =
                    csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(PROVIDER).build(csr.getSubjectPublicKeyInfo()));
            Checker.check(valid, "CSR signature invalid");

            SecureRandom rd = new SecureRandom();
            // The issuer name is this instance's certificate subject, read from the field because
            // the local of the same name is declared later; a key-only instance has no
            // certificate, and the resulting NullPointerException is wrapped below.
            X509v3CertificateBuilder certificateBuilder =
                    new X509v3CertificateBuilder(X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()),
                            new BigInteger(128, rd), new Date(), new Date(System.currentTimeMillis() + validate),
                            Locale.ENGLISH, csr.getSubject(), csr.getSubjectPublicKeyInfo());

            // Requested extensions are copied exactly as in getInstanceWithSelfSign, with the same
            // refusal of duplicate OIDs.
            Attribute[] attributes = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
            for (Attribute attribute : attributes) {
                Extensions extensions = Extensions.getInstance(attribute.getAttributeValues()[0]);
                Enumeration<ASN1ObjectIdentifier> oids = extensions.oids();

                while (oids.hasMoreElements()) {
                    ASN1ObjectIdentifier next = oids.nextElement();
                    Extension extension = extensions.getExtension(next);
                    certificateBuilder.addExtension(extension);
                }
            }

            X509Certificate certificate;
            // digest() resets the MessageDigest after each call, so one instance serves both key
            // identifiers; basicConstraints follows isCA, critical CA:true for a sub-CA and
            // non-critical CA:false for an end-entity certificate.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // Add CA extension
            certificateBuilder.addExtension(new Extension(Extension.basicConstraints, isCA,
                    new BasicConstraints(isCA).getEncoded()));
            certificateBuilder.addExtension(new Extension(Extension.subjectKeyIdentifier, false,
                    new SubjectKeyIdentifier(digest.digest(csr.getSubjectPublicKeyInfo()
                            .getEncoded())).getEncoded()));
            // Only end-entity certificates get the server and client authentication usages and an
            // AuthorityKeyIdentifier; a sub-CA certificate gets neither.
            if (!isCA) {
                // Not ca child certificate
                certificateBuilder.addExtension(new Extension(Extension.extendedKeyUsage, false,
                        new ExtendedKeyUsage(new KeyPurposeId[] {KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth}).getEncoded()));
                // this.certificate is needed here because the local certificate is still
                // unassigned; hashing the issuer's encoded public key gives the same value as the
                // subject key identifier written by getInstanceWithSelfSign for that issuer.
                certificateBuilder.addExtension(new Extension(Extension.authorityKeyIdentifier, false,
                        new AuthorityKeyIdentifier(digest.digest(this.certificate.getPublicKey().getEncoded())).getEncoded()));
            }

            // Check private key type
            if (privateKey.getAlgorithm().equalsIgnoreCase("RSA")) {
                // The issuer's key, not the requester's, chooses the signature algorithm, so an
                // RSA issuer signs with sha256WithRSAEncryption even for an SM2 request; a null
                // issuer key fails the algorithm check and is wrapped below.
                final RSA rsa = new RSA(null, ((RSAPrivateCrtKey) privateKey));
                // Same buffering signer as in getInstanceWithSelfSign, feeding the issuer's RSA
                // key.
                X509CertificateHolder holder = certificateBuilder.build(new ContentSigner() {
                    private final ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    @Override
                    public AlgorithmIdentifier getAlgorithmIdentifier() {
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
                // Convert to X509Certificate
                certificate = new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(holder);
            } else {
                // Non-RSA issuer keys must be BCECPrivateKey and sign with SM2 over the buffered
                // TBSCertificate.
                final SM2 sm2 = new SM2(null, ((BCECPrivateKey) privateKey));
                X509CertificateHolder holder = certificateBuilder.build(new ContentSigner() {
                    private final ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    @Override
                    public AlgorithmIdentifier getAlgorithmIdentifier() {
                        return new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
                    }

                    @Override
                    public OutputStream getOutputStream() {
                        return stream;
                    }

                    @Override
                    public byte[] getSignature() {
                        return sm2.signWithDer(stream.toByteArray());
                    }
                });
                // Convert to X509Certificate
                certificate = new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(holder);
            }

            // The result pairs the new certificate with the request's private key, which may be
            // null; this issuer instance is unchanged and no valid check runs.
            return new Certificate(certificate, request.getPrivateKey());
        } catch (Exception e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    /**
     * The algorithm comes from the certificate's public key when present, else from the private
     * key; "EC" in any case gives an SM2 envelope and "RSA" an RSA envelope with PKCS1Padding,
     * e.g. an RSA certificate yields asRSA() with PKCS1Padding.
     */
    public DigitalEnvelope asDigitalEnvelope(SymmetricAlg symmetricAlg, int mode) {
        final String algorithm;
        if (null != certificate) {
            algorithm = certificate.getPublicKey().getAlgorithm();
        } else {
            algorithm = privateKey.getAlgorithm();
        }
        if ("EC".equalsIgnoreCase(algorithm)) {
           return DigitalEnvelope.newInstance(asSM2(), symmetricAlg, mode);
        } else if ("RSA".equalsIgnoreCase(algorithm)) {
            return DigitalEnvelope.newInstance(asRSA(), RSAPadding.PKCS1Padding, symmetricAlg, mode);
        }

        throw new AlgorithmCallingException("Can not support algorithm " + algorithm);
    }

    /**
     * RSA-only overload with a caller-chosen padding; an EC pair throws here even though the
     * overload without padding accepts it.
     */
    public DigitalEnvelope asDigitalEnvelope(SymmetricAlg symmetricAlg, int mode, RSAPadding rsaPadding) {
        Checker.check(null != rsaPadding, "Illegal parameter 'padding' can not be null.");

        final String algorithm;
        if (null != certificate) {
            algorithm = certificate.getPublicKey().getAlgorithm();
        } else {
            algorithm = privateKey.getAlgorithm();
        }

        if ("RSA".equalsIgnoreCase(algorithm)) {
            return DigitalEnvelope.newInstance(asRSA(), rsaPadding, symmetricAlg, mode);
        }

        throw new AlgorithmCallingException("Can not support algorithm " + algorithm);
    }

    /**
     * Builds the SM2 wrapper from whichever halves are present, passing null for the missing one;
     * the name comparison here is case-sensitive "EC", unlike asDigitalEnvelope.
     */
    public SM2 asSM2() {
        if (null != certificate && null == privateKey) {
            PublicKey publicKey = certificate.getPublicKey();
            if (!"EC".equals(publicKey.getAlgorithm())) {
                throw new AlgorithmCallingException("Algorithm can not match, expected SM2 but " + publicKey.getAlgorithm());
            }
            return new SM2((BCECPublicKey) publicKey, null);
        } else if (null == certificate && null != privateKey) {
            if (!"EC".equals(privateKey.getAlgorithm())) {
                throw new AlgorithmCallingException("Algorithm can not match, expected SM2 but " + privateKey.getAlgorithm());
            }

            return new SM2(null, (BCECPrivateKey) privateKey);
        } else if (null != certificate) {
            // With both halves only the private key's algorithm is checked; the certificate's key
            // is cast directly, and because this method has no try, a ClassCastException reaches
            // the caller unwrapped.
            if (!"EC".equals(privateKey.getAlgorithm())) {
                throw new AlgorithmCallingException("Algorithm can not match, expected SM2 but " + privateKey.getAlgorithm());
            }

            PublicKey publicKey = certificate.getPublicKey();
            return new SM2((BCECPublicKey) publicKey, (BCECPrivateKey) privateKey);
        }

        // Reached only when both fields are null.
        throw new AlgorithmCallingException("certificate and private was null");
    }

    /**
     * Mirrors asSM2 for RSA, requiring the name "RSA" exactly and a CRT private key.
     */
    public RSA asRSA() {
        if (null != certificate && null == privateKey) {
            if (!"RSA".equals(certificate.getPublicKey().getAlgorithm())) {
                throw new AlgorithmCallingException("Algorithm can not match, expected RSA but " + certificate.getPublicKey().getAlgorithm());
            }
            RSAPublicKey rsaPublicKey = (RSAPublicKey) certificate.getPublicKey();
            return new RSA(rsaPublicKey, null);
        } else if (null == certificate && null != privateKey) {
            if (!"RSA".equals(privateKey.getAlgorithm())) {
                throw new AlgorithmCallingException("Algorithm can not match, expected RSA but " + privateKey.getAlgorithm());
            }

            // A private key that is RSA but not RSAPrivateCrtKey fails this cast with
            // ClassCastException.
            return new RSA(null, (RSAPrivateCrtKey) privateKey);
        } else if (null != certificate) {
            if (!"RSA".equals(privateKey.getAlgorithm())) {
                throw new AlgorithmCallingException("Algorithm can not match, expected RSA but " + privateKey.getAlgorithm());
            }
            RSAPublicKey rsaPublicKey = (RSAPublicKey) certificate.getPublicKey();
            return new RSA(rsaPublicKey, (RSAPrivateCrtKey) privateKey);
        }

        throw new AlgorithmCallingException("certificate and private was null");
    }

    /**
     * Confirms that a key belongs to a certificate by recomputing the public part from the private
     * key; a missing half is not an error and returns silently.
     */
    static void valid(X509Certificate certificate, PrivateKey privateKey) {
        if (null == certificate || null == privateKey) {
            return;
        }
        try {
            PublicKey publicKey = certificate.getPublicKey();
            String algorithm = publicKey.getAlgorithm();
            // The CRT form carries the public exponent, so a pair matches when both n and e equal
            // the certificate's; e.g. a key with the right modulus but e = 3 against a certificate
            // with e = 65537 fails the second check.
            if (publicKey instanceof RSAPublicKey) {
                RSAPublicKey rsaPublic = (RSAPublicKey) publicKey;
                // The cast requires the private key to be an RSA CRT key whenever the certificate
                // holds an RSA key; any other type fails the cast and is rethrown as
                // AlgorithmCallingException.
                RSAPrivateCrtKey rsaPrivateKey = (RSAPrivateCrtKey) privateKey;
                BigInteger modulus = rsaPrivateKey.getModulus();
                BigInteger publicExponent = rsaPrivateKey.getPublicExponent();

                boolean modulusMatches = modulus.equals(rsaPublic.getModulus());
                boolean exponentMatches = publicExponent.equals(rsaPublic.getPublicExponent());
                Checker.check(modulusMatches, "The modulus of the private key and the public key in the certificate do not match");
                Checker.check(exponentMatches, "The public exponent of the private key and the public key in the certificate do not match");
            } else if (publicKey instanceof BCECPublicKey) {
                // Recomputes the public point Q = d·G from the private scalar; getDetachedPoint
                // yields a normalized point, which getAffineXCoord and getAffineYCoord need.
                BCECPrivateKey key = (BCECPrivateKey) privateKey;
                ECPoint computed = key.getParameters().getG().multiply(key.getD()).getDetachedPoint();

                ECPublicKey certDecodePublicKey = (ECPublicKey) publicKey;
                java.security.spec.ECPoint w = certDecodePublicKey.getW();
                // The x and y coordinates are compared separately, so the error names which
                // coordinate differs.
                boolean flag = computed.getAffineXCoord().toBigInteger().equals(w.getAffineX());
                Checker.check(flag, "The x of public key can not match");

                flag = computed.getAffineYCoord().toBigInteger().equals(w.getAffineY());
                Checker.check(flag, "The y of public key can not match");
            } else {
                // Any other certificate key type, e.g. DSA, is refused.
                throw new AlgorithmCallingException("Can not support algorithm " + algorithm);
            }
        } catch (Exception e) {
            // Checker failures and casts such as an EC certificate with an RSA key also arrive as
            // AlgorithmCallingException.
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    /**
     * Writes each half that is present and has a stream; either stream may be null to skip that
     * half, and writers are flushed but not closed, so closing the streams is left to the caller.
     */
    public void store(OutputStream certStream, OutputStream keyStream, char[] password) {
        try {
            if (null != certStream && null != certificate) {
                // PEM格式
                PemWriter certWriter = new PemWriter(new OutputStreamWriter(certStream));
                // The certificate is written as a PEM block labelled CERTIFICATE around its DER
                // encoding.
                certWriter.writeObject(new PemObject("CERTIFICATE", certificate.getEncoded()));
                certWriter.flush();
            }

            if (null != keyStream && null != privateKey) {
                // Write private key as PKCS#8 PEM
                PemWriter keyWriter = new PemWriter(new OutputStreamWriter(keyStream));
                // A null or empty password writes an unencrypted PKCS#8 PEM; otherwise AES-128-CBC
                // encryption is used. The stream getInstance treats any non-null password as
                // encrypted, so a key stored with an empty password must be read back with null.
                if (null != password && password.length > 0) {
                    // Encrypt private key
                    keyWriter.writeObject(new PKCS8Generator(PrivateKeyInfo.getInstance(privateKey.getEncoded()),
                            new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_128_CBC).setProvider(PROVIDER)
                                    .setPasssword(password).build()));
                } else {
                    keyWriter.writeObject(new PKCS8Generator(PrivateKeyInfo.getInstance(privateKey.getEncoded()), null));
                }
                keyWriter.flush();

            }
        } catch (Exception e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    /**
     * Writes a PKCS#12 store with a single entry under alias "1", protected by one password for
     * both store and key, the layout getInstance(InputStream, char[]) reads; load(null) creates
     * the empty store that setKeyEntry requires, and the chain holds only this certificate.
     */
    public void store(OutputStream out, char[] password) {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12", PROVIDER);
            keyStore.load(null);
            keyStore.setKeyEntry("1", privateKey, password, new java.security.cert.Certificate[] {certificate});
            keyStore.store(out, password);
        } catch (Exception e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    /**
     * May return null when the instance was built from a private key alone.
     */
    public X509Certificate getCertificate() {
        return certificate;
    }
}
