package io.soft.algorithm.api;

/**
 * HMAC散列计算
 */
public final class HMAC {

    private final byte[] secret;
    private final DigestAlg alg;


    /**
     * 构造HMAC密钥
     *
     * @param secret 密钥
     * @param alg    HMAC算法
     */
    public HMAC(byte[] secret, DigestAlg alg) {
        this.secret = secret;
        this.alg = alg;
    }


    /**
     * 计算HMAC散列值
     *
     * @param data 明文
     * @return HMAC散列值
     */
    public byte[] mac(byte[] data) {
        return Digest.hmac(secret, data, alg);
    }

}
