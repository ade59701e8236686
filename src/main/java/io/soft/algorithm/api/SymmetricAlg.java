/*
 * Lists the supported block ciphers, each with its block size in bytes and its allowed key sizes
 * in bits. checkLength returns only for a listed size and otherwise throws with the allowed list.
 * of resolves a name case-insensitively and throws for unknown names.
 */
package io.soft.algorithm.api;

import io.soft.algorithm.exception.AlgorithmCallingException;

import java.util.Arrays;

public enum SymmetricAlg {
  AES(16, new Integer[]{128, 192, 256}),
  DES(8, new Integer[]{64, 128, 192}),
  SM4(16, new Integer[]{128});

  private final int blockSize;
  private final Integer[] sizes;

  SymmetricAlg(int blockSize, Integer[] sizes) {
    this.blockSize = blockSize;
    this.sizes = sizes;
  }

  public int getBlockSize() {
    return this.blockSize;
  }

  public Integer[] getSizes() {
    return this.sizes;
  }

  public void checkLength(int size) {
    for (int s : this.sizes) {
      if (size == s) {
        return;
      }
    }
    throw new AlgorithmCallingException(
        "The size of " + this.name() + " must be " + Arrays.asList(this.sizes));
  }

  public static SymmetricAlg of(String algorithm){
    // DESede matches no constant name, so it is mapped first: of("desede") returns DES.
    if("DESede".equalsIgnoreCase(algorithm)){
      return DES;
    }
    for (SymmetricAlg alg : SymmetricAlg.values()) {
      if (alg.name().equalsIgnoreCase(algorithm)) {
        return alg;
      }
    }
    throw new AlgorithmCallingException("Unknown algorithm "+algorithm);
  }
}
