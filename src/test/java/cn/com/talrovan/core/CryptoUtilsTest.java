/*
 * Runs CryptoUtils sign and validate for every sign type, encrypt and decrypt for AES, SM4 and the
 * SM2 envelope, and ResponseUtils.parse for success, error and non-JSON replies.
 */
package cn.com.talrovan.core;

import cfca.sadk.x509.certificate.TestCertificates;
import cn.com.talrovan.constant.EncryptTypeEnum;
import cn.com.talrovan.constant.ErrorCodeEnum;
import cn.com.talrovan.constant.SignType;
import cn.com.talrovan.crypto.KeyUtils;
import cn.com.talrovan.crypto.SM2WithSM4CryptoUtils;
import cn.com.talrovan.utils.sign.GMSM2SignUtil;
import cn.com.talrovan.utils.sign.KeyPairVO;
import cn.com.talrovan.utils.sign.RSASignUtil;
import cn.com.talrovan.utils.sign.SM2SignUtil;
import cn.lanriza.api.utils.Hex;
import io.soft.algorithm.api.SM2;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CryptoUtilsTest {

    /**
     * A sample of the gateway's key=value text; a signature made over it must fail once one
     * character is added.
     */
    private static final String DATA = "x-gw-app-id=app&x-gw-biz-content={\"a\":1}";

    @Test
    void everySignTypeSignsAndValidates(@TempDir Path dir) throws Exception {
        KeyPairVO rsa = RSASignUtil.generateRsaKeyPairVO(1024);
        KeyPairVO sm2 = SM2SignUtil.generateSm2KeyPairVO();
        KeyPairVO gmsm2 = GMSM2SignUtil.sm2Create();
        String[] p7 = TestCertificates.sm2Files(dir, "CN=app");
        // Each row holds the sign type, the signing key and the verifying key; for SM2_P7 these
        // are the .sm2 key file path and the certificate file path.
        String[][] cases = {{SignType.RSA.getValue(), rsa.getPrivateKey(), rsa.getPublicKey()},
                {SignType.SM2.getValue(), sm2.getPrivateKey(), sm2.getPublicKey()},
                {SignType.GMSM2.getValue(), gmsm2.getPrivateKey(), gmsm2.getPublicKey()},
                {SignType.SM2_P7.getValue(), p7[0], p7[1]}};
        for (String[] c : cases) {
            // The password "pass" unlocks the .sm2 file for SM2_P7.
            String signature = CryptoUtils.sign(c[0], c[1], DATA, "pass");
            assertTrue(CryptoUtils.validate(c[0], c[2], signature, DATA), c[0]);
            assertFalse(CryptoUtils.validate(c[0], c[2], signature, DATA + "x"), c[0]);
        }
        // An unknown sign type throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CryptoUtils.sign("DSA", rsa.getPrivateKey(), DATA, null));
    }

    @Test
    void everyEncryptTypeRoundTrips() {
        String text = "{\"a\":\"encrypted body\"}";
        // The same map goes to encrypt and decrypt, so anything encryptBase64 puts there is
        // available when decrypting.
        Map<String, String> temp = new HashMap<>();
        // The type is given as "AES" and as lower-case "sm4", so the SM4 name is accepted in lower
        // case.
        for (String[] c : new String[][]{{"AES", KeyUtils.generateAESKeyStr()}, {"sm4", KeyUtils.generateSM4KeyHexStr()}}) {
            assertEquals(text, CryptoUtils.decryptStr(c[0], c[1], CryptoUtils.encryptBase64(c[0], c[1], text, temp), temp));
        }
        String envelope = CryptoUtils.encryptBase64(EncryptTypeEnum.SM2.getValue(),
                Hex.encode(SM2.newInstance().getPublicKey()), text, temp);
        String[] parts = envelope.split(SM2WithSM4CryptoUtils.SPLIT_CHAR);
        // Only the second and third pieces of the envelope, joined again, are decrypted, with a
        // null key and with "SM2" in upper case.
        assertEquals(text, CryptoUtils.decryptStr("SM2", null, parts[1] + SM2WithSM4CryptoUtils.SPLIT_CHAR + parts[2], temp));
        // An unknown encrypt type throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CryptoUtils.encryptBase64("DES", "k", text, temp));
    }

    @Test
    void responseParsing() {
        Response ok = ResponseUtils.parse("{\"code\":\"0\",\"msg\":\"success\",\"data\":{\"echo\":1}}");
        assertTrue(ok.isSuccess());
        // data holds the raw JSON text of the data member.
        assertEquals("{\"echo\":1}", ok.getData());
        Response error = ResponseUtils.parse("{\"code\":\"403\",\"msg\":\"denied\"}");
        assertFalse(error.isSuccess());
        assertEquals("denied", error.getMsg());
        // A body that is not JSON is parsed into DEFAULT_ERROR instead of throwing.
        assertEquals(ErrorCodeEnum.DEFAULT_ERROR.getValue(), ResponseUtils.parse("<html>busy</html>").getCode());
    }
}
