package io.soft.algorithm.api;

import io.soft.algorithm.util.Checker;

import java.security.MessageDigest;

/**
 * <p>
 * HMAC verification integrated with encryption into a digital envelope.<br>
 * This approach verifies that the decrypted data is consistent with the original unencrypted data.
 * </p>
 *
 */
public class CipherWithHMACService {

    /**
     * Use ECB to encrypt data based on digital envelope, HMAC and padding.
     *
     * @param envelope  special digital envelope
     * @param data      data to be encrypted, not null.
     * @param algorithm algorithm used to generate HMAC.
     * @param padding   used padding method, not null.
     * @return encryptedData EncryptedData model that containing encrypted data, HMAC value,
     * and encrypted symmetric key.
     * @throws IllegalArgumentException if some necessary parameters not provide, like {@code envelope}
     *                                  {@code data} or {@code padding}
     */
    public EncryptedData encryptECBWithHMAC(DigitalEnvelope envelope, byte[] data, DigestAlg algorithm, Padding padding) {
        checkDigitalEnvelope(envelope);

        // Only the algorithm and key length of the envelope's symmetric key are used. Each call
        // encrypts under a fresh random key of the same size, e.g. a 16-byte key gives a new
        // 128-bit key. Only the wrapped fresh key in encryptedKey lets the receiver decrypt.
        SymmetricKey originSymmetric = envelope.getSymmetric();
        // Any Asymmetric that is not RSA is cast to SM2. SM2 wraps the key in C1C2C3 order here,
        // so only decryptECBWithHMAC or decryptCBCWithHMAC can unwrap it.
        Asymmetric asymmetric = envelope.getAsymmetric();
        // rsaPadding is used only on the RSA branch, and decryption must use the same one.
        RSAPadding rsaPadding = envelope.getPadding();

        // generate a new random symmetric key as encryption symmetric key,
        // the key size equal to the origin symmetric key
        SymmetricKey encryptSymmetric = new SymmetricKey(originSymmetric.getAlg(), originSymmetric.getValue().length * 8);

        // encrypt symmetric key by asymmetric algorithm
        byte[] encryptedKey = asymmetric instanceof RSA ?
                ((RSA) asymmetric).encrypt(encryptSymmetric.getValue(), rsaPadding)
                : ((SM2) asymmetric).encryptWithC1C2C3(encryptSymmetric.getValue());

        // padding data
        Checker.check(data != null, "The data must not be null");
        Checker.check(padding != null, "The padding must not be null");

        // The block size is 8 bytes for DES and 16 for every other algorithm. Padding is done here
        // and the cipher runs with NoPadding, so the HMAC covers exactly the bytes decryption gets
        // back. With a padding that always adds up to the next full block, 20 bytes become 24 for
        // DES and 32 otherwise.
        byte[] paddingData = padding.padding(data, 0, data.length, originSymmetric.getAlg() == SymmetricAlg.DES ? 8 : 16);

        // encrypt data with NoPadding
        byte[] cipherText = encryptSymmetric.encryptECB(paddingData, Padding.NoPadding);

        // generate HMAC parameter
        byte[] mac = encryptSymmetric.hmac(algorithm, paddingData);

        // build encrypted data
        return new EncryptedData().setMac(mac).setEncryptedKey(encryptedKey).setCipherText(cipherText);
    }

