/*
 * Seals data in a two-part envelope. Each encrypt call builds a new SymmetricKey with the
 * configured algorithm and key length, encrypts the data with it in the chosen block mode, then
 * wraps that key's bytes with the RSA or SM2 key pair, and returns both results hex-encoded in an
 * Envelope. Each decrypt call reverses this: it unwraps the key bytes with the same key pair,
 * rebuilds a SymmetricKey for the configured algorithm and decrypts the data. Every call reads the
 * RSA padding and the SM2 ciphertext layout flag from shared instance state, so sender and
 * receiver must agree on both, and the iv, padding and aad given to an encrypt method must be
 * passed again to its matching decrypt method.
 */
package io.soft.algorithm.api;

import org.bouncycastle.util.encoders.Hex;

/**
 * <p> 数字信封，使用对称密钥加密数据，然后使用非对称密钥对进行加密，保护对称密钥。
 * <p> 其中非对称密钥对可以是RSA或SM2
 */
public class DigitalEnvelope {

    /**
     * Serves only as a template. Encrypt methods read its algorithm and its key byte length, and
     * decrypt methods read only its algorithm; its own key value never encrypts data in this
     * class.
     */
    private final SymmetricKey symmetric;
    /**
     * Wraps and unwraps the per-call data key. Any instance that is not RSA is cast to SM2, so a
     * different Asymmetric subtype makes every encrypt and decrypt call throw ClassCastException.
     */
    private final Asymmetric asymmetric;
    /**
     * Read only on the RSA branch. It stays null when the two-argument constructor or the SM2
     * factory is used, and the SM2 path never reads it.
     */
    private RSAPadding padding;
    /**
     * Read only on the SM2 branch. An envelope must be opened with the same value it was sealed
     * with, because the two layouts order the ciphertext parts differently.
     */
    private boolean C1C3C2 = true;

    // 数字信封：对称密钥加密数据，非对称密钥加密对称密钥


    /**
     * 使用SM2非对称密钥对时采用的数据密文格式
     *
     * @return true表示C1C3C2密文，否则为C1C2C3密文
     */
    public boolean isC1C3C2() {
        return C1C3C2;
    }

    /**
     * 修改密文格式，默认为C1C3C2
     *
     * @param c1c3c2 true则为C1C3C2， 否则为C1C2C3
     * @return DigitalEnvelope
     */
    public DigitalEnvelope setC1C3C2(boolean c1c3c2) {
        C1C3C2 = c1c3c2;
        // Returns this, so the call can be chained onto newInstance. Changing the value after
        // envelopes were sealed makes later decrypt calls parse those envelopes with the other
        // layout.
        return this;
    }

    /**
     * Leaves padding null, which suits an SM2 key pair. With an RSA pair, that null padding is
     * what RSA.encrypt and RSA.decrypt receive.
     */
    public DigitalEnvelope(SymmetricKey symmetric, Asymmetric asymmetric) {
        this.symmetric = symmetric;
        this.asymmetric = asymmetric;
    }

    /**
     * Keeps padding for the RSA branch. With an SM2 pair it is stored but never read.
     */
    public DigitalEnvelope(SymmetricKey symmetric, Asymmetric asymmetric, RSAPadding padding) {
        this.symmetric = symmetric;
        this.asymmetric = asymmetric;
        this.padding = padding;
    }


    /**
     * 创建SM2数字信封的一个实例
     * <p>
     * <p> 基于指定的对称加密算法<strong>alg</strong>和密钥长度<strong>keySize</strong>
     * 以及非对称密钥<strong>sm</strong>来构建数字信封。
     *
     * @param sm      用于加密数据的密钥对
     * @param alg     数据加密采用的对称算法
     * @param keySize 数据加密采用的密钥长度
     * @return DigitalEnvelope
     */
    public static DigitalEnvelope newInstance(SM2 sm, SymmetricAlg alg, int keySize) {
        // keySize sizes only the template key. Each encrypt call then builds a new key whose size
        // in bits is the template's byte length times 8, so a keySize of 128 gives a 16-byte
        // template and a 128-bit key per call.
        return new DigitalEnvelope(new SymmetricKey(alg, keySize), sm);
    }

