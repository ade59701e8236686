/*
 * Lists RSA cipher paddings, whose names RSA appends to its transformation string.
 */
package io.soft.algorithm.api;

public enum RSAPadding {

    /**
     * NoPadding
     */
    NoPadding,

    /**
     * PKCS1Padding
     */
    PKCS1Padding,
    /**
     * OAEPWithSHA-256AndMGF1Padding
     */
    OAEPWITHSHA256ANDMGF1PADDING,
}
