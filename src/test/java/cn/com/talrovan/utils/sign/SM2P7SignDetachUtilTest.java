/*
 * Checks detached SM2 PKCS#7 signing with files that TestCertificates writes into the temp folder:
 * index 0 is used with a password to sign and index 1 to validate. A signature over "content" must
 * validate against its signer's entry. Each bad case throws SignException rather than returning
 * false: altered content, another subject's entry, a wrong password at signing, or a second key
 * issued under the same subject name.
 */
package cn.com.talrovan.utils.sign;

import cfca.sadk.x509.certificate.TestCertificates;
import cn.com.talrovan.exception.SignException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class SM2P7SignDetachUtilTest {

    @Test
    void signAndValidate(@TempDir Path dir) throws Exception {
        String[] gateway = TestCertificates.sm2Files(dir, "CN=gateway");
        String[] other = TestCertificates.sm2Files(dir, "CN=other");

        String p7 = SM2P7SignDetachUtil.signString(gateway[0], "pass", "content");
        assertTrue(SM2P7SignDetachUtil.validate(gateway[1], p7, "content"));
        assertThrows(SignException.class, () -> SM2P7SignDetachUtil.validate(gateway[1], p7, "tampered"));
        assertThrows(SignException.class, () -> SM2P7SignDetachUtil.validate(other[1], p7, "content"));
        assertThrows(SignException.class, () -> SM2P7SignDetachUtil.signString(gateway[0], "wrong", "content"));
        // a key of its own under the gateway's name
        String[] forged = TestCertificates.sm2Files(Files.createDirectory(dir.resolve("forged")), "CN=gateway");
        String forgedP7 = SM2P7SignDetachUtil.signString(forged[0], "pass", "content");
        // The subject name matches but the key differs, so validation must depend on the key, not
        // on the name.
        assertThrows(SignException.class, () -> SM2P7SignDetachUtil.validate(gateway[1], forgedP7, "content"));
    }
}
