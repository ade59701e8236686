/*
 * Wraps the ECC operations of a JNISDF native object: key-pair generation, public key export, and
 * signing and verification either by key index or with caller-supplied key bytes. Every operation
 * follows the same path. It logs the start and checks buffer sizes, throwing CryptoException on
 * bad input. It then calls the native method and turns any Throwable into a CryptoException.
 * Afterwards it logs the outcome, logs an error for a non-zero code, and warns when the call took
 * longer than the threshold. The native return code is handed back unchanged, so callers must
 * check it. The only shared state is the two final fields set by the constructor; the session
 * handle is passed straight through on each call.
 */
package cfca.sadk.extend.session.link.jni;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.link.ICryptoLinkPartECC;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.system.logging.LoggerManager;

import cryptokit.jni.JNISDF;

/**
 * Holds no per-call state, so one instance can serve many calls as far as this class is concerned;
 * any limits on concurrent use come from the JNISDF object it delegates to.
 */
final class CryptoLinkPartECCImp implements ICryptoLinkPartECC {

    /**
     * Minimum size, in bytes, of any buffer passed as publicKeyData. Larger arrays are accepted,
     * and only this lower bound is checked.
     */
    private static final int PUBLICKEYDATA_LENGTH = 72;
    /**
     * Minimum size, in bytes, of any privateKeyData buffer, checked in generateKeyPairECC and
     * externalSignECC.
     */
    private static final int PRIVATEKEYDATA_LENGTH = 40;
    /**
     * Lower bound on hashInput.length only. The separate hashLength argument is checked against
     * the array length, not against this value.
     */
    private static final int HASH_LENGTH_MIN = 20;
    /**
     * Sign output buffers must be at least this many bytes, but internalVerifyECC requires a
     * signature of exactly this length.
     */
    private static final int SIGN_LENGTH = 132;

    /**
     * Native backend that every public method delegates to; none of the methods here check it for
     * null.
     */
    private final JNISDF jnisdf;
    /**
     * Compared against elapsed wall-clock milliseconds, so it is in milliseconds. A warning fires
     * only when costTime is strictly greater: with 500, a 500 ms call is silent and a 501 ms call
     * warns.
     */
    private final long warningTimeThreshold;

    /**
     * Package-private, so instances are built inside this package; both values are stored as given
     * without validation.
     */
    CryptoLinkPartECCImp(JNISDF jnisdf, long warningTimeThreshold) {
        this.jnisdf = jnisdf;
        this.warningTimeThreshold = warningTimeThreshold;
    }