    /**
     * same as @see encryptECBWithHMAC, but using C1C3C2 enum of SM2 when SM2 cipher text converted by.
     *
     * @param envelope  special digital envelope
     * @param data      data to be encrypted, not null.
     * @param algorithm algorithm used to generate HMAC.
     * @param padding   used padding method, not null.
     * @return encryptedData EncryptedData model that containing encrypted data, HMAC value,
     * and encrypted symmetric key.
     * @throws IllegalArgumentException if some necessary parameters not provide, like {@code envelope}
     *                                  {@code data} or {@code padding}
     */
    public EncryptedData encryptECBWithHMACC1C3C2(DigitalEnvelope envelope, byte[] data, DigestAlg algorithm, Padding padding) {
        // This is the same as encryptECBWithHMAC except that SM2 wraps the key in C1C3C2 order.
        // Decrypt with decryptECBWithHMACC1C3C2.
        checkDigitalEnvelope(envelope);

        SymmetricKey originSymmetric = envelope.getSymmetric();
        Asymmetric asymmetric = envelope.getAsymmetric();
        RSAPadding rsaPadding = envelope.getPadding();

        // generate a new random symmetric key as encryption symmetric key,
        // the key size equal to the origin symmetric key
        SymmetricKey encryptSymmetric = new SymmetricKey(originSymmetric.getAlg(), originSymmetric.getValue().length * 8);

        // encrypt symmetric key by asymmetric algorithm
        byte[] encryptedKey = asymmetric instanceof RSA ?
                ((RSA) asymmetric).encrypt(encryptSymmetric.getValue(), rsaPadding)
                : ((SM2) asymmetric).encryptWithC1C3C2(encryptSymmetric.getValue());

        // padding data
        Checker.check(data != null, "The data must not be null");
        Checker.check(padding != null, "The padding must not be null");

        byte[] paddingData = padding.padding(data, 0, data.length, originSymmetric.getAlg() == SymmetricAlg.DES ? 8 : 16);

        // encrypt data with NoPadding
        byte[] cipherText = encryptSymmetric.encryptECB(paddingData, Padding.NoPadding);

        // generate HMAC parameter
        byte[] mac = encryptSymmetric.hmac(algorithm, paddingData);

        // build encrypted data
        return new EncryptedData().setMac(mac).setEncryptedKey(encryptedKey).setCipherText(cipherText);
    }

    /**
     * Use CBC to encrypt data based on digital envelope, HMAC and padding.
     *
     * @param envelope  special digital envelope
     * @param data      data to be encrypted, not null.
     * @param iv        A Block of random data used to ensure the feasibility of the CBC model.
     * @param algorithm algorithm used to generate HMAC.
     * @param padding   used padding method, not null.
     * @return encryptedData EncryptedData model that containing encrypted data, HMAC value,
     * and encrypted symmetric key.
     * @throws IllegalArgumentException if some necessary parameters not provide, like {@code envelope}
     *                                  {@code data} or {@code padding}
     */
    public EncryptedData encryptCBCWithHMAC(DigitalEnvelope envelope, byte[] data, byte[] iv, DigestAlg algorithm, Padding padding) {
        // The iv is passed through unchecked, and decryptCBCWithHMAC needs the very same iv. SM2
        // key wrapping uses C1C2C3 order, as in encryptECBWithHMAC.
        checkDigitalEnvelope(envelope);

        SymmetricKey originSymmetric = envelope.getSymmetric();
        Asymmetric asymmetric = envelope.getAsymmetric();
        RSAPadding rsaPadding = envelope.getPadding();

        // generate a new random symmetric key as encryption symmetric key,
        // the key size equal to the origin symmetric key
        SymmetricKey encryptSymmetric = new SymmetricKey(originSymmetric.getAlg(), originSymmetric.getValue().length * 8);

        // encrypt symmetric key by asymmetric algorithm
        byte[] encryptedKey = asymmetric instanceof RSA ?
                ((RSA) asymmetric).encrypt(encryptSymmetric.getValue(), rsaPadding)
                : ((SM2) asymmetric).encryptWithC1C2C3(encryptSymmetric.getValue());

        // padding data
        Checker.check(data != null, "The data must not be null");
        Checker.check(padding != null, "The padding must not be null");

        byte[] paddingData = padding.padding(data, 0, data.length, originSymmetric.getAlg() == SymmetricAlg.DES ? 8 : 16);

        // encrypt data with CBC mode and NoPadding
        byte[] cipherText = encryptSymmetric.encryptCBC(paddingData, iv, Padding.NoPadding);

        // generate HMAC parameter
        byte[] mac = encryptSymmetric.hmac(algorithm, paddingData);

        // build encrypted data
        return new EncryptedData().setMac(mac).setEncryptedKey(encryptedKey).setCipherText(cipherText);
    }

