package example;

import io.soft.algorithm.api.SM2;
import org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;

/**
 * The README example: calls each family once, as an application would.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        byte[] message = "hello, security".getBytes(StandardCharsets.UTF_8);

        // io.soft.algorithm: SM2 sign, verify, encrypt and decrypt
        SM2 sm2 = SM2.newInstance();
        byte[] signature = sm2.sign(message);
        System.out.println("io.soft SM2 signature: " + Hex.toHexString(signature));
        System.out.println("io.soft SM2 verified: " + sm2.verify(signature, message));
        byte[] cipherText = sm2.encrypt(message);
        System.out.println("io.soft SM2 decrypted: " + new String(sm2.decrypt(cipherText), StandardCharsets.UTF_8));
    }
}