    /**
     * 创建RSA数字信封的一个实例
     * <p>
     * <p> 基于指定的对称加密算法<strong>alg</strong>和密钥长度<strong>keySize</strong>
     * 以及非对称密钥<strong>rsa</strong>和指定的填充格式<strong>padding</strong>来构建数字信封。
     *
     * @param rsa     用于加密数据的密钥对
     * @param padding RSA的填充格式
     * @param alg     数据加密采用的对称算法
     * @param keySize 数据加密采用的密钥长度
     * @return DigitalEnvelope
     */
    public static DigitalEnvelope newInstance(RSA rsa, RSAPadding padding, SymmetricAlg alg, int keySize) {
        // The padding given here is fixed for the envelope's lifetime, and the decrypting side
        // must use the same value.
        return new DigitalEnvelope(new SymmetricKey(alg, keySize), rsa, padding);
    }

    /**
     * Builds the per-call key by turning the template's byte length back into bits; a 16-byte
     * template gives new SymmetricKey(alg, 128). The wrapped key and the ciphertext are then
     * hex-encoded separately.
     */
    public Envelope encryptECB(byte[] data, Padding padding) {
        // 生成随机的临时密钥加密数据
        SymmetricKey key = new SymmetricKey(symmetric.getAlg(), symmetric.getValue().length * 8);
        byte[] encryptKey;
        // An instanceof check picks the wrapping scheme on every call, so one envelope object
        // always takes the same branch for the key pair it holds.
        if (asymmetric instanceof RSA) {
            // 使用RSA加密临时密钥
            encryptKey = ((RSA) asymmetric).encrypt(key.getValue(), this.padding);
        } else {
            // 使用SM2加密临时密钥
            encryptKey = C1C3C2 ? ((SM2) asymmetric).encrypt(key.getValue()) :
                    ((SM2) asymmetric).encryptWithC1C2C3(key.getValue());
        }
        // The first hex string carries the wrapped key and the second the symmetric ciphertext;
        // decryptECB reads them back in that order.
        return new Envelope(Hex.toHexString(encryptKey), Hex.toHexString(key.encryptECB(data, padding)));
    }

    /**
     * Both hex strings are read back with Hex.decode, so an envelope whose fields are not valid
     * hex fails before any decryption. The padding must be the one used to encrypt.
     */
    public byte[] decryptECB(Envelope envelope, Padding padding) {
        byte[] key;
        if (asymmetric instanceof RSA) {
            // The unwrapped bytes are used as the data key as they are, so their length, not the
            // template's, sets the key size used below.
            key = ((RSA) asymmetric).decrypt(Hex.decode(envelope.getEncryptedKey()), this.padding);
        } else {
            key = C1C3C2 ? ((SM2) asymmetric).decrypt(Hex.decode(envelope.getEncryptedKey())) :
                    ((SM2) asymmetric).decryptWithC1C2C3(Hex.decode(envelope.getEncryptedKey()));
        }
        // Only the template's algorithm is reused; a new SymmetricKey is built around the
        // recovered bytes.
        return new SymmetricKey(symmetric.getAlg(), key).decryptECB(Hex.decode(envelope.encryptedData), padding);
    }

    /**
     * Same flow as encryptECB. The iv is not stored in the Envelope, so the caller must keep it
     * and pass the same bytes to decryptCBC.
     */
    public Envelope encryptCBC(byte[] data, byte[] iv, Padding padding) {
        // 生成随机的临时密钥加密数据
        SymmetricKey key = new SymmetricKey(symmetric.getAlg(), symmetric.getValue().length * 8);
        byte[] encryptKey;
        if (asymmetric instanceof RSA) {
            // 使用RSA加密临时密钥
            encryptKey = ((RSA) asymmetric).encrypt(key.getValue(), this.padding);
        } else {
            // 使用SM2加密临时密钥
            encryptKey = C1C3C2 ? ((SM2) asymmetric).encrypt(key.getValue()) :
                    ((SM2) asymmetric).encryptWithC1C2C3(key.getValue());
        }
        return new Envelope(Hex.toHexString(encryptKey), Hex.toHexString(key.encryptCBC(data, iv, padding)));
    }

