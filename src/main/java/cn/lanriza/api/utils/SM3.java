/*
 * Wraps BouncyCastle's SM3 digest. An instance accumulates data through chained update calls until
 * doFinal returns the 32-byte digest, and the static hmac method computes a one-shot HMAC-SM3 with
 * its own digest.
 */
package cn.lanriza.api.utils;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM3 digest and HMAC-SM3, over BouncyCastle.
 */
public class SM3 {
    /**
     * Each instance holds one running digest, so concurrent use of the same instance mixes data.
     * BouncyCastle resets the digest in doFinal, so the instance can be reused afterwards.
     */
    private final SM3Digest digest = new SM3Digest();

    public SM3 update(byte[] data) {
        digest.update(data, 0, data.length);
        return this;
    }

    public byte[] doFinal() {
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    /**
     * Each call builds a new HMac, so this method keeps no state between calls.
     */
    public static byte[] hmac(byte[] key, byte[] data) {
        HMac mac = new HMac(new SM3Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }
}
