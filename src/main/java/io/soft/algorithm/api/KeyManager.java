package io.soft.algorithm.api;

import java.util.Map;

/**
 * 密钥管理
 * <p> 子类通过映射{@link FieldName}中字段到存储介质对应的管理方式来管理密钥
 */
public abstract class KeyManager {

    //非对称密钥对的公钥标志
    public static final FieldName PUBLIC_KEY_ID = new FieldName("public key id");
    //非对称密钥对的私钥标志
    public static final FieldName PRIVATE_KEY_ID = new FieldName("private key id");


    /**
     * 创建RSA密钥对，会返回借助{@link FieldName}来标注这个密钥对中PUBLIC_KEY_ID和PRIVATE_KEY_ID
     * <p> 对于密钥的管理会由子类自己管理
     *
     * @param keySize 密钥长度
     * @param exp     RSA算法指数
     * @return 非对称密钥标记信息 {@link KeyManager#PUBLIC_KEY_ID}和{@link KeyManager#PRIVATE_KEY_ID}
     */
    protected abstract Map<FieldName, String> createRSAKeyPair(int keySize, int exp);


    /**
     * 创建SM2密钥对，会返回借助{@link FieldName}来标注这个密钥对中PUBLIC_KEY_ID和PRIVATE_KEY_ID
     * <p> 对于密钥的管理会由子类自己管理
     *
     * @return 非对称密钥标记信息 {@link KeyManager#PUBLIC_KEY_ID}和{@link KeyManager#PRIVATE_KEY_ID}
     */
    protected abstract Map<FieldName, String> createSM2KeyPair();


    /**
     * 创建对称密钥
     * <p> 管理方式由管理器自己决定
     *
     * @param alg     对称算法 {@link SymmetricAlg}
     * @param keySize 密钥长度
     * @return 密钥的标记ID
     */
    protected abstract String createSymmetricKey(SymmetricAlg alg, int keySize);


    /**
     * 根据标记ID来获取非对称密钥对的公钥
     *
     * @param keyId 公钥标记ID
     * @return 公钥值的字节数组
     */
    protected abstract byte[] getPublicKey(String keyId);


    /**
     * 根据标记ID来获取非对称密钥对的私钥
     *
     * @param keyId 私钥标记ID
     * @return 私钥值的字节数组
     */
    protected abstract byte[] getPrivateKey(String keyId);


    /**
     * 根据标记ID来获取对称密钥
     *
     * @param keyId 对称密钥的标记ID
     * @return 对称密钥值的字节数组
     */
    protected abstract byte[] getSymmetricKey(String keyId);


    /**
     * 根据标记ID销毁对称密钥
     *
     * @param keyId 对称密钥的标记ID
     */
    protected abstract void destroySymmetricKey(String keyId);


    /**
     * 根据标记ID销毁非对称密钥
     *
     * @param keyId 非对称密钥的标记ID
     */
    protected abstract void destroyAsymmetricKey(String keyId);


    /**
     * 字段唯一ID
     */
    static class FieldName {
        private final String name;

        public FieldName(String name) {
            this.name = name;
        }

        /**
         * 获取标记字符串
         *
         * @return 标记字符串
         */
        public String getKey() {
            return name;
        }
    }
}