    /**
     * Needs the iv and padding given to encryptCBC; the key is recovered exactly as in decryptECB.
     */
    public byte[] decryptCBC(Envelope envelope, byte[] iv, Padding padding) {
        byte[] key;
        if (asymmetric instanceof RSA) {
            key = ((RSA) asymmetric).decrypt(Hex.decode(envelope.getEncryptedKey()), this.padding);
        } else {
            key = C1C3C2 ? ((SM2) asymmetric).decrypt(Hex.decode(envelope.getEncryptedKey())) :
                    ((SM2) asymmetric).decryptWithC1C2C3(Hex.decode(envelope.getEncryptedKey()));
        }
        return new SymmetricKey(symmetric.getAlg(), key).decryptCBC(Hex.decode(envelope.encryptedData), iv, padding);
    }

    /**
     * Mirrors encryptCBC with CFB, and the iv again travels outside the Envelope.
     */
    public Envelope encryptCFB(byte[] data, byte[] iv, Padding padding) {
        // 生成随机的临时密钥加密数据
        SymmetricKey key = new SymmetricKey(symmetric.getAlg(), symmetric.getValue().length * 8);
        byte[] encryptKey;
        if (asymmetric instanceof RSA) {
            // 使用RSA加密临时密钥
            encryptKey = ((RSA) asymmetric).encrypt(key.getValue(), this.padding);
        } else {
            // 使用SM2加密临时密钥
            encryptKey = C1C3C2 ? ((SM2) asymmetric).encrypt(key.getValue()) :
                    ((SM2) asymmetric).encryptWithC1C2C3(key.getValue());
        }
        return new Envelope(Hex.toHexString(encryptKey), Hex.toHexString(key.encryptCFB(data, iv, padding)));
    }

    /**
     * Counterpart of encryptCFB; it takes the same iv and padding.
     */
    public byte[] decryptCFB(Envelope envelope, byte[] iv, Padding padding) {
        byte[] key;
        if (asymmetric instanceof RSA) {
            key = ((RSA) asymmetric).decrypt(Hex.decode(envelope.getEncryptedKey()), this.padding);
        } else {
            key = C1C3C2 ? ((SM2) asymmetric).decrypt(Hex.decode(envelope.getEncryptedKey())) :
                    ((SM2) asymmetric).decryptWithC1C2C3(Hex.decode(envelope.getEncryptedKey()));
        }
        return new SymmetricKey(symmetric.getAlg(), key).decryptCFB(Hex.decode(envelope.encryptedData), iv, padding);
    }

    /**
     * Mirrors encryptCBC with OFB; the caller keeps the iv.
     */
    public Envelope encryptOFB(byte[] data, byte[] iv, Padding padding) {
        // 生成随机的临时密钥加密数据
        SymmetricKey key = new SymmetricKey(symmetric.getAlg(), symmetric.getValue().length * 8);
        byte[] encryptKey;
        if (asymmetric instanceof RSA) {
            // 使用RSA加密临时密钥
            encryptKey = ((RSA) asymmetric).encrypt(key.getValue(), this.padding);
        } else {
            // 使用SM2加密临时密钥
            encryptKey = C1C3C2 ? ((SM2) asymmetric).encrypt(key.getValue()) :
                    ((SM2) asymmetric).encryptWithC1C2C3(key.getValue());
        }
        return new Envelope(Hex.toHexString(encryptKey), Hex.toHexString(key.encryptOFB(data, iv, padding)));
    }

    /**
     * Counterpart of encryptOFB; it takes the same iv and padding.
     */
    public byte[] decryptOFB(Envelope envelope, byte[] iv, Padding padding) {
        byte[] key;
        if (asymmetric instanceof RSA) {
            key = ((RSA) asymmetric).decrypt(Hex.decode(envelope.getEncryptedKey()), this.padding);
        } else {
            key = C1C3C2 ? ((SM2) asymmetric).decrypt(Hex.decode(envelope.getEncryptedKey())) :
                    ((SM2) asymmetric).decryptWithC1C2C3(Hex.decode(envelope.getEncryptedKey()));
        }
        return new SymmetricKey(symmetric.getAlg(), key).decryptOFB(Hex.decode(envelope.encryptedData), iv, padding);
    }

