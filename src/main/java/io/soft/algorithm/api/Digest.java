package io.soft.algorithm.api;

import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;
import io.soft.algorithm.util.Constants;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides method for generate MessageDigest
 * <p>
 * If want to check data integrity, like MD5, We First use MessageDigest to process the original message data
 * When the protected data is transferred, the MD5 value is also transferred with the data as a data integrity check field.
 * The recipient recalculates the MessageDigest value based on the received original data using the same MD5 algorithm, and compares it with the received MD5 value.
 * If they are the same, the data integrity is not damaged.<br>
 * <p>
 * But a hacker may tamper with the data and MD5 value at the same time in the man-in-the-middle attack.
 * To deal with the above problems, the introduction of MessageDigest verification mechanism based on the private key,
 * which is HMAC (Keyed-Hash Message Authentication Code). <br>
 *
 */
public final class Digest {

    /**
     * Digest some binary data
     *
     * @param data      the binary data that need to be digested
     * @param algorithm the digest algorithm that use to digest the data
     * @return the digest result of {@code data}, or {@code data} itself if {@code algorithm} is DigestAlg.NONE
     * @throws IllegalArgumentException if {@code data} or {@code algorithm} is null
     */
    public static byte[] digest(byte[] data, DigestAlg algorithm) {
        Checker.check(algorithm != null, "Illegal argument `alg`: alg must not be null");
        Checker.check(data != null, "Illegal argument `data`: data must not be null");

        // NONE returns the same array instead of a copy, so changing the result changes data.
        if (algorithm == DigestAlg.NONE) {
            return data;
        }

        try {
            // algorithm.name() is used directly as the JCA algorithm name, so each constant must
            // match a name the provider registers, e.g. SHA256.
            return MessageDigest.getInstance(algorithm.name(), Constants.PROVIDER).digest(data);
        } catch (GeneralSecurityException e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    /**
     * Digest an binary input stream
     *
     * @param in        the binary input stream that need to be digested
     * @param algorithm the digest algorithm that use to digest the data, DigestAlg.NONE is not supported
     * @return the digest result of {@code in}
     * @exception AlgorithmCallingException if any exception occurred while using InputStream
     *                        or MessageDigest
     */
    public static byte[] digest(InputStream in, DigestAlg algorithm) {
        Checker.check(in != null, "Illegal argument `in`: in must not be null");
        Checker.check(algorithm != null && algorithm != DigestAlg.NONE, "Illegal argument `alg`: alg must not be null");

        // init digest stream
        try {
            // The stream is read to its end but not closed, so the caller keeps ownership of in.
            DigestInputStream stream = new DigestInputStream(in, MessageDigest.getInstance(algorithm.name(), Constants.PROVIDER));

            // reader all data for digest
            byte[] buf = new byte[Math.max(1, Math.min(1024 * 64, stream.available()))];
            // The buffer is between 1 byte and 64 KiB, sized from available(): 0 gives 1 and
            // 200000 gives 65536. The loop ends on -1, since a read into a non-empty buffer never
            // returns 0.
            while (stream.read(buf) > 0) {
            }

            // return digest result
            return stream.getMessageDigest().digest();
        } catch (Exception e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    /**
     * Digest some binary data with hmac algorithm
     *
     * @param key       the digest key that use to digest the data
     * @param data      the binary data that need to be digested
     * @param algorithm the digest algorithm that use to digest the data,
     *                  with DigestAlg.NONE {@code data} is returned unchanged.
     * @return the digest result of {@code data}
     * @throws IllegalArgumentException if any input parameters is null or key is empty
     */
    public static byte[] hmac(byte[] key, byte[] data, DigestAlg algorithm) {
        Checker.check(algorithm != null, "Illegal argument `alg`: alg must not be null");
        Checker.check(key != null, "Illegal argument `key`: key must not be null");
        Checker.check(key.length > 0, "Illegal argument `key`: key must not be empty");
        Checker.check(data != null, "Illegal argument `data`: data must not be null");

        // The key checks run first, so NONE still rejects a null or empty key.
        if (algorithm == DigestAlg.NONE) {
            return data;
        }

        try {
            // The Mac name is built from the enum constant, e.g. SHA256 becomes HmacSHA256.
            Mac hmac = Mac.getInstance("Hmac" + algorithm.name(), Constants.PROVIDER);
            hmac.init(new SecretKeySpec(key, "MAC"));
            return hmac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }
}
