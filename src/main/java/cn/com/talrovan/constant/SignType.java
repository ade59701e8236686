package cn.com.talrovan.constant;

/**
 * The sign types: none, SHA256withRSA, SM3withSM2 (DER), SM2 with raw keys and r||s, or a detached SM2 PKCS#7.
 */
public enum SignType {
    /**
     * Values equal the constant names for valueOf lookup. NONE can neither sign nor validate.
     */
    NONE("NONE"),
    RSA("RSA"),
    SM2("SM2"),
    GMSM2("GMSM2"),
    SM2_P7("SM2_P7");

    private final String value;

    SignType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
