/*
 * Exercises CertificateRequest, Certificate and PKCS7Signature with SM2 and RSA keys. CSRs are
 * written as PEM, reloaded with their key, self-signed into a CA and used to issue leaf
 * certificates. Certificates and keys are stored as PEM pairs and as PKCS#12 and read back. PKCS#7
 * signatures are made from a PKCS#12 in attached and detached form. Every certificate here is
 * valid for DAY milliseconds.
 */
package io.soft.algorithm.api;

import cfca.sadk.x509.certificate.TestCertificates;
import io.soft.algorithm.exception.AlgorithmCallingException;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

import static org.junit.jupiter.api.Assertions.*;

class CertificateTest {

    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000, with the last factor a long so the
     * product is computed as long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Builds a CSR with the given CN and country CN; with extensions it adds digital-signature key
     * usage and a localhost DNS subject alternative name. key has to be SM2 or RSA, since anything
     * else goes to the RSA cast.
     */
    private static CertificateRequest request(String cn, Object key, boolean extensions) {
        CertificateRequest.Builder builder = new CertificateRequest.Builder().addCommonName(cn).addCountry("CN");
        if (extensions) {
            builder.keyUsageExtension(new KeyUsage(KeyUsage.digitalSignature))
                    .subjectAlternativeNameExtension(new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        }
        return key instanceof SM2 ? builder.build((SM2) key) : builder.build((RSA) key);
    }

    @Test
    void csrSelfSignAndIssue() throws Exception {
        // Each pass runs the whole flow once with an SM2 CA and once with an RSA 2048 CA with
        // public exponent 65537.
        for (Object caKey : new Object[]{SM2.newInstance(), RSA.newInstance(2048, 65537)}) {
            CertificateRequest caRequest = request("ca", caKey, false);
            assertTrue(caRequest.getCsrAsPEM().startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
            ByteArrayOutputStream keyPem = new ByteArrayOutputStream();
            caRequest.storeKey(keyPem);
            // Reloads from the PEM CSR and the stored key with a null password, so the CA below is
            // built from the round-tripped request.
            CertificateRequest reloaded = CertificateRequest.getInstance(
                    new ByteArrayInputStream(caRequest.getCsrAsPEM().getBytes(StandardCharsets.US_ASCII)),
                    new ByteArrayInputStream(keyPem.toByteArray()), null);
            Certificate ca = Certificate.getInstanceWithSelfSign(reloaded, DAY);
            X509Certificate caCert = ca.getCertificate();
            // A self-signed certificate verifies against its own public key, using the provider
            // named by Certificate.PROVIDER.
            caCert.verify(caCert.getPublicKey(), Certificate.PROVIDER);

            Object leafKey = caKey instanceof SM2 ? SM2.newInstance() : RSA.newInstance(2048, 65537);
            // The leaf uses the same algorithm as its CA and is issued with false as the third
            // argument; it then reports basic constraints -1, meaning not a CA, and carries the
            // SAN from its request.
            Certificate leaf = ca.signCertificate(request("leaf", leafKey, true), DAY, false);
            leaf.getCertificate().verify(caCert.getPublicKey(), Certificate.PROVIDER);
            assertEquals(-1, leaf.getCertificate().getBasicConstraints());
            assertNotNull(leaf.getCertificate().getSubjectAlternativeNames());
        }
    }

    @Test
    void storeAndLoad() throws Exception {
        Certificate ca = Certificate.getInstanceWithSelfSign(request("ca", SM2.newInstance(), true), DAY);
        // The PEM pair is tried with a null password and with a real one.
        for (char[] password : new char[][]{null, "pass".toCharArray()}) {
            ByteArrayOutputStream cert = new ByteArrayOutputStream();
            ByteArrayOutputStream key = new ByteArrayOutputStream();
            ca.store(cert, key, password);
            Certificate loaded = Certificate.getInstance(new ByteArrayInputStream(cert.toByteArray()),
                    new ByteArrayInputStream(key.toByteArray()), password);
            SM2 sm2 = loaded.asSM2();
            // Signing with the loaded key and verifying with the original shows the key pair
            // survived the round trip.
            assertTrue(ca.asSM2().verify(sm2.sign(new byte[]{1}), new byte[]{1}));
        }
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        // The two-argument store writes one PKCS#12 stream holding both certificate and key under
        // pw.
        ca.store(p12, "pw".toCharArray());
        Certificate loaded = Certificate.getInstance(new ByteArrayInputStream(p12.toByteArray()), "pw".toCharArray());
        assertEquals(ca.getCertificate(), loaded.getCertificate());

        Certificate other = Certificate.getInstanceWithSelfSign(request("other", SM2.newInstance(), false), DAY);
        // Pairing ca's certificate with other's private key must fail, so getInstance checks that
        // key and certificate belong together.
        assertThrows(AlgorithmCallingException.class,
                () -> Certificate.getInstance(ca.getCertificate(), other.asSM2().getVK()));

        // an RSA pair as the platform's own factories read it
        RSA rsa = RSA.newInstance(2048, 65537);
        // The certificate is re-read by the platform's X.509 CertificateFactory and the key by its
        // RSA KeyFactory from PKCS#8 bytes, so getInstance receives JDK objects instead of the
        // library's own.
        X509Certificate platform = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Certificate.getInstanceWithSelfSign(request("rsa", rsa, false), DAY).getCertificate().getEncoded()));
        assertNotNull(Certificate.getInstance(platform, KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(rsa.getPrivateKey()))).asRSA());
    }

    @Test
    void pkcs7SignAndVerify() throws Exception {
        byte[] data = "signed content".getBytes(StandardCharsets.UTF_8);
        byte[] other = "other content".getBytes(StandardCharsets.UTF_8);
        for (Object key : new Object[]{SM2.newInstance(), RSA.newInstance(2048, 65537)}) {
            Certificate cert = Certificate.getInstanceWithSelfSign(request("signer", key, false), DAY);
            ByteArrayOutputStream p12 = new ByteArrayOutputStream();
            cert.store(p12, "pw".toCharArray());
            // true embeds data in the signature, so verify needs only the signature; false leaves
            // it out, verify must then be given the data, and other content fails.
            byte[] attached = PKCS7Signature.sign(new ByteArrayInputStream(p12.toByteArray()), "pw", data, DigestAlg.SHA256, true);
            assertTrue(PKCS7Signature.verify(attached));
            byte[] detached = PKCS7Signature.sign(new ByteArrayInputStream(p12.toByteArray()), "pw", data, DigestAlg.SHA256, false);
            assertTrue(PKCS7Signature.verify(detached, data));
            assertFalse(PKCS7Signature.verify(detached, other));
        }

        // a P-256 key in the pfx
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", Certificate.PROVIDER);
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ec = generator.generateKeyPair();
        KeyStore store = KeyStore.getInstance("PKCS12", Certificate.PROVIDER);
        // load(null, null) initialises an empty key store, which KeyStore requires before any
        // entry is set.
        store.load(null, null);
        store.setKeyEntry("ec", ec.getPrivate(), "pw".toCharArray(), new java.security.cert.Certificate[]{
                CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                        TestCertificates.certificate("CN=ec", ec, "CN=ec", ec, 1, 0, null)))});
        ByteArrayOutputStream pfx = new ByteArrayOutputStream();
        store.store(pfx, "pw".toCharArray());
        assertTrue(PKCS7Signature.verify(PKCS7Signature.sign(new ByteArrayInputStream(pfx.toByteArray()), "pw", data,
                DigestAlg.SHA256, false), data));

        // signed data that carries no signer
        CMSSignedDataGenerator none = new CMSSignedDataGenerator();
        assertFalse(PKCS7Signature.verify(none.generate(new CMSProcessableByteArray(data), true).getEncoded()));
        assertFalse(PKCS7Signature.verify(none.generate(new CMSProcessableByteArray(data), false).getEncoded(), data));
    }
}
