package cn.com.talrovan.constant;

/**
 * The encrypt types: none, AES or SM4 with the shared key, or the SM2/SM4 envelope under the gateway's SM2 public key.
 */
public enum EncryptTypeEnum implements EncryptType {
    /**
     * Each value equals its constant's name, which CryptoUtils relies on when it maps header text
     * back with valueOf.
     */
    NONE("NONE"),
    AES("AES"),
    SM4("SM4"),
    SM2("SM2");

    private final String value;

    EncryptTypeEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
