/*
 * Makes a detached PKCS#7 SM2 signature with a key and certificate read from a generated .sm2
 * file, then checks that verification succeeds for the signed bytes, exposes the signer
 * certificate, and fails for other content.
 */
package cfca.sadk.util;

import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.x509.certificate.X509Cert;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;

import static cfca.sadk.x509.certificate.TestCertificates.*;
import static org.junit.jupiter.api.Assertions.*;

class SignatureTest {

    @Test
    void p7DetachedSignAndVerify(@TempDir Path dir) throws Exception {
        KeyPair key = sm2KeyPair();
        Path file = dir.resolve("signer.sm2");
        // A self-signed certificate with serial 5 is written with its key under the password
        // "pass" that is read back below.
        sm2File(file, certificate("CN=signer,O=Test", key, "CN=signer,O=Test", key, 5, 0, null), key, "pass");

        Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
        X509Cert cert = CertUtil.getCertFromSM2(file.toString());
        byte[] data = "detached content".getBytes(StandardCharsets.UTF_8);
        // Detached mode leaves the content out of p7, so the verifier must be given data again.
        byte[] p7 = new Signature().p7SignMessageDetach("sm3WithSM2Encryption", data,
                KeyUtil.getPrivateKeyFromSM2(file.toString(), "pass"), cert, session);

        Signature verifier = new Signature();
        assertTrue(verifier.p7VerifyMessageDetach(data, p7, session));
        // getSignerCert is read from the same Signature object that verified, after
        // p7VerifyMessageDetach has filled it in.
        assertEquals(cert.getSubject(), verifier.getSignerCert().getSubject());
        assertFalse(new Signature().p7VerifyMessageDetach("tampered content".getBytes(StandardCharsets.UTF_8), p7, session));
    }
}
