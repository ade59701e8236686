/*
 * Holds a private and a public key as text, both fixed at construction. The class neither checks
 * nor parses either value.
 */
package cn.com.talrovan.utils.sign;

/**
 * A key pair as text.
 */
public class KeyPairVO {

    private final String privateKey;

    private final String publicKey;

    public KeyPairVO(String privateKey, String publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