    /**
     * same as @see encryptCBCWithHMAC, but using C1C3C2 enum of SM2 when SM2 cipher text converted by.
     *
     * @param envelope  special digital envelope
     * @param data      data to be encrypted, not null.
     * @param iv        A Block of random data used to ensure the feasibility of the CBC model.
     * @param algorithm algorithm used to generate HMAC.
     * @param padding   used padding method, not null.
     * @return encryptedData EncryptedData model that containing encrypted data, HMAC value,
     * and encrypted symmetric key.
     * @throws IllegalArgumentException if some necessary parameters not provide, like {@code envelope}
     *                                  {@code data} or {@code padding}
     */
    public EncryptedData encryptCBCWithHMACC1C3C2(DigitalEnvelope envelope, byte[] data, byte[] iv, DigestAlg algorithm, Padding padding) {
        // This is the CBC variant with SM2 key wrapping in C1C3C2 order. Decrypt with
        // decryptCBCWithHMACC1C3C2 and the same iv.
        checkDigitalEnvelope(envelope);

        SymmetricKey originSymmetric = envelope.getSymmetric();
        Asymmetric asymmetric = envelope.getAsymmetric();
        RSAPadding rsaPadding = envelope.getPadding();

        // generate a new random symmetric key as encryption symmetric key,
        // the key size equal to the origin symmetric key
        SymmetricKey encryptSymmetric = new SymmetricKey(originSymmetric.getAlg(), originSymmetric.getValue().length * 8);

        // encrypt symmetric key by asymmetric algorithm
        byte[] encryptedKey = asymmetric instanceof RSA ?
                ((RSA) asymmetric).encrypt(encryptSymmetric.getValue(), rsaPadding)
                : ((SM2) asymmetric).encryptWithC1C3C2(encryptSymmetric.getValue());

        // padding data
        Checker.check(data != null, "The data must not be null");
        Checker.check(padding != null, "The padding must not be null");

        byte[] paddingData = padding.padding(data, 0, data.length, originSymmetric.getAlg() == SymmetricAlg.DES ? 8 : 16);

        // encrypt data with CBC mode and NoPadding
        byte[] cipherText = encryptSymmetric.encryptCBC(paddingData, iv, Padding.NoPadding);

        // generate HMAC parameter
        byte[] mac = encryptSymmetric.hmac(algorithm, paddingData);

        // build encrypted data
        return new EncryptedData().setMac(mac).setEncryptedKey(encryptedKey).setCipherText(cipherText);
    }


    /**
     * decrypt base on digital envelope, HMAC and padding.
     *
     * @param envelope      special digital envelope
     * @param encryptedData model that containing encrypted data, HMAC value, and encrypted symmetric key
     * @param algorithm      algorithm used to generate HMAC
     * @param padding       used padding method, not null
     * @return decrypted origin data
     * @throws IllegalArgumentException if some necessary parameters not provide, like {@code envelope}
     *                                  {@code encryptedData.cipherText} or {@code padding}, {@code encryptedData.encryptedKey}
     *                                  {@code encryptedData.mac}
     */
    public byte[] decryptECBWithHMAC(DigitalEnvelope envelope, EncryptedData encryptedData,
                                     DigestAlg algorithm, Padding padding) {
        // All inputs except padding are checked before any asymmetric decryption is attempted.
        checkDigitalEnvelope(envelope);
        checkEncryptedData(encryptedData);
        Checker.check(encryptedData.getEncryptedKey() != null && encryptedData.getEncryptedKey().length > 0,
                "'encryptedKey' in parameter EncryptedData  can not be null.");

        SymmetricKey originSymmetric = envelope.getSymmetric();
        Asymmetric asymmetric = envelope.getAsymmetric();
        RSAPadding rsaPadding = envelope.getPadding();

        // decrypt encryptedKey
        byte[] values = asymmetric instanceof RSA ?
                ((RSA) asymmetric).decrypt(encryptedData.getEncryptedKey(), rsaPadding)
                : ((SM2) asymmetric).decryptWithC1C2C3(encryptedData.getEncryptedKey());

        // The key length comes from the unwrapped bytes, not from the envelope's key. The MAC
        // below is computed over the still-padded plaintext, matching the encrypt side. It is
        // compared with MessageDigest.isEqual, whose running time does not depend on where the
        // arrays first differ.
        SymmetricKey encryptSymmetric = new SymmetricKey(originSymmetric.getAlg(), values);

        // using NoPadding for decrypt
        byte[] decryptedData = encryptSymmetric.decryptECB(encryptedData.getCipherText(), Padding.NoPadding);

        // check HMAC parameter
        Checker.check(MessageDigest.isEqual(encryptSymmetric.hmac(algorithm, decryptedData), encryptedData.getMac()),
                "The authentication fails because the MAC values are different");

        // bring data to origin
        Checker.check(padding != null, "The padding must not be null");
        // Padding is removed only after the MAC matched. The same block-size rule as encryption
        // applies, 8 for DES and 16 otherwise, and padding must be the one used to encrypt.
        return padding.minimizing(originSymmetric.getAlg() == SymmetricAlg.DES ? 8 : 16, decryptedData);
    }

