package io.soft.algorithm.api;

/**
 * Digest algorithm enumeration.
 *
 */
public enum DigestAlg {

    /**
     * consistent with Java platform MD5 algorithm
     */
    MD5,

    /**
     * consistent with Java platform SHA1 algorithm
     */
    SHA1,

    /**
     * consistent with Java platform SHA224 algorithm
     */
    SHA224,

    /**
     * consistent with Java platform SHA256 algorithm
     */
    SHA256,

    /**
     * consistent with Java platform SHA384 algorithm
     */
    SHA384,

    /**
     * consistent with Java platform SHA512 algorithm
     */
    SHA512,

    /**
     * SM3 algorithm
     */
    SM3,

    /**
     * no digest algorithm, used when digest method is not need
     */
    NONE
}