    /**
     * CTR with a caller-supplied iv; decryptCTR with the same iv opens the result.
     */
    public Envelope encryptCTR(byte[] data, byte[] iv, Padding padding) {
        // 生成随机的临时密钥加密数据
        SymmetricKey key = new SymmetricKey(symmetric.getAlg(), symmetric.getValue().length * 8);
        byte[] encryptKey;
        if (asymmetric instanceof RSA) {
            // 使用RSA加密临时密钥
            encryptKey = ((RSA) asymmetric).encrypt(key.getValue(), this.padding);
        } else {
            // 使用SM2加密临时密钥
            encryptKey = C1C3C2 ? ((SM2) asymmetric).encrypt(key.getValue()) :
                    ((SM2) asymmetric).encryptWithC1C2C3(key.getValue());
        }
        return new Envelope(Hex.toHexString(encryptKey), Hex.toHexString(key.encryptCTR(data, iv, padding)));
    }

    /**
     * Counterpart of the three-argument encryptCTR; the iv must match.
     */
    public byte[] decryptCTR(Envelope envelope, byte[] iv, Padding padding) {
        byte[] key;
        if (asymmetric instanceof RSA) {
            key = ((RSA) asymmetric).decrypt(Hex.decode(envelope.getEncryptedKey()), this.padding);
        } else {
            key = C1C3C2 ? ((SM2) asymmetric).decrypt(Hex.decode(envelope.getEncryptedKey())) :
                    ((SM2) asymmetric).decryptWithC1C2C3(Hex.decode(envelope.getEncryptedKey()));
        }
        return new SymmetricKey(symmetric.getAlg(), key).decryptCTR(Hex.decode(envelope.encryptedData), iv, padding);
    }

    /**
     * Variant without an iv parameter. The counter start is left to SymmetricKey.encryptCTR(data,
     * padding), so only the two-argument decryptCTR matches this method's output.
     */
    public Envelope encryptCTR(byte[] data, Padding padding) {
        // 生成随机的临时密钥加密数据
        SymmetricKey key = new SymmetricKey(symmetric.getAlg(), symmetric.getValue().length * 8);
        byte[] encryptKey;
        if (asymmetric instanceof RSA) {
            // 使用RSA加密临时密钥
            encryptKey = ((RSA) asymmetric).encrypt(key.getValue(), this.padding);
        } else {
            // 使用SM2加密临时密钥
            encryptKey = C1C3C2 ? ((SM2) asymmetric).encrypt(key.getValue()) :
                    ((SM2) asymmetric).encryptWithC1C2C3(key.getValue());
        }
        return new Envelope(Hex.toHexString(encryptKey), Hex.toHexString(key.encryptCTR(data, padding)));
    }

    /**
     * Opens envelopes from the two-argument encryptCTR; SymmetricKey chooses the counter start in
     * the same way.
     */
    public byte[] decryptCTR(Envelope envelope, Padding padding) {
        byte[] key;
        if (asymmetric instanceof RSA) {
            key = ((RSA) asymmetric).decrypt(Hex.decode(envelope.getEncryptedKey()), this.padding);
        } else {
            key = C1C3C2 ? ((SM2) asymmetric).decrypt(Hex.decode(envelope.getEncryptedKey())) :
                    ((SM2) asymmetric).decryptWithC1C2C3(Hex.decode(envelope.getEncryptedKey()));
        }
        return new SymmetricKey(symmetric.getAlg(), key).decryptCTR(Hex.decode(envelope.encryptedData), padding);
    }

