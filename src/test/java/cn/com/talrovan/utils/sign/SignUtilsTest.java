/*
 * Signs DATA with the RSA, SM2 and GM SM2 helpers. Each signature must validate for the exact text
 * and return false, not throw, when one character is appended. The JSON key-pair generators must
 * fill both privateKey and publicKey, and GMSM2SignUtil.valideKey must accept a matching pair and
 * reject a public key taken from another pair.
 */
package cn.com.talrovan.utils.sign;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SignUtilsTest {

    /**
     * Holds '=', '&', quotes and braces, so the signers must handle raw text with JSON inside it.
     */
    private static final String DATA = "x-gw-app-id=app&x-gw-biz-content={\"a\":1}";

    /**
     * Checks only that both fields are present and non-empty; a field that is absent ends the test
     * with an exception instead of a failed assertion.
     */
    private static void assertKeyPairJson(String json) {
        JSONObject object = JSONUtil.parseObj(json);
        assertFalse(object.getStr("privateKey").isEmpty());
        assertFalse(object.getStr("publicKey").isEmpty());
    }

    @Test
    void rsaSignAndValidate() throws Exception {
        assertKeyPairJson(RSASignUtil.generateRsaKeyPairString(1024));
        KeyPairVO keys = RSASignUtil.generateRsaKeyPairVO(1024);
        String signature = RSASignUtil.signString(keys.getPrivateKey(), DATA);
        assertTrue(RSASignUtil.validate(keys.getPublicKey(), signature, DATA));
        // Unlike SM2P7SignDetachUtil, these validators report a mismatch by returning false.
        assertFalse(RSASignUtil.validate(keys.getPublicKey(), signature, DATA + "x"));
    }

    @Test
    void sm2SignAndValidate() throws Exception {
        assertKeyPairJson(SM2SignUtil.generateSm2KeyPairString());
        KeyPairVO keys = SM2SignUtil.generateSm2KeyPairVO();
        String signature = SM2SignUtil.signString(keys.getPrivateKey(), DATA);
        assertTrue(SM2SignUtil.validate(keys.getPublicKey(), signature, DATA));
        assertFalse(SM2SignUtil.validate(keys.getPublicKey(), signature, DATA + "x"));
    }

    @Test
    void gmsm2SignValidateAndKeyCheck() throws Exception {
        KeyPairVO keys = GMSM2SignUtil.sm2Create();
        String signature = GMSM2SignUtil.signString(keys.getPrivateKey(), DATA);
        assertTrue(GMSM2SignUtil.validate(keys.getPublicKey(), signature, DATA));
        assertFalse(GMSM2SignUtil.validate(keys.getPublicKey(), signature, DATA + "x"));
        assertTrue(GMSM2SignUtil.valideKey(keys.getPrivateKey(), keys.getPublicKey()));
        // A freshly made pair's public key must not match the first private key.
        assertFalse(GMSM2SignUtil.valideKey(keys.getPrivateKey(), GMSM2SignUtil.sm2Create().getPublicKey()));
    }
}
