/*
 * Protects data with SM4 in ECB mode plus an SM3 HMAC computed over the padded plaintext, with the
 * HMAC checked before unpadding on the way back. One pair of methods generates two fresh 128-bit
 * SM4 keys, one to encrypt and one to MAC, and seals each with SM2; the other pair takes both raw
 * keys from the caller. Decryption decrypts first, recomputes the HMAC over the still-padded bytes
 * and compares it with MessageDigest.isEqual. Only then is the padding removed. Envelope carries
 * the results between the two sides.
 */
package io.soft.algorithm.api;

import org.bouncycastle.util.encoders.Hex;

import java.security.MessageDigest;

public class SMAEADService {

  /**
   * Two keys encryption provider.
   *
   * @param pk SM2 public key used to encrypt the generated keys.
   * @param data data to be encrypted.
   * @param padding padding mode.
   * @param c1c3c2 whether the encrypted keys use C1C3C2 order, otherwise C1C2C3.
   * @return An envelope, include ciphertext and mac.
   */
  public static Envelope encryptECBWithMtE(byte[] pk, byte[] data, Padding padding,
                                           boolean c1c3c2) {
    SymmetricKey cek = new SymmetricKey(SymmetricAlg.SM4, 128);
    SymmetricKey cak = new SymmetricKey(SymmetricAlg.SM4, 128);
    // Built from the public key alone; only encryption is called on it, and that uses only the
    // public key.
    SM2 sm2 = SM2.newInstance(pk, null);

    byte[] encryptedCek = c1c3c2 ? sm2.encryptWithC1C3C2(cek.getValue()) :
        sm2.encryptWithC1C2C3(cek.getValue());
    byte[] encryptedCak = c1c3c2 ? sm2.encryptWithC1C3C2(cak.getValue()) :
        sm2.encryptWithC1C2C3(cak.getValue());
    // Padding to SM4's 16-byte block is done here so that ECB runs with NoPadding and the HMAC
    // covers exactly the bytes that get encrypted.
    byte[] pad = padding.padding(data, 0, data.length, 16);
    byte[] ciphertext = cek.encryptECB(pad, Padding.NoPadding);
    byte[] mac = cak.hmac(DigestAlg.SM3, pad);
    // The envelope holds the SM2-sealed keys and also the raw key bytes.
    return new Envelope(ciphertext, mac).setEncryptedCAK(encryptedCak)
                                        .setEncryptedCEK(encryptedCek)
                                        .setCak(cak.getValue())
                                        .setCek(cek.getValue());
  }

  public static byte[] decryptECBWithMtE(byte[] vk, Envelope envelope, Padding padding,
                                         boolean c1c3c2) {
    // Built from the private key alone; the SM2 constructor derives the matching public key.
    SM2 sm2 = SM2.newInstance(null, vk);
    // The c1c3c2 flag must equal the one used to encrypt; otherwise the C3 and C2 parts are
    // swapped wrongly and SM2 decryption throws AlgorithmCallingException.
    SymmetricKey cek = new SymmetricKey(SymmetricAlg.SM4, c1c3c2 ?
        sm2.decryptWithC1C3C2(envelope.getEncryptedCEK()) :
        sm2.decryptWithC1C2C3(envelope.getEncryptedCEK()));
    SymmetricKey cak = new SymmetricKey(SymmetricAlg.SM4, c1c3c2 ?
        sm2.decryptWithC1C3C2(envelope.getEncryptedCAK()) :
        sm2.decryptWithC1C2C3(envelope.getEncryptedCAK()));
    byte[] decrypted = cek.decryptECB(envelope.ciphertext, Padding.NoPadding);
    byte[] mac = cak.hmac(DigestAlg.SM3, decrypted);
    // On a mismatch, VerifiedException reports both MACs in hex and no plaintext is returned.
    if (!MessageDigest.isEqual(mac, envelope.getMac())) {
      throw new VerifiedException(
          "Check mac failed, expected " + Hex.toHexString(envelope.getMac()) + ", but " +
          Hex.toHexString(mac));
    }
    return padding.minimizing(16, decrypted);
  }

  /**
   * The envelope from this overload leaves all four key fields as empty arrays.
   */
  public static Envelope encryptECBWithMtE(byte[] cek, byte[] cak, byte[] data, Padding padding) {
    SymmetricKey encKey = new SymmetricKey(SymmetricAlg.SM4, cek);
    SymmetricKey macKey = new SymmetricKey(SymmetricAlg.SM4, cak);
    byte[] pad = padding.padding(data, 0, data.length, 16);
    byte[] ciphertext = encKey.encryptECB(pad, Padding.NoPadding);
    byte[] mac = macKey.hmac(DigestAlg.SM3, pad);
    return new Envelope(ciphertext, mac);
  }

  public static byte[] decryptECBWithMtE(byte[] cek, byte[] cak, byte[] ciphertext, byte[] mac,
                                         Padding padding) {
    SymmetricKey encKey = new SymmetricKey(SymmetricAlg.SM4, cek);
    SymmetricKey macKey = new SymmetricKey(SymmetricAlg.SM4, cak);
    byte[] decrypted = encKey.decryptECB(ciphertext, Padding.NoPadding);
    byte[] computedMac = macKey.hmac(DigestAlg.SM3, decrypted);
    if (!MessageDigest.isEqual(computedMac, mac)) {
      throw new VerifiedException(
          "Check mac failed, expected " + Hex.toHexString(mac) + ", but " + Hex.toHexString(computedMac));
    }
    return padding.minimizing(16, decrypted);
  }

  /**
   * Ciphertext and MAC are fixed when the envelope is built. The key fields start as empty arrays
   * and are set through chained setters that store the given arrays. Getters for the sealed keys,
   * ciphertext and MAC return copies, while getCek and getCak return the stored arrays.
   */
  public static class Envelope {
    private byte[] encryptedCEK = new byte[0];
    private byte[] encryptedCAK = new byte[0];
    private byte[] cek = new byte[0];
    private byte[] cak = new byte[0];
    private final byte[] ciphertext;
    private final byte[] mac;

    public Envelope(byte[] ciphertext, byte[] mac) {
      this.ciphertext = ciphertext;
      this.mac = mac;
    }

    public byte[] getCek() {
      return cek;
    }

    public Envelope setCek(byte[] cek) {
      this.cek = cek;
      return this;
    }

    public byte[] getCak() {
      return cak;
    }

    public Envelope setCak(byte[] cak) {
      this.cak = cak;
      return this;
    }

    public Envelope setEncryptedCEK(byte[] encryptedCEK) {
      this.encryptedCEK = encryptedCEK;
      return this;
    }

    public Envelope setEncryptedCAK(byte[] encryptedCAK) {
      this.encryptedCAK = encryptedCAK;
      return this;
    }

    public byte[] getEncryptedCEK() {
      return encryptedCEK.clone();
    }

    public byte[] getEncryptedCAK() {
      return encryptedCAK.clone();
    }

    public byte[] getCiphertext() {
      return ciphertext.clone();
    }

    public byte[] getMac() {
      return mac.clone();
    }
  }

  public static class VerifiedException extends RuntimeException {
    public VerifiedException() {
      super();
    }

    public VerifiedException(String message) {
      super(message);
    }

    public VerifiedException(String message, Throwable cause) {
      super(message, cause);
    }

    public VerifiedException(Throwable cause) {
      super(cause);
    }
  }
}
