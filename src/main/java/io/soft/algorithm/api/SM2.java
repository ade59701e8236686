package io.soft.algorithm.api;

import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;
import io.soft.algorithm.util.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Enumeration;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;

/**
 * SM2 public key algorithm implementation.
 *
 * The default digest algorithm is SM3.
 *
 * @see Asymmetric
 * @see DigestAlg
 * @see KeyManager
 * @see org.bouncycastle.jce.interfaces.ECPrivateKey
 * @see org.bouncycastle.jce.interfaces.ECPublicKey
 */
public final class SM2 implements Asymmetric {

  /**
   * Null when the instance was built from a public key alone; signing and decryption check for
   * this.
   */
  private final BCECPublicKey publicKey;
  private final BCECPrivateKey privateKey;

  /**
   * Create a default instance of SM2.
   *
   * A SM2 key pair will be generated randomly.
   */
  public SM2() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", Constants.PROVIDER);
      ECNamedCurveParameterSpec sm2Spec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
      generator.initialize(sm2Spec);
      KeyPair keyPair = generator.generateKeyPair();
      this.publicKey = (BCECPublicKey) keyPair.getPublic();
      this.privateKey = (BCECPrivateKey) keyPair.getPrivate();
    } catch (Exception e) {
      throw new AlgorithmCallingException(e.getMessage(), e);
    }
  }

  /**
   * Construct SM2 instance with public key and private key.
   *
   * @see org.bouncycastle.jce.interfaces.ECPrivateKey
   * @see org.bouncycastle.jce.interfaces.ECPublicKey
   *
   * @param pk public key.
   * @param vk private key.
   */
  public SM2(BCECPublicKey pk, BCECPrivateKey vk) {
    // Assigned before the check below, so it may be null here; the public key is derived from it
    // only when no public key is given.
    this.privateKey = vk;
    // At least one key is required. With only a private key, the public key is derived below.
    Checker.check((pk != null || vk != null),
                  "The public and private keys cannot be null at the same time");
    if (pk != null && vk != null) {
      // Recomputes d·G from the private scalar and compares it with the given public point, so a
      // mismatched pair is rejected at construction.
      var point = vk.getParameters().getG().multiply(vk.getD()).getDetachedPoint();
      var q = pk.getW();
      Checker.check(point.getAffineXCoord().toBigInteger().equals(q.getAffineX()),
                    "The x of public key can not match");
      Checker.check(point.getAffineYCoord().toBigInteger().equals(q.getAffineY()),
                    "The y of public key can not match");
    }

    // The check above guarantees vk is non-null on this branch.
    if (pk == null) {
      try {
        var point = vk.getParameters().getG().multiply(vk.getD()).getDetachedPoint();
        // Rebuilds the point on the curve from its affine coordinates before wrapping it as a
        // provider public key.
        ECPoint q = vk.getParameters().getCurve()
                      .createPoint(point.getAffineXCoord().toBigInteger(),
                                   point.getAffineYCoord().toBigInteger());
        var pkSpec = new ECPublicKeySpec(q, vk.getParameters());
        KeyFactory keyFactory = KeyFactory.getInstance("EC", Constants.PROVIDER);
        this.publicKey = (BCECPublicKey) keyFactory.generatePublic(pkSpec);
      } catch (Exception e) {
        throw new AlgorithmCallingException("Export public key from private key failed", e);
      }
    } else {
      this.publicKey = pk;
    }
  }

  public SM2(byte[] pk, byte[] vk) {
    // Raw key bytes are converted first; a null argument stays null so the two-key constructor can
    // derive or reject it.
    this(pk == null ? null : encodePublicKey(pk), vk == null ? null : encodePrivateKey(vk));
  }

  public static SM2 newInstance(KeyManager km, String keyId) {
    Checker.check(km != null, "Illegal argument `key manager`: key manager must not be null.");
    return SM2.newInstance(km.getPublicKey(keyId), km.getPrivateKey(keyId));
  }

  public static SM2 newInstance() {
    return new SM2();
  }

  public static SM2 newInstance(byte[] pk, byte[] vk) {
    return new SM2(pk, vk);
  }

  /** {@inheritDoc} */
  @Override
  public byte[] sign(byte[] data) {
    return sign(data, null);
  }

  /** {@inheritDoc} */
  @Override
  public byte[] sign(byte[] data, byte[] userId) {
    // The provider returns a DER sequence; callers get a fixed 64-byte R || S.
    return decodeDERSignature(signWithDer(data, userId));
  }

  /** {@inheritDoc} */
  @Override
  public boolean verify(byte[] signature, byte[] data) {
    return verify(signature, data, null);
  }

  /** {@inheritDoc} */
  @Override
  public boolean verify(byte[] signature, byte[] data, byte[] userId) {
    // Expects the 64-byte R || S form and re-encodes it to DER for the provider.
    return verifyWithDer(encodeDERSignature(signature), data, userId);
  }

  /**
   * Sign the given data with SM2 algorithm, DER encoded sm2 signature.
   *
   * @param data data to be signed.
   * @return DER signature of data.
   */
  public byte[] signWithDer(byte[] data) {
    return signWithDer(data, null);
  }

  /**
   * Sign the given data with SM2 algorithm, DER encoded sm2 signature.
   *
   * @param data data to be signed.
   * @param userId userId.
   * @return DER signature of data.
   */
  public byte[] signWithDer(byte[] data, byte[] userId) {
    Checker.check(data != null, "The data must not be null");
    Checker.check(this.privateKey != null, "The private key must not be null");

    try {
      var signature = Signature.getInstance("SM3WithSM2", Constants.PROVIDER);
      // Without a parameter the provider's default ID is used. Signer and verifier must pass the
      // same userId or verification fails.
      if (userId != null) {
        signature.setParameter(new SM2ParameterSpec(userId));
      }
      signature.initSign(this.privateKey);
      signature.update(data);
      return signature.sign();
    } catch (Exception e) {
      throw new AlgorithmCallingException(e.getMessage(), e);
    }
  }

  public boolean verifyWithDer(byte[] signature, byte[] data) {
    return verifyWithDer(signature, data, null);
  }

  /**
   * Verify DER encoded signature.
   *
   * @param signature DER signature.
   * @param data data.
   * @param userId userId
   * @return true if signature is valid, otherwise false.
   */
  public boolean verifyWithDer(byte[] signature, byte[] data, byte[] userId) {
    Checker.check(data != null, "The data must not be null");
    Checker.check(signature != null, "The sign must not be null");

    try {
      var verifier = Signature.getInstance("SM3WithSM2", Constants.PROVIDER);
      if (userId != null) {
        verifier.setParameter(new SM2ParameterSpec(userId));
      }
      verifier.initVerify(this.publicKey);
      verifier.update(data);
      return verifier.verify(signature);
    } catch (Exception e) {
      throw new AlgorithmCallingException(e.getMessage(), e);
    }
  }

  /**
   * Encrypt data using public key.
   *
   * @param data the data to be encrypted.
   * @return encrypted data, treat as C1C3C2.
   */
  public byte[] encrypt(byte[] data) {
    Checker.check(data != null, "The data must not be null");
    Checker.check(data.length > 0, "The data must not be empty");
    try {
      var cipher = Cipher.getInstance("SM2", Constants.PROVIDER);
      cipher.init(Cipher.ENCRYPT_MODE, this.publicKey);
      // 04 || C1 || C2 || C3, the leading 04 is stripped
      byte[] cipherText = cipher.doFinal(data);
      // Drops the leading 0x04 point marker, so C1 becomes the bare 64-byte X || Y.
      byte[] sub = Arrays.copyOfRange(cipherText, 1, cipherText.length);
      return C1C2C3ToC1C3C2(sub);
    } catch (Exception e) {
      throw new AlgorithmCallingException(e.getMessage(), e);
    }
  }

  /**
   * Decrypt data using private key.
   *
   * @param cipherText ciphertext to be decrypted, treat as C1C3C2.
   * @return plaintext
   */
  public byte[] decrypt(byte[] cipherText) {
    Checker.check(cipherText != null, "The data must not be null");
    Checker.check(this.privateKey != null, "The private key must not be null");

    try {
      var cipher = Cipher.getInstance("SM2", Constants.PROVIDER);
      cipher.init(Cipher.DECRYPT_MODE, this.privateKey);
      // Puts back the 0x04 marker that encrypt stripped. It must be fed before doFinal so the
      // cipher sees 04 || C1 || C2 || C3.
      cipher.update(new byte[]{4});
      return cipher.doFinal(C1C3C2ToC1C2C3(cipherText));
    } catch (Exception e) {
      throw new AlgorithmCallingException(e.getMessage(), e);
    }
  }

  /** {@inheritDoc} */
  @Override
  public byte[] encryptWithC1C3C2(byte[] data) {
    return encrypt(data);
  }

  /** {@inheritDoc} */
  @Override
  public byte[] decryptWithC1C3C2(byte[] cipherText) {
    return decrypt(cipherText);
  }

  /** {@inheritDoc} */
  @Override
  public byte[] encryptWithC1C2C3(byte[] data) {
    byte[] cipherText = encrypt(data);
    // encrypt already yields C1C3C2, so only a reorder is needed.
    return C1C3C2ToC1C2C3(cipherText);
  }

  /** {@inheritDoc} */
  @Override
  public byte[] decryptWithC1C2C3(byte[] cipherText) {
    // Reordered to C1C3C2 because decrypt expects that form; decrypt reorders it back for the
    // provider.
    byte[] data = C1C2C3ToC1C3C2(cipherText);
    return decrypt(data);
  }

  /** {@inheritDoc} */
  @Override
  public byte[] getPublicKey() {
    // Returns 64 bytes X || Y, without the 0x04 prefix.
    return decodePublicKey(this.publicKey);
  }

  /** {@inheritDoc} */
  @Override
  public byte[] getPrivateKey() {
    // Null for a public-key-only instance.
    return this.privateKey == null ? null : decodePrivateKey(this.privateKey);
  }

  /**
   * Layout: C1 is 64 bytes, C3 is the 32-byte SM3 digest, C2 is the rest. At least 96 bytes are
   * required, so C2 may be empty. Example: a 16-byte plaintext gives 112 bytes, with C2 at offsets
   * 64 to 79 in C1C2C3 and offsets 96 to 111 in C1C3C2.
   */
  public byte[] C1C2C3ToC1C3C2(byte[] cipherText) throws AlgorithmCallingException {
    if (cipherText == null || cipherText.length < 96) {
      throw new AlgorithmCallingException(
          "Illegal cipherText, the size must be more than 95 bytes.");
    }
    byte[] result = new byte[cipherText.length];
    System.arraycopy(cipherText, 0, result, 0, 64);
    System.arraycopy(cipherText, cipherText.length - 32, result, 64, 32);
    System.arraycopy(cipherText, 64, result, 96, cipherText.length - 96);
    return result;
  }

  /**
   * Inverse of C1C2C3ToC1C3C2; the same 96-byte minimum applies.
   */
  public byte[] C1C3C2ToC1C2C3(byte[] cipherText) throws AlgorithmCallingException {
    if (cipherText == null || cipherText.length < 96) {
      throw new AlgorithmCallingException(
          "Illegal cipherText, the size must be more than 96 bytes.");
    }
    byte[] result = new byte[cipherText.length];
    System.arraycopy(cipherText, 0, result, 0, 64);
    System.arraycopy(cipherText, 96, result, 64, cipherText.length - 96);
    System.arraycopy(cipherText, 64, result, result.length - 32, 32);
    return result;
  }

  /**
   * Encode the given R || S to DER format signature.
   *
   * @param signature R || S
   * @return DER
   */
  private byte[] encodeDERSignature(byte[] signature) throws AlgorithmCallingException {
    Checker.check(signature != null, "The signature must not be null");
    byte[] r = new byte[32];
    byte[] s = new byte[32];
    // Reads R from bytes 0 to 31 and S from bytes 32 to 63. Bytes beyond 64 are not read.
    System.arraycopy(signature, 0, r, 0, 32);
    System.arraycopy(signature, 32, s, 0, 32);

    org.bouncycastle.asn1.ASN1EncodableVector vector = new ASN1EncodableVector();
    // Signum 1 makes R and S non-negative even when their top bit is set.
    vector.add(new ASN1Integer(new BigInteger(1, r)));
    vector.add(new ASN1Integer(new BigInteger(1, s)));
    try {
      return new DERSequence(vector).getEncoded();
    } catch (IOException e) {
      throw new AlgorithmCallingException("Encode DER signature failed.", e);
    }
  }

  /**
   * Decode the given DER format signature to R || S.
   *
   * @param signature DER
   * @return R || S
   */
  private byte[] decodeDERSignature(byte[] signature) throws AlgorithmCallingException {
    Checker.check(signature != null, "The signature must not be null");
    ASN1InputStream stream = new ASN1InputStream(new ByteArrayInputStream(signature));
    try {
      ASN1Sequence sequence = (ASN1Sequence) stream.readObject();
      Enumeration<?> enumeration = sequence.getObjects();
      BigInteger r = ((ASN1Integer) enumeration.nextElement()).getValue();
      BigInteger s = ((ASN1Integer) enumeration.nextElement()).getValue();
      byte[] result = new byte[64];
      // toByteArray can give 33 bytes (with a sign byte) or fewer than 32, so each value is
      // normalised to exactly 32.
      byte[] rBytes = format(r.toByteArray());
      byte[] sBytes = format(s.toByteArray());
      System.arraycopy(rBytes, 0, result, 0, 32);
      System.arraycopy(sBytes, 0, result, 32, 32);
      return result;
    } catch (Exception e) {
      throw new AlgorithmCallingException("Parse DER signature failed.", e);
    }
  }

  /**
   * Package-level access to the provider key objects.
   */
  BCECPublicKey getPK() {
    return this.publicKey;
  }

  /**
   * May return null for a public-key-only instance.
   */
  BCECPrivateKey getVK() {
    return this.privateKey;
  }

  /**
   * Encode the raw public key to an organized public key which can be used to calculate.
   *
   * @param pk raw public key.
   * @return A Organized public key.
   */
  static BCECPublicKey encodePublicKey(byte[] pk) {
    Checker.check(pk != null, "The public key must not be null");
    // Accepts 65 bytes (one prefix byte, then X and Y) or a bare 64-byte X || Y. The prefix byte's
    // value is not checked.
    Checker.check((pk.length == 64 || pk.length == 65),
                  "The size of public key error, must be 04 || X || Y");
    byte[] x = new byte[32];
    byte[] y = new byte[32];
    // An offset of 1 skips the prefix byte in the 65-byte form.
    System.arraycopy(pk, pk.length == 65 ? 1 : 0, x, 0, 32);
    System.arraycopy(pk, pk.length == 65 ? 33 : 32, y, 0, 32);
    try {
      org.bouncycastle.jce.spec.ECNamedCurveParameterSpec sm2Spec = ECNamedCurveTable.getParameterSpec(
          "sm2p256v1");
      org.bouncycastle.math.ec.ECPoint point = sm2Spec.getCurve().createPoint(new BigInteger(1, x),
                                                                              new BigInteger(1, y));
      ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(point, sm2Spec);
      KeyFactory keyFactory = KeyFactory.getInstance("EC", Constants.PROVIDER);
      return (BCECPublicKey) keyFactory.generatePublic(publicKeySpec);
    } catch (Exception e) {
      throw new AlgorithmCallingException(e.getMessage(), e);
    }
  }

  /**
   * Decode the given organized public key to raw public key.
   *
   * @param publicKey An organized public key.
   * @return Raw public key.
   */
  static byte[] decodePublicKey(BCECPublicKey publicKey) {
    Checker.check(publicKey != null, "The public key must not be null");
    try {
      // Uncompressed encoding is 04 || X || Y (65 bytes). The result drops the first byte,
      // matching the 64-byte form encodePublicKey accepts.
      byte[] encoded = publicKey.getQ().getEncoded(false);
      byte[] result = new byte[encoded.length - 1];
      System.arraycopy(encoded, 1, result, 0, encoded.length - 1);
      return result;
    } catch (Exception e) {
      throw new AlgorithmCallingException(e.getMessage(), e);
    }
  }

  /**
   * Encode the raw private key to an organized private key which can be used to calculate.
   *
   * @param privateKey raw private key.
   * @return An organized private key.
   */
  static BCECPrivateKey encodePrivateKey(byte[] privateKey) {
    Checker.check(privateKey != null, "The private key must not be null");
    // Only emptiness is checked. The bytes are read as an unsigned big-endian scalar of any
    // length.
    Checker.check(privateKey.length > 0, "The private key must not be empty");
    try {
      org.bouncycastle.jce.spec.ECNamedCurveParameterSpec curve = ECNamedCurveTable
          .getParameterSpec("sm2p256v1");
      ECParameterSpec ecParameterSpec = new ECParameterSpec(
          curve.getCurve(), curve.getG(), curve.getN(), curve.getH(), curve.getSeed());
      ECPrivateKeySpec ecPrivateKeySpec = new ECPrivateKeySpec(
          new BigInteger(1, privateKey), ecParameterSpec);
      KeyFactory keyFactory = KeyFactory.getInstance("EC", Constants.PROVIDER);
      return (BCECPrivateKey) keyFactory.generatePrivate(ecPrivateKeySpec);
    } catch (Exception e) {
      throw new AlgorithmCallingException(e.getMessage(), e);
    }
  }

  /**
   * Decode the given organized private key to raw private key.
   *
   * @param privateKey An organized private key.
   * @return Raw private key.
   */
  static byte[] decodePrivateKey(BCECPrivateKey privateKey) {
    Checker.check(privateKey != null, "The private key must not be null");
    // Padded or trimmed to 32 bytes so the output always has the same width.
    return format(privateKey.getD().toByteArray());
  }

  /**
   * Normalises a big-endian magnitude to 32 bytes. Example: 33 bytes with a leading 0x00 sign byte
   * keep the last 32; 31 bytes get one leading zero. Input longer than 32 keeps only its low 32
   * bytes.
   */
  static byte[] format(byte[] value) {
    if (value.length == 32) {
      return value;
    }
    byte[] formatted = new byte[32];
    if (value.length > 32) {
      System.arraycopy(value, value.length - 32, formatted, 0, 32);
    } else {
      System.arraycopy(value, 0, formatted, 32 - value.length, value.length);
    }
    return formatted;
  }
}
