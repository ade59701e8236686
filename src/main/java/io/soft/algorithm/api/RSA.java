/*
 * Holds an RSA key pair for signing, verifying, encrypting and decrypting through the configured
 * provider, and converts keys to and from bytes. A public key is always present: either given,
 * derived from the private key's modulus and public exponent, or generated with the private key.
 * The private key may be null; then sign and decrypt fail their checks and getPrivateKey returns
 * null. Public keys travel as a DER sequence of modulus and exponent, private keys as PKCS#8.
 */
package io.soft.algorithm.api;

import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Objects;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import static io.soft.algorithm.util.Constants.PROVIDER;

public final class RSA implements Asymmetric {

    /**
     * Never null once constructed, so verify and encrypt use it without a check.
     */
    private final RSAPublicKey pk;

    /**
     * Null when only a public key was supplied.
     */
    private final RSAPrivateCrtKey vk;

    /**
     * Each non-null array is decoded first, the public key as a modulus/exponent sequence and the
     * private key as PKCS#8; the main constructor then checks the pair.
     */
    public RSA(final byte[] pk, final byte[] vk) {
        this(
                Objects.isNull(pk) ? null : encodePublicKey(pk),
                Objects.isNull(vk) ? null : encodePrivateKey(vk)
        );
    }

    public RSA(final RSAPublicKey pk, final RSAPrivateCrtKey vk) {
        this.vk = vk;
        // At least one key is required; a lone private key is enough, because the public key is
        // derived below.
        Checker.check(Objects.nonNull(pk) || Objects.nonNull(vk),"The public and private keys cannot be null at the same time");
        // When both keys are given, they must share the modulus and the public exponent.
        if (Objects.nonNull(pk) && Objects.nonNull(vk)) {
            //check the key pair
            if(!pk.getModulus().equals(vk.getModulus())) {
                throw new AlgorithmCallingException("The modulus of the public and private keys does not match");
            }
            if (!pk.getPublicExponent().equals(vk.getPublicExponent())) {
                throw new AlgorithmCallingException("The public exponent of the public and private keys does not match");
            }
        }
        // A CRT private key carries the public exponent, so the public key can be rebuilt from it.
        this.pk = pk == null? parse(vk): pk;
    }

