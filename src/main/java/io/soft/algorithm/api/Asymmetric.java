package io.soft.algorithm.api;

import io.soft.algorithm.exception.AlgorithmCallingException;

/**
 * An asymmetric key pair (SM2 or RSA): sign, verify and the encoded keys. The userId and the C1C3C2/C1C2C3
 * forms belong to SM2 only; the other implementations throw {@link AlgorithmCallingException} for them.
 */
public interface Asymmetric {

  /**
   * Sign the data.
   *
   * @param data the data to sign.
   * @return the signature.
   */
  byte[] sign(byte[] data);

  /**
   * Sign the data with the signer's id.
   *
   * @param data the data to sign.
   * @param userId the signer's id.
   * @return the signature.
   */
  default byte[] sign(byte[] data, byte[] userId) {
    throw new AlgorithmCallingException("Sign with userId is not supported by " + getClass().getSimpleName());
  }

  /**
   * Verify the signature of the data.
   *
   * @param signature the signature.
   * @param data the signed data.
   * @return <code>true</code> if verified successfully, else <code>false</code>.
   */
  boolean verify(byte[] signature, byte[] data);

  /**
   * Verify the signature of the data with the signer's id.
   *
   * @param signature the signature.
   * @param data the signed data.
   * @param userId the signer's id.
   * @return <code>true</code> if verified successfully, else <code>false</code>.
   */
  default boolean verify(byte[] signature, byte[] data, byte[] userId) {
    throw new AlgorithmCallingException("Verify with userId is not supported by " + getClass().getSimpleName());
  }

  /**
   * Encrypt the data, the ciphertext in C1C3C2 order.
   */
  default byte[] encryptWithC1C3C2(byte[] data) {
    throw new AlgorithmCallingException("C1C3C2 is not supported by " + getClass().getSimpleName());
  }

  /**
   * Decrypt a ciphertext in C1C3C2 order.
   */
  default byte[] decryptWithC1C3C2(byte[] cipherText) {
    throw new AlgorithmCallingException("C1C3C2 is not supported by " + getClass().getSimpleName());
  }

  /**
   * Encrypt the data, the ciphertext in C1C2C3 order.
   */
  default byte[] encryptWithC1C2C3(byte[] data) {
    throw new AlgorithmCallingException("C1C2C3 is not supported by " + getClass().getSimpleName());
  }

  /**
   * Decrypt a ciphertext in C1C2C3 order.
   */
  default byte[] decryptWithC1C2C3(byte[] cipherText) {
    throw new AlgorithmCallingException("C1C2C3 is not supported by " + getClass().getSimpleName());
  }

  /**
   * @return the encoded public key.
   */
  byte[] getPublicKey();

  /**
   * @return the encoded private key, or <code>null</code> if there is none.
   */
  byte[] getPrivateKey();
}