    /**
     * same as @see decryptECBWithHMAC, but using C1C3C2 enum of SM2 when SM2 cipher text converted by.
     *
     * @param envelope      special digital envelope
     * @param encryptedData model that containing encrypted data, HMAC value, and encrypted symmetric key
     * @param algorithm      algorithm used to generate HMAC
     * @param padding       used padding method, not null
     * @return decrypted origin data
     * @throws IllegalArgumentException if some necessary parameters not provide, like {@code envelope}
     *                                  {@code encryptedData.cipherText} or {@code padding}, {@code encryptedData.encryptedKey}
     *                                  {@code encryptedData.mac}
     */
    public byte[] decryptECBWithHMACC1C3C2(DigitalEnvelope envelope, EncryptedData encryptedData,
                                           DigestAlg algorithm, Padding padding) {
        // This is the counterpart of encryptECBWithHMACC1C3C2: the SM2 key is unwrapped in C1C3C2
        // order.
        checkDigitalEnvelope(envelope);
        checkEncryptedData(encryptedData);
        Checker.check(encryptedData.getEncryptedKey() != null && encryptedData.getEncryptedKey().length > 0,
                "'encryptedKey' in parameter EncryptedData  can not be null.");

        SymmetricKey originSymmetric = envelope.getSymmetric();
        Asymmetric asymmetric = envelope.getAsymmetric();
        RSAPadding rsaPadding = envelope.getPadding();

        // decrypt encryptedKey
        byte[] values = asymmetric instanceof RSA ?
                ((RSA) asymmetric).decrypt(encryptedData.getEncryptedKey(), rsaPadding)
                : ((SM2) asymmetric).decryptWithC1C3C2(encryptedData.getEncryptedKey());

        SymmetricKey encryptSymmetric = new SymmetricKey(originSymmetric.getAlg(), values);

        // using NoPadding for decrypt
        byte[] decryptedData = encryptSymmetric.decryptECB(encryptedData.getCipherText(), Padding.NoPadding);

        // check HMAC parameter
        Checker.check(MessageDigest.isEqual(encryptSymmetric.hmac(algorithm, decryptedData), encryptedData.getMac()),
                "The authentication fails because the MAC values are different");

        // bring data to origin
        Checker.check(padding != null, "The padding must not be null");
        return padding.minimizing(originSymmetric.getAlg() == SymmetricAlg.DES ? 8 : 16, decryptedData);
    }

    /**
     * decrypt base on digital envelope, HMAC and padding.
     *
     * @param envelope      special digital envelope
     * @param encryptedData model that containing encrypted data, HMAC value, and encrypted symmetric key
     * @param iv            A Block of random data used to ensure the feasibility of the CBC model.
     * @param algorithm      algorithm used to generate HMAC
     * @param padding       used padding method, not null
     * @return decrypted origin data
     * @throws IllegalArgumentException if some necessary parameters not provide, like {@code envelope}
     *                                  {@code encryptedData.cipherText} or {@code padding}, {@code encryptedData.encryptedKey}
     *                                  {@code encryptedData.mac}
     */
    public byte[] decryptCBCWithHMAC(DigitalEnvelope envelope, EncryptedData encryptedData,
                                     byte[] iv, DigestAlg algorithm, Padding padding) {
        // The iv must equal the one given to encryptCBCWithHMAC. The SM2 key is unwrapped in
        // C1C2C3 order.
        checkDigitalEnvelope(envelope);
        checkEncryptedData(encryptedData);

        Checker.check(encryptedData.getEncryptedKey() != null && encryptedData.getEncryptedKey().length > 0,
                "'encryptedKey' in parameter EncryptedData  can not be null.");

        SymmetricKey originSymmetric = envelope.getSymmetric();
        Asymmetric asymmetric = envelope.getAsymmetric();
        RSAPadding rsaPadding = envelope.getPadding();

        // decrypt encryptedKey
        byte[] values = asymmetric instanceof RSA ?
                ((RSA) asymmetric).decrypt(encryptedData.getEncryptedKey(), rsaPadding)
                : ((SM2) asymmetric).decryptWithC1C2C3(encryptedData.getEncryptedKey());

        SymmetricKey encryptSymmetric = new SymmetricKey(originSymmetric.getAlg(), values);

        // using NoPadding for decrypt
        byte[] decryptedData = encryptSymmetric.decryptCBC(encryptedData.getCipherText(), iv, Padding.NoPadding);

        // check HMAC parameter
        Checker.check(MessageDigest.isEqual(encryptSymmetric.hmac(algorithm, decryptedData), encryptedData.getMac()),
                "The authentication fails because the MAC values are different");

        // bring data to origin
        Checker.check(padding != null, "The padding must not be null");
        return padding.minimizing(originSymmetric.getAlg() == SymmetricAlg.DES ? 8 : 16, decryptedData);
    }