    /**
     * The caller owns both output buffers and must size them up front. The native call fills them,
     * and the method reports failure only through the returned code unless the inputs are rejected
     * or the native call throws.
     */
    @Override
    public int generateKeyPairECC(
            long sessionHandle, int algID, int keyBits,
            byte[] publicKeyData, byte[] privateKeyData
    ) throws CryptoException {
        // Timing starts before validation and the first log call, so costTime includes them; when
        // validation throws, no timing or warning is logged at all.
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger.info("CryptoNativeImpECC generateKeyPairECC Running: sessionHandle={}",
                hex(sessionHandle));
        // A null or short buffer is rejected before any native call, so the native layer never
        // sees an undersized output array. For example, a 64-byte publicKeyData fails here.
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC generateKeyPairECC failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC generateKeyPairECC failed: param publicKeyData is null/invalid");
        }
        if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC generateKeyPairECC failed: param privateKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC generateKeyPairECC failed: param privateKeyData is null/invalid");
        }
        int returnResult;
        try {
            // Catching Throwable also covers Errors raised at the native boundary, such as a link
            // failure. Each of them reaches the caller as a CryptoException with the original as
            // its cause.
            returnResult = this.jnisdf.generateKeyPairECC(
                    sessionHandle, algID, keyBits,
                    publicKeyData, privateKeyData
            );
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC generateKeyPairECC failed, sessionHandle={}",
                    hex(sessionHandle),
                    e
            );
            throw new CryptoException("CryptoNativeImpECC generateKeyPairECC failed", e);
        }
        // A non-zero code is only logged, not thrown. Here it is logged before costTime is taken,
        // so in this method the time for the error log counts toward costTime.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC generateKeyPairECC failed, sessionHandle={},returnResult={}",
                    hex(sessionHandle), hex(returnResult));
        }
        // Measured with currentTimeMillis, so the result follows the wall clock and can be skewed
        // if the system clock changes during the call.
        long costTime = System.currentTimeMillis() - strTime;
        // The guard skips building the encode and hidden strings when info logging is off. The
        // opening "Running" log is unguarded, so its hex conversion always runs.
        if (Encoder.systemLogger.isInfoEnabled()) {
            // The private key is passed through hidden while every other byte array is logged
            // through encode, keeping the two output buffers handled differently in the log.
            Encoder.systemLogger.info(
                    "CryptoNativeImpECC generateKeyPairECC accomplished, "
                            + "sessionHandle={},returnResult={},costTime={},algID={},keyBits={},publicKeyData={},privateKeyHash={}",
                    hex(sessionHandle), hex(returnResult), costTime, algID, keyBits, encode(publicKeyData), hidden(privateKeyData));
        }
        // Uses timeoutLogger with no isWarnEnabled guard here, unlike the sign and verify methods,
        // so the hex arguments are built even when warnings are off.
        if (costTime > this.warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
                    "CryptoNativeImpECC generateKeyPairECC finished, sessionHandle={},returnResult={},costTime={}",
                    hex(sessionHandle), hex(returnResult), costTime
            );
        }
        // The code is returned whether it is zero or not; a zero result is the only case that
        // skips the error log.
        return returnResult;
    }

    /**
     * Exports the public key for keyIndex into the caller's buffer. keyIndex and algType are not
     * range-checked here and go straight to the native call.
     */
    @Override
    public int exportPublicKeyECC(
            long sessionHandle, int keyIndex, int algType,
            byte[] publicKeyData
    ) throws CryptoException {
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger.info("CryptoNativeImpECC exportPublicKeyECC Running: sessionHandle={},keyIndex={},algType={}",
                hex(sessionHandle), keyIndex, algType);
        // Only the output buffer is checked, with the same 72-byte minimum as in
        // generateKeyPairECC.
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC exportPublicKeyECC failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC exportPublicKeyECC failed: param publicKeyData is null/invalid");
        }
        int returnResult;
        try {
            // Any Throwable from this call is logged with the index and type, then rethrown as a
            // CryptoException.
            returnResult = this.jnisdf.exportPublicKeyECC(sessionHandle, keyIndex, algType, publicKeyData);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC exportPublicKeyECC failed, sessionHandle={},keyIndex={},algType={}",
                    hex(sessionHandle), keyIndex, algType, e
            );
            throw new CryptoException("CryptoNativeImpECC exportPublicKeyECC failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled()) {
            Encoder.systemLogger.info(
                    "CryptoNativeImpECC exportPublicKeyECC accomplished, "
                            + "sessionHandle={},returnResult={},costTime={},keyIndex={},algType={},publicKeyData={}",
                    hex(sessionHandle), hex(returnResult), costTime, keyIndex, algType, encode(publicKeyData)
            );
        }
        // In this and the later methods, the error log comes after costTime is computed and after
        // the info log. On failure the encoded buffer is therefore built twice when info is
        // enabled.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC exportPublicKeyECC failed, "
                            + "sessionHandle={},returnResult={},costTime={},keyIndex={},algType={},publicKeyData={}",
                    hex(sessionHandle), hex(returnResult), costTime, keyIndex, algType, encode(publicKeyData)
            );
        }
        if (costTime > this.warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
                    "CryptoNativeImpECC exportPublicKeyECC finished, sessionHandle={},returnResult={},costTime={},keyIndex={},algType={}",
                    hex(sessionHandle), hex(returnResult), costTime, keyIndex, algType
            );
        }
        return returnResult;
    }

    /**
     * Signs a precomputed hash with the key at keyIndex and writes into signOutput. The checks run
     * in a fixed order, so the hash array is reported before the output buffer when both are bad.
     */
    @Override
    public int internalSignECC(
            long sessionHandle, int keyIndex, byte[] hashInput, int hashLength,
            byte[] signOutput
    ) throws CryptoException {
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger.info("CryptoNativeImpECC internalSignECC Running: sessionHandle={},keyIndex={}，hashLength={}",
                hex(sessionHandle), keyIndex, hashLength);
        // Rejects a missing or short array before hashLength is looked at, so a 16-byte hashInput
        // fails here whatever hashLength says.
        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC internalSignECC failed: param hashInput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC internalSignECC failed: param hashInput is null/invalid");
        }
        // Only bounds hashLength from above: a 32-byte hashInput accepts hashLength 32, rejects
        // 33, and also lets 0 through to the native call.
        if (hashInput.length < hashLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC internalSignECC failed: param hashLength is invalid");
            throw new CryptoException("CryptoNativeImpECC internalSignECC failed: param hashLength is invalid");
        }
        // signOutput may be larger than 132 bytes; for example, a 200-byte buffer passes.
        if (signOutput == null || signOutput.length < SIGN_LENGTH) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC internalSignECC failed: param signOutput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC internalSignECC failed: param signOutput is null/invalid");
        }
        int returnResult;
        try {
            // The native call gets hashLength as given, so it may read fewer bytes than hashInput
            // holds.
            returnResult = this.jnisdf.internalSignECC(sessionHandle, keyIndex, hashInput, hashLength, signOutput);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC internalSignECC failed, sessionHandle={},keyIndex={},hashInput={},hashLength={}",
                    hex(sessionHandle), keyIndex, encode(hashInput), hashLength, e
            );
            throw new CryptoException("CryptoNativeImpECC internalSignECC failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        // The info log records the hash and signature through encode; the key itself never leaves
        // the native side in this method.
        if (Encoder.systemLogger.isInfoEnabled()) {
            if (Encoder.systemLogger.isInfoEnabled()) {
                Encoder.systemLogger.info(
                        "CryptoNativeImpECC internalSignECC accomplished, "
                                + "sessionHandle={},returnResult={},costTime={},keyIndex={},hashInput={},hashLength={},signOutput={}",
                        hex(sessionHandle), hex(returnResult), costTime, keyIndex, encode(hashInput), hashLength, encode(signOutput)
                );
            }
        }
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC internalSignECC failed, "
                            + "sessionHandle={},returnResult={},costTime={},keyIndex={},hashInput={},hashLength={},signOutput={}",
                    hex(sessionHandle), hex(returnResult), costTime, keyIndex, encode(hashInput), hashLength, encode(signOutput)
            );
        }
        // The timeout warning repeats the inputs but leaves out signOutput.
        if (costTime > this.warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn(
                        "CryptoNativeImpECC internalSignECC finished, "
                                + "sessionHandle={},returnResult={},costTime={}, keyIndex={},hashInput={},hashLength={}",
                        hex(sessionHandle), hex(returnResult), costTime, keyIndex, encode(hashInput), hashLength
                );
            }
        }
        return returnResult;
    }

    /**
     * Signs using private key bytes supplied by the caller. algID appears only in log output; the
     * native call receives the session, key bytes, hash, hashLength and output buffer.
     */
    @Override
    public int externalSignECC(
            long sessionHandle, int algID, byte[] privateKeyData, byte[] hashInput, int hashLength,
            byte[] dataOutput
    ) throws CryptoException {
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger.info("CryptoNativeImpECC externalSignECC Running: sessionHandle={},algID={}",
                hex(sessionHandle), algID);
        // The private key is checked first, so a null key is reported even when the hash is also
        // missing.
        if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalSignECC failed: param privateKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC externalSignECC failed: param privateKeyData is null/invalid");
        }
        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalSignECC failed: param hashInput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC externalSignECC failed: param hashInput is null/invalid");
        }
        if (hashInput.length < hashLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalSignECC failed: param hashLength is invalid");
            throw new CryptoException("CryptoNativeImpECC externalSignECC failed: param hashLength is invalid");
        }
        // As in internalSignECC, an output buffer of at least 132 bytes is accepted.
        if (dataOutput == null || dataOutput.length < SIGN_LENGTH) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalSignECC failed: param dataOutput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC externalSignECC failed: param dataOutput is null/invalid");
        }
        int returnResult;
        try {
            // On a Throwable, the catch below logs the key through hidden, keeping the raw key
            // bytes out of the exception log just as in the success logs.
            returnResult = this.jnisdf.externalSignECC(sessionHandle, privateKeyData, hashInput, hashLength, dataOutput);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC externalSignECC failed, "
                            + "sessionHandle={},algID={},privateKeyDataMD5={},hashInput={},hashLength={}",
                    hex(sessionHandle), algID, hidden(privateKeyData), encode(hashInput), hashLength, e
            );
            throw new CryptoException("CryptoNativeImpECC externalSignECC failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled()) {
            Encoder.systemLogger.info(
                    "CryptoNativeImpECC externalSignECC accomplished, "
                            + "sessionHandle={},returnResult={},costTime={},algID={},privateKeyHash={},hashInput={},hashLength={},dataOutput={}",
                    hex(sessionHandle), hex(returnResult), costTime, algID, hidden(privateKeyData), encode(hashInput), hashLength, encode(dataOutput)
            );
        }
        // The failure log carries the key through hidden and the output through encode, matching
        // the info log above.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC externalSignECC failed, "
                            + "sessionHandle={},returnResult={},costTime={},algID={},privateKeyHash={},hashInput={},hashLength={},dataOutput={}",
                    hex(sessionHandle), hex(returnResult), costTime, algID, hidden(privateKeyData), encode(hashInput), hashLength, encode(dataOutput)
            );
        }
        // The timeout warning omits both the key and the output buffer and keeps only the inputs
        // needed to identify the call.
        if (costTime > this.warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn(
                        "CryptoNativeImpECC externalSignECC finished, "
                                + "sessionHandle={},returnResult={},costTime={}, algID={},hashInput={},hashLength={}",
                        hex(sessionHandle), hex(returnResult), costTime, algID, encode(hashInput), hashLength
                );
            }
        }
        return returnResult;
    }

    /**
     * Verifies a signature against the hash with the key at keyIndex. Success and mismatch are
     * reported through the returned code, not by an exception.
     */
    @Override
    public int internalVerifyECC(
            long sessionHandle, int keyIndex,
            byte[] hashInput, int hashLength, byte[] signature
    ) throws CryptoException {
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger.info("CryptoNativeImpECC internalVerifyECC Running: sessionHandle={},keyIndex={}，hashLength={}",
                hex(sessionHandle), keyIndex, hashLength);
        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC internalVerifyECC failed: param hashInput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC internalVerifyECC failed: param hashInput is null/invalid");
        }
        if (hashInput.length < hashLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC internalVerifyECC failed: param hashLength is invalid");
            throw new CryptoException("CryptoNativeImpECC internalVerifyECC failed: param hashLength is invalid");
        }
        // Unlike the sign methods, the length must match exactly: a 133-byte signature is rejected
        // here although the same array would pass as signOutput.
        if (signature == null || signature.length != SIGN_LENGTH) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC internalVerifyECC failed: param signature is null/invalid");
            throw new CryptoException("CryptoNativeImpECC internalVerifyECC failed: param signature is null/invalid");
        }
        int returnResult;
        try {
            // A Throwable here is logged with the hash and signature both encoded before it is
            // rethrown.
            returnResult = this.jnisdf.internalVerifyECC(sessionHandle, keyIndex, hashInput, hashLength, signature);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC internalVerifyECC failed, "
                            + "sessionHandle={},keyIndex={},hashInput={},hashLength={},signature={}",
                    hex(sessionHandle), keyIndex, encode(hashInput), hashLength, encode(signature), e
            );
            throw new CryptoException("CryptoNativeImpECC internalVerifyECC failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled()) {
            Encoder.systemLogger.info(
                    "CryptoNativeImpECC internalVerifyECC accomplished, "
                            + "sessionHandle={},returnResult={},costTime={},keyIndex={},hashInput={},hashLength={},signature={}",
                    hex(sessionHandle), hex(returnResult), costTime, keyIndex, encode(hashInput), hashLength, encode(signature)
            );
        }
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC internalVerifyECC failed, "
                            + "sessionHandle={},returnResult={},costTime={},keyIndex={},hashInput={},hashLength={},signature={}",
                    hex(sessionHandle), hex(returnResult), costTime, keyIndex, encode(hashInput), hashLength, encode(signature)
            );
        }
        // The warning keeps the signature along with the inputs because verification has no output
        // buffer.
        if (costTime > this.warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn(
                        "CryptoNativeImpECC internalVerifyECC finished, "
                                + "sessionHandle={},returnResult={},costTime={}, keyIndex={},hashInput={},hashLength={},signature={}",
                        hex(sessionHandle), hex(returnResult), costTime, keyIndex, encode(hashInput), hashLength, encode(signature)
                );
            }
        }
        return returnResult;
    }

    /**
     * Verifies with public key bytes supplied by the caller. As in externalSignECC, algID is used
     * only in log output and is not passed to the native call.
     */
    @Override
    public int externalVerifyECC(
            long sessionHandle, int algID,
            byte[] publicKeyData, byte[] hashInput, int hashLength, byte[] signature
    ) throws CryptoException {
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger.info("CryptoNativeImpECC externalVerifyECC Running: sessionHandle={},algID={}",
                hex(sessionHandle), algID);
        // The public key must be at least 72 bytes, the same rule as for the key-pair and export
        // buffers.
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalVerifyECC failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC externalVerifyECC failed: param publicKeyData is null/invalid");
        }
        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalVerifyECC failed: param hashInput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC externalVerifyECC failed: param hashInput is null/invalid");
        }
        // Same upper-bound rule as the other hash checks: hashLength must not exceed
        // hashInput.length.
        if (hashInput.length < hashLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalVerifyECC failed: param hashLength is invalid");
            throw new CryptoException("CryptoNativeImpECC externalVerifyECC failed: param hashLength is invalid");
        }
        int returnResult;
        try {
            // The signature array is passed to the native call as received.
            returnResult = this.jnisdf.externalVerifyECC(sessionHandle, publicKeyData, hashInput, hashLength, signature);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC externalVerifyECC failed, "
                            + "sessionHandle={},algID={},publicKeyData={},hashInput={},hashLength={}",
                    hex(sessionHandle), algID, encode(publicKeyData), encode(hashInput), hashLength, e
            );
            throw new CryptoException("CryptoNativeImpECC externalVerifyECC failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled()) {
            Encoder.systemLogger.info(
                    "CryptoNativeImpECC externalVerifyECC accomplished, "
                            + "sessionHandle={},returnResult={},costTime={},publicKeyData={},algID={},hashInput={},hashLength={},signature={}",
                    hex(sessionHandle), hex(returnResult), costTime, encode(publicKeyData), algID, encode(hashInput), hashLength, encode(signature)
            );
        }
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC externalVerifyECC failed, "
                            + "sessionHandle={},returnResult={},costTime={},publicKeyData={},algID={},hashInput={},hashLength={},signature={}",
                    hex(sessionHandle), hex(returnResult), costTime, encode(publicKeyData), algID, encode(hashInput), hashLength, encode(signature)
            );
        }
        // This warning is written with the text "failed" even when the native code is zero, so the
        // timeout log line alone does not tell whether the call succeeded.
        if (costTime > this.warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn(
                        "CryptoNativeImpECC externalVerifyECC failed, "
                                + "sessionHandle={},returnResult={},costTime={},algID={},publicKeyData={},hashInput={},hashLength={}",
                        hex(sessionHandle), hex(returnResult), costTime, algID, encode(publicKeyData), encode(hashInput), hashLength
                );
            }
        }
        return returnResult;
    }

    /**
     * Overload picked for long arguments such as session handles; formatting is left to
     * NumberHelper.
     */
    private String hex(long sessionHandle) {
        return NumberHelper.hex(sessionHandle);
    }

    /**
     * The int overload is chosen for return codes, so they are formatted as int rather than
     * widened to long.
     */
    private String hex(int returnResult) {
        return NumberHelper.hex(returnResult);
    }

    /**
     * Formats byte arrays for logging through Encoder.encode; used for hashes, public keys,
     * signatures and outputs.
     */
    private String encode(byte[] data) {
        return Encoder.encode(data);
    }

    /**
     * Used only for private key bytes, keeping them on a separate formatting path from encode.
     */
    private String hidden(byte[] data) {
        return Encoder.hidden(data);
    }

}
