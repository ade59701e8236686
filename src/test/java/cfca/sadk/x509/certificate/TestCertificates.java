/*
 * Generates RSA and SM2 keys, signs X.509 certificates and CRLs with BouncyCastle, and writes PEM
 * key files for the cfca and client tests. certificate and crl both pick the signature algorithm
 * from the issuer key through algorithm. sm2Files combines sm2KeyPair, certificate and sm2File
 * into a ready key file and certificate file.
 */
package cfca.sadk.x509.certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

/**
 * Keys, certificates and CRLs made with BouncyCastle for the cfca tests.
 */
public final class TestCertificates {

    /**
     * One provider instance is passed explicitly to every call, so it is never registered
     * globally.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * One day in milliseconds; the long suffix keeps the product from overflowing int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private TestCertificates() {
    }

    public static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BC);
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * An EC key on the sm2p256v1 curve; its algorithm name is not "RSA", so algorithm() chooses
     * SM3withSM2 for it.
     */
    public static KeyPair sm2KeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    /**
     * Every key that is not RSA is taken as SM2.
     */
    private static String algorithm(KeyPair signer) {
        return signer.getPublic().getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SM3withSM2";
    }

    /**
     * A certificate for subject's key, issued by issuerName with issuerKey; a CA when crlPoint is null.
     */
    public static byte[] certificate(String subject, KeyPair subjectKey, String issuerName, KeyPair issuerKey,
                                     long serial, long validFromNow, String crlPoint) throws Exception {
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        // The validity runs from one day before now plus validFromNow until one day after it: an
        // offset of 0 gives yesterday to tomorrow, and −5 days gives −6 to −4 days, so the
        // certificate has already expired.
        Date start = new Date(System.currentTimeMillis() + validFromNow - DAY);
        // Basic constraints are critical and mark a CA exactly when crlPoint is null; only
        // end-entity certificates get a distribution point.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuerName), BigInteger.valueOf(serial),
                start, new Date(start.getTime() + 2 * DAY), new X500Name(subject), subjectKey.getPublic())
                .addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(subjectKey.getPublic()))
                .addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuerKey.getPublic()))
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(crlPoint == null));
        if (crlPoint != null) {
            GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlPoint));
            builder.addExtension(Extension.cRLDistributionPoints, false,
                    new CRLDistPoint(new DistributionPoint[]{new DistributionPoint(new DistributionPointName(names), null, null)}));
        }
        // Signed with the issuer's private key, so the issuerName text and issuerKey must match
        // for a real chain.
        return builder.build(new JcaContentSignerBuilder(algorithm(issuerKey)).setProvider(BC).build(issuerKey.getPrivate())).getEncoded();
    }

    /**
     * An .sm2 key file: the certificate and its password-encrypted PKCS#8 private key in one PEM file.
     */
    public static void sm2File(java.nio.file.Path file, byte[] certificate, KeyPair key, String password) throws Exception {
        // The certificate is written first, followed by the private key as encrypted PKCS#8 under
        // AES-128-CBC with the given password.
        try (org.bouncycastle.openssl.jcajce.JcaPEMWriter writer = new org.bouncycastle.openssl.jcajce.JcaPEMWriter(
                java.nio.file.Files.newBufferedWriter(file))) {
            writer.writeObject(new org.bouncycastle.util.io.pem.PemObject("CERTIFICATE", certificate));
            writer.writeObject(new org.bouncycastle.openssl.jcajce.JcaPKCS8Generator(key.getPrivate(),
                    new org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder(
                            org.bouncycastle.openssl.PKCS8Generator.AES_128_CBC).setProvider(BC)
                            .setPassword(password.toCharArray()).build()));
        }
    }

    /**
     * A self-signed SM2 certificate in a file, and its .sm2 key file with the password "pass": {key file, cert file}.
     */
    public static String[] sm2Files(java.nio.file.Path dir, String subject) throws Exception {
        KeyPair key = sm2KeyPair();
        byte[] cert = certificate(subject, key, subject, key, 9, 0, null);
        // Both file names come from subject.hashCode(), so a second call with the same subject in
        // the same folder overwrites the first pair.
        java.nio.file.Path keyFile = dir.resolve(subject.hashCode() + ".sm2");
        java.nio.file.Path certFile = dir.resolve(subject.hashCode() + ".cer");
        sm2File(keyFile, cert, key, "pass");
        java.nio.file.Files.write(certFile, cert);
        return new String[]{keyFile.toString(), certFile.toString()};
    }

    /**
     * With no serials given, the CRL lists nothing; each serial given is entered as revoked now
     * for key compromise.
     */
    public static byte[] crl(String issuerName, KeyPair issuerKey, long... revoked) throws Exception {
        // Only thisUpdate is set to now; no nextUpdate is added.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name(issuerName), new Date());
        for (long serial : revoked) {
            builder.addCRLEntry(BigInteger.valueOf(serial), new Date(), CRLReason.keyCompromise);
        }
        return builder.build(new JcaContentSignerBuilder(algorithm(issuerKey)).setProvider(BC).build(issuerKey.getPrivate())).getEncoded();
    }
}
