package cn.com.talrovan.constant;

/**
 * How the body is encrypted; the value is the name sent in the encrypt type header.
 */
public interface EncryptType {
    /**
     * CryptoUtils maps this back with EncryptTypeEnum.valueOf, ignoring case.
     */
    String getValue();
}
