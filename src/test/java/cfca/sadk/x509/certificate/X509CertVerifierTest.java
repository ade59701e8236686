/*
 * Tests X509CertVerifier's static checks: signatures against a trust map loaded from CA files,
 * validity dates, revocation from a CRL file, and revocation from a CRL read over LDAP from an
 * in-memory directory. The trust map is shared static state, so it is cleared after each test.
 */
package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.PKIException;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;

import static cfca.sadk.x509.certificate.TestCertificates.*;
import static org.junit.jupiter.api.Assertions.*;

class X509CertVerifierTest {

    /**
     * One CA name serves the RSA and the SM2 CA; the signer key decides which algorithm is used.
     */
    private static final String CA = "CN=Test CA,O=Test,C=CN";
    private static final long DAY = 24 * 3600 * 1000L;

    @AfterEach
    void clear() {
        // Without this, CAs added by one test would still be trusted in the next.
        X509CertVerifier.clearTrustCertsMap();
    }

    @Test
    void certificateSignatureAgainstTrustedCAs(@TempDir Path dir) throws Exception {
        // The whole cycle runs once with an RSA CA and once with an SM2 CA, clearing the CA at the
        // end of each pass so the next one starts untrusted.
        for (KeyPair caKey : new KeyPair[]{rsaKeyPair(), sm2KeyPair()}) {
            Path caFile = dir.resolve("ca-" + caKey.getPublic().getAlgorithm() + ".cer");
            Files.write(caFile, certificate(CA, caKey, CA, caKey, 1, 0, null));
            // Built from Base64 text here, and from DER bytes or a file path further down.
            X509Cert user = new X509Cert(Base64.toBase64String(certificate("CN=user", sm2KeyPair(), CA, caKey, 2, 0, "ldap://x")));

            // With no CA loaded, checking the signature throws rather than returning false.
            assertThrows(PKIException.class, () -> X509CertVerifier.validateCertSign(user));
            X509CertVerifier.updateTrustCertsMap(caFile.toString());
            assertTrue(X509CertVerifier.validateCertSign(user));

            KeyPair otherKey = sm2KeyPair();
            // Same issuer name but a different key: the CA is found by name, the signature fails,
            // and the result is false, not an exception.
            X509Cert forged = new X509Cert(certificate("CN=forged", otherKey, CA, otherKey, 3, 0, "ldap://x"));
            assertFalse(X509CertVerifier.validateCertSign(forged));

            X509Cert ca = new X509Cert(caFile.toString());
            // Removal returns true only when the CA was present, so a second call returns false.
            assertTrue(X509CertVerifier.clearTrustCertsMap(ca));
            assertFalse(X509CertVerifier.clearTrustCertsMap(ca));
            assertThrows(PKIException.class, () -> X509CertVerifier.validateCertSign(user));
        }
    }

    private static X509Cert userCert(long serial, long validFromNow, String crlPoint, KeyPair caKey) throws Exception {
        return new X509Cert(certificate("CN=user" + serial, sm2KeyPair(), CA, caKey, serial, validFromNow, crlPoint));
    }

    @Test
    void datesAndOfflineCrl(@TempDir Path dir) throws Exception {
        KeyPair caKey = sm2KeyPair();
        assertTrue(X509CertVerifier.verifyCertDate(userCert(10, 0, "ldap://x", caKey)));
        // An offset of −5 days yields a certificate valid from −6 to −4 days, which has expired.
        assertFalse(X509CertVerifier.verifyCertDate(userCert(11, -5 * DAY, "ldap://x", caKey)));

        Path crl = dir.resolve("ca.crl");
        Files.write(crl, crl(CA, caKey, 12));
        // Serial 12 is on the CRL and serial 13 is not.
        assertFalse(X509CertVerifier.verifyCertByCRLOutLine(userCert(12, 0, "ldap://x", caKey), crl.toString()));
        assertTrue(X509CertVerifier.verifyCertByCRLOutLine(userCert(13, 0, "ldap://x", caKey), crl.toString()));
    }

    @Test
    void crlByLdap() throws Exception {
        KeyPair caKey = sm2KeyPair();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=test");
        // With no schema, the directory accepts the cRLDistributionPoint entry and its binary
        // attribute without schema checks.
        config.setSchema(null);
        // Port 0 takes a free port; getListenPort reports the one chosen.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("loopback", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.startListening();
        try {
            server.add(new Entry("o=test", new Attribute("objectClass", "organization"), new Attribute("o", "test")));
            server.add(new Entry("cn=crl123,o=test", new Attribute("objectClass", "cRLDistributionPoint"),
                    new Attribute("cn", "crl123"), new Attribute("certificateRevocationList;binary", crl(CA, caKey, 20))));
            // The point carries host, port, entry DN, attribute, scope and filter, and it is
            // written into the certificate's distribution point.
            String point = "ldap://127.0.0.1:" + server.getListenPort()
                    + "/cn=crl123,o=test?certificateRevocationList?base?objectclass=cRLDistributionPoint";

            X509Cert revoked = userCert(20, 0, point, caKey);
            assertTrue(X509CertVerifier.getCRLPointName(revoked).contains(point));
            assertFalse(X509CertVerifier.verifyCertByLDAP(revoked));
            // Serial 21 is missing from the CRL at the point, so it passes.
            assertTrue(X509CertVerifier.verifyCertByLDAP(userCert(21, 0, point, caKey)));
            // with no port the point is read with LDAP's default one, and the download is tried
            X509Cert noPort = userCert(22, 0, "ldap://127.0.0.1/cn=crl123,o=test?certificateRevocationList", caKey);
            PKIException failed = assertThrows(PKIException.class, () -> X509CertVerifier.verifyCertByLDAP(noPort));
            // The download failure surfaces as a PKIException whose message starts with this code.
            assertTrue(failed.getMessage().startsWith("[850905]"), failed.getMessage());
        } finally {
            // shutDown runs in finally so that a failed assertion still frees the port.
            server.shutDown(true);
        }
    }
}