    /**
     * Takes no padding argument, so padding here is the field, used only when the key pair is RSA.
     * SymmetricKey.encryptGCM binds the aad into the ciphertext, so decryptGCM must receive the
     * same aad.
     */
    public Envelope encryptGCM(byte[] data, byte[] iv, byte[] aad) {
        // 生成随机的临时密钥加密数据
        SymmetricKey key = new SymmetricKey(symmetric.getAlg(), symmetric.getValue().length * 8);
        byte[] encryptKey;
        if (asymmetric instanceof RSA) {
            // 使用RSA加密临时密钥
            encryptKey = ((RSA) asymmetric).encrypt(key.getValue(), padding);
        } else {
            // 使用SM2加密临时密钥
            encryptKey = C1C3C2 ? ((SM2) asymmetric).encrypt(key.getValue()) :
                    ((SM2) asymmetric).encryptWithC1C2C3(key.getValue());
        }
        return new Envelope(Hex.toHexString(encryptKey), Hex.toHexString(key.encryptGCM(data, iv, aad)));
    }

    /**
     * Needs the iv and aad that were given to encryptGCM.
     */
    public byte[] decryptGCM(Envelope envelope, byte[] iv, byte[] aad) {
        byte[] key;
        if (asymmetric instanceof RSA) {
            key = ((RSA) asymmetric).decrypt(Hex.decode(envelope.getEncryptedKey()), padding);
        } else {
            key = C1C3C2 ? ((SM2) asymmetric).decrypt(Hex.decode(envelope.getEncryptedKey())) :
                    ((SM2) asymmetric).decryptWithC1C2C3(Hex.decode(envelope.getEncryptedKey()));
        }
        return new SymmetricKey(symmetric.getAlg(), key).decryptGCM(Hex.decode(envelope.encryptedData), iv, aad);
    }

    /**
     * Variant without aad; only the two-argument decryptGCM opens its output.
     */
    public Envelope encryptGCM(byte[] data, byte[] iv) {
        // 生成随机的临时密钥加密数据
        SymmetricKey key = new SymmetricKey(symmetric.getAlg(), symmetric.getValue().length * 8);
        byte[] encryptKey;
        if (asymmetric instanceof RSA) {
            // 使用RSA加密临时密钥
            encryptKey = ((RSA) asymmetric).encrypt(key.getValue(), padding);
        } else {
            // 使用SM2加密临时密钥
            encryptKey = C1C3C2 ? ((SM2) asymmetric).encrypt(key.getValue()) :
                    ((SM2) asymmetric).encryptWithC1C2C3(key.getValue());
        }
        return new Envelope(Hex.toHexString(encryptKey), Hex.toHexString(key.encryptGCM(data, iv)));
    }

    /**
     * Counterpart of the two-argument encryptGCM, taking the same iv.
     */
    public byte[] decryptGCM(Envelope envelope, byte[] iv) {
        byte[] key;
        if (asymmetric instanceof RSA) {
            key = ((RSA) asymmetric).decrypt(Hex.decode(envelope.getEncryptedKey()), padding);
        } else {
            key = C1C3C2 ? ((SM2) asymmetric).decrypt(Hex.decode(envelope.getEncryptedKey())) :
                    ((SM2) asymmetric).decryptWithC1C2C3(Hex.decode(envelope.getEncryptedKey()));
        }
        return new SymmetricKey(symmetric.getAlg(), key).decryptGCM(Hex.decode(envelope.encryptedData), iv);
    }


    /**
     * Returns the template key. The per-call keys that actually encrypt data are never exposed.
     */
    public SymmetricKey getSymmetric() {
        return symmetric;
    }


    public Asymmetric getAsymmetric() {
        return asymmetric;
    }


    /**
     * Null when the envelope was built through the two-argument constructor or the SM2 factory.
     */
    public RSAPadding getPadding() {
        return padding;
    }

    /**
     * 非对称加密封装的数据
     */
    public static class Envelope {
        // 对称密钥加密后的密文
        private final String encryptedKey;
        // 对称密钥加密数据的密文
        private final String encryptedData;

        /**
         * Both values are hex strings. The outer class's decrypt methods also read encryptedData
         * directly.
         */
        public Envelope(String encryptedKey, String encryptedData) {
            this.encryptedKey = encryptedKey;
            this.encryptedData = encryptedData;
        }

        public String getEncryptedKey() {
            return encryptedKey;
        }

        public String getEncryptedData() {
            return encryptedData;
        }
    }
}