    /**
     * len is the modulus size in bits and e the public exponent, for example 2048 and 65537; any
     * generator error becomes AlgorithmCallingException.
     */
    public RSA(final int len, int e) {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
            RSAKeyGenParameterSpec params = new RSAKeyGenParameterSpec(len, BigInteger.valueOf(e));
            generator.initialize(params);
            final KeyPair pair = generator.genKeyPair();
            this.pk = (RSAPublicKey) pair.getPublic();
            this.vk = (RSAPrivateCrtKey) pair.getPrivate();
        } catch (final Exception e0) {
            throw new AlgorithmCallingException(e0.getMessage(), e0);
        }
    }

    /**
     * New a RSA instance by key manager.
     * @param keyManager The key manager
     * @param alias The key-pair identifier
     * @return The RSA instance
     */
    public static RSA newInstance(final KeyManager keyManager, final String alias) {
        Checker.check(Objects.nonNull(keyManager), "Illegal argument `key manager`: key manager must not be null.");
        // The alias's two keys go through the byte-array constructor, so the same decoding and
        // pair checks apply.
        return newInstance(keyManager.getPublicKey(alias), keyManager.getPrivateKey(alias));
    }

    public static RSA newInstance(final int len, int e) {
        return new RSA(len, e);
    }

    public static RSA newInstance(byte[] pk, byte[] vk) {
        return new RSA(pk, vk);
    }

    @Override
    public byte[] sign(final byte[] msg) {
        // DigestAlg.NONE gives the name NONEwithRSA, so the message is signed without hashing and
        // must fit within the key size.
        return sign(msg, DigestAlg.NONE);
    }

    @Override
    public boolean verify(byte[] sign, byte[] msg) {
        // Counterpart of sign(byte[]): also uses NONEwithRSA, so it only accepts signatures made
        // the same way.
        return verify(sign, msg, DigestAlg.NONE);
    }

    /**
     * Makes a signature.
     *
     * @param msg the message
     * @param algo the hashing or finger
     * @return signature with message and hashing algorithm
     */
    public byte[] sign(final byte[] msg, DigestAlg algo) {
        Checker.check(Objects.nonNull(algo),"The digest algorithm must not be null");
        Checker.check(Objects.nonNull(msg), "The data must not be null");
        Checker.check(Objects.nonNull(this.vk), "The private key must not be null");
        try {
            // The name joins the digest constant and "withRSA", for example SHA256 gives
            // SHA256withRSA.
            final Signature sig = Signature.getInstance(algo.name() + "withRSA", PROVIDER);
            sig.initSign(this.vk);
            sig.update(msg);
            return sig.sign();
        } catch (final Exception e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    /**
     * Verifies a signature.
     *
     * @param signed the signature value
     * @param msg    the message
     * @param algo   the hashing or finger algorithm
     * @return <code>true</code> if this signature is valid, else <code>false</code>
     */
    public boolean verify(final byte[] signed, final byte[] msg, DigestAlg algo) {
        Checker.check(Objects.nonNull(algo),"The digest algorithm must not be null");
        Checker.check(Objects.nonNull(msg),"The data must not be null");
        Checker.check(Objects.nonNull(signed),"The sign must not be null");
        try {
            final Signature sig = Signature.getInstance(algo.name() + "withRSA", PROVIDER);
            sig.initVerify(this.pk);
            sig.update(msg);
            return sig.verify(signed);
        } catch (final Exception e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    public byte[] encrypt(final byte[] data, final RSAPadding padding) {
        Checker.check(Objects.nonNull(data), "The data must not be null");
        Checker.check(Objects.nonNull(padding), "The padding must not be null");
        try {
            // The transformation is "RSA/NONE/" plus the constant name, for example
            // RSA/NONE/PKCS1Padding. The input must fit one block: a 2048-bit key takes at most
            // 245 bytes with PKCS1 and 190 with OAEP SHA-256, and larger input makes doFinal
            // throw.
            final Cipher cipher = Cipher.getInstance("RSA/NONE/" + padding.name(), PROVIDER);
            cipher.init(Cipher.ENCRYPT_MODE, this.pk);
            return cipher.doFinal(data);
        } catch (final Exception e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    public byte[] decrypt(final byte[] data, final RSAPadding padding) {
        Checker.check(Objects.nonNull(data), "The data must not be null");
        Checker.check(Objects.nonNull(padding), "The padding must not be null");
        Checker.check(Objects.nonNull(this.vk), "The private key must not be null");
        try {
            final Cipher cipher = Cipher.getInstance("RSA/NONE/" + padding.name(), PROVIDER);
            // The padding must match the one used to encrypt, or doFinal fails and the error is
            // wrapped.
            cipher.init(Cipher.DECRYPT_MODE, this.vk);
            return cipher.doFinal(data);
        } catch (final Exception e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    /**
     * The public key of RSA.
     *
     * @return the ASN1 format public key
     */
    public byte[] getPublicKey() {
        // Always returns bytes, since the public key is never null.
        return decodePublicKey(this.pk);
    }

    /**
     * The private key of RSA.
     *
     * @return the ASN1 format private key
     */
    public byte[] getPrivateKey() {
        // Returns null, not an exception, when only a public key is held.
        return Objects.isNull(this.vk) ? null : decodePrivateKey(this.vk);
    }

    RSAPublicKey getPK(){
        return this.pk;
    }

    RSAPrivateCrtKey getVK(){
        return this.vk;
    }

    static RSAPublicKey encodePublicKey(final byte[] pk) {
        Checker.check(Objects.nonNull(pk), "The public key must not be null");
        Checker.check(pk.length > 0, "The public key must not be empty");
        try {
            // Accepts exactly a DER SEQUENCE of two INTEGERs, modulus then public exponent; any
            // other element type fails the cast and is wrapped like any other error.
            final ASN1Sequence seq = ASN1Sequence.getInstance(pk);
            Checker.check(seq.size() == 2, "The public key must contain modulus and public exponent");
            final ASN1Integer modulus = (ASN1Integer) seq.getObjectAt(0);
            final ASN1Integer publicExponent = (ASN1Integer) seq.getObjectAt(1);
            return (RSAPublicKey) KeyFactory.getInstance("RSA", PROVIDER).generatePublic(
                    new RSAPublicKeySpec(modulus.getValue(), publicExponent.getValue())
            );
        } catch (Exception e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }


    static byte[] decodePublicKey(RSAPublicKey rsaPublicKey) {
        Checker.check(Objects.nonNull(rsaPublicKey), "The public key must not be null");
        // Writes the same two-INTEGER layout that encodePublicKey reads back.
        final ASN1EncodableVector encodableVector = new ASN1EncodableVector();
        encodableVector.add(new ASN1Integer(rsaPublicKey.getModulus()));
        encodableVector.add(new ASN1Integer(rsaPublicKey.getPublicExponent()));
        try {
            return new DERSequence(encodableVector).getEncoded();
        } catch (Exception e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    static RSAPrivateCrtKey encodePrivateKey(final byte[] vk) {
        Checker.check(Objects.nonNull(vk),"The private key must not be null");
        Checker.check(vk.length > 0, "The private key must not be empty");
        try {
            // The cast requires a key that includes CRT values; a key without them fails here and
            // is wrapped.
            return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA", PROVIDER).generatePrivate(
                    new PKCS8EncodedKeySpec(vk)
            );
        } catch (Exception e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    static byte[] decodePrivateKey(RSAPrivateCrtKey rsaPrivateKey) {
        Checker.check(Objects.nonNull(rsaPrivateKey), "The private key must not be null");
        // The standard encoding of an RSA private key is PKCS#8, which is the form
        // encodePrivateKey accepts.
        return rsaPrivateKey.getEncoded();
    }

    static RSAPublicKey parse(final RSAPrivateCrtKey rsaPrivateKey) {
        Checker.check(Objects.nonNull(rsaPrivateKey), "The private key must not be null");
        try {
            return (RSAPublicKey) KeyFactory.getInstance("RSA", PROVIDER).generatePublic(
                    new RSAPublicKeySpec(rsaPrivateKey.getModulus(), rsaPrivateKey.getPublicExponent())
            );
        } catch (final Exception e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

}