    /**
     * same as @see decryptCBCWithHMAC, but using C1C3C2 enum of SM2 when SM2 cipher text converted by.
     *
     * @param envelope      special digital envelope
     * @param encryptedData model that containing encrypted data, HMAC value, and encrypted symmetric key
     * @param iv            A Block of random data used to ensure the feasibility of the CBC model.
     * @param algorithm      algorithm used to generate HMAC
     * @param padding       used padding method, not null
     * @return decrypted origin data
     * @throws IllegalArgumentException if some necessary parameters not provide, like {@code envelope}
     *                                  {@code encryptedData.cipherText} or {@code padding}, {@code encryptedData.encryptedKey}
     *                                  {@code encryptedData.mac}
     */
    public byte[] decryptCBCWithHMACC1C3C2(DigitalEnvelope envelope, EncryptedData encryptedData,
                                           byte[] iv, DigestAlg algorithm, Padding padding) {
        // This is the counterpart of encryptCBCWithHMACC1C3C2: C1C3C2 key unwrapping and the same
        // iv.
        checkDigitalEnvelope(envelope);
        checkEncryptedData(encryptedData);

        Checker.check(encryptedData.getEncryptedKey() != null && encryptedData.getEncryptedKey().length > 0,
                "'encryptedKey' in parameter EncryptedData  can not be null.");

        SymmetricKey originSymmetric = envelope.getSymmetric();
        Asymmetric asymmetric = envelope.getAsymmetric();
        RSAPadding rsaPadding = envelope.getPadding();

        // decrypt encryptedKey
        byte[] values = asymmetric instanceof RSA ?
                ((RSA) asymmetric).decrypt(encryptedData.getEncryptedKey(), rsaPadding)
                : ((SM2) asymmetric).decryptWithC1C3C2(encryptedData.getEncryptedKey());

        SymmetricKey encryptSymmetric = new SymmetricKey(originSymmetric.getAlg(), values);

        // using NoPadding for decrypt
        byte[] decryptedData = encryptSymmetric.decryptCBC(encryptedData.getCipherText(), iv, Padding.NoPadding);

        // check HMAC parameter
        Checker.check(MessageDigest.isEqual(encryptSymmetric.hmac(algorithm, decryptedData), encryptedData.getMac()),
                "The authentication fails because the MAC values are different");

        // bring data to origin
        Checker.check(padding != null, "The padding must not be null");
        return padding.minimizing(originSymmetric.getAlg() == SymmetricAlg.DES ? 8 : 16, decryptedData);
    }

    /**
     * Only null is rejected here. The envelope's keys and padding are used as given.
     */
    private void checkDigitalEnvelope(DigitalEnvelope envelope) {
        Checker.check(envelope != null, "envelope can not be null.");
    }

    /**
     * Both cipherText and mac must be non-empty. encryptedKey is checked separately by each
     * decrypt method.
     */
    private void checkEncryptedData(EncryptedData data) {
        Checker.check(data != null, "data can not be null.");
        Checker.check(data.getCipherText() != null && data.getCipherText().length > 0,
                "'cipherText' in parameter EncryptedData  can not be null.");
        Checker.check(data.getMac() != null && data.getMac().length > 0,
                "'mac' in parameter EncryptedData  can not be null.");
    }

    /**
     * encryptedData model that containing encrypted data, HMAC value, and encrypted symmetric key
     */
    public static class EncryptedData {
        /**
         * The fields start as empty arrays rather than null, and checkEncryptedData rejects both.
         * The setters store the given arrays without copying them.
         */
        private byte[] encryptedKey = new byte[0];
        private byte[] cipherText = new byte[0];
        private byte[] mac = new byte[0];

        public byte[] getEncryptedKey() {
            return encryptedKey;
        }
        public EncryptedData setEncryptedKey(byte[] encryptedKey) {
            this.encryptedKey = encryptedKey;
            return this;
        }
        public byte[] getCipherText() {
            return cipherText;
        }
        public EncryptedData setCipherText(byte[] cipherText) {
            this.cipherText = cipherText;
            return this;
        }
        public byte[] getMac() {
            return mac;
        }
        public EncryptedData setMac(byte[] mac) {
            this.mac = mac;
            return this;
        }
    }

}
