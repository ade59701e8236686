/*
 * Exposes SM2 key generation, key export and import, signing, verification, encryption and
 * decryption by passing each call to a JNISDF bridge after checking argument arrays against fixed
 * sizes. Every public method runs the same steps: take a start time, log the call, reject bad
 * arguments with a CryptoException, call the native method, and turn anything it throws into a
 * CryptoException. It then logs the result and duration. A nonzero native result code is logged as
 * an error but still returned, so callers must check the code themselves. The two fields are set
 * once in the constructor and only read afterwards. Output arrays supplied by the caller are
 * filled in place by the native call.
 */
package cfca.sadk.extend.session.link.jni;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.link.ICryptoLinkPartSM2;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.system.logging.LoggerManager;

import cryptokit.jni.JNISDF;

/**
 * SM2算法功能实现类
 */
final class CryptoLinkPartSM2Imp implements ICryptoLinkPartSM2 {

    // 公钥长度常量
    private static final int PUBLICKEYDATA_LENGTH = 68;

    // 私钥长度常量
    private static final int PRIVATEKEYDATA_LENGTH = 36;

    // 密文相对明文的附加长度
    private static final int ENCRYPT_LENGTH_MIN = 100;

    // 源数据的最大长度
    private static final int SOURCE_LENGTH_MAX = 8192;

    // 杂凑后的最小长度
    private static final int HASH_LENGTH_MIN = 20;

    // 签名后的长度
    private static final int SIGN_LENGTH = 64;

    /**
     * Native bridge that does the actual SM2 work. This class only validates, times and logs
     * around it, and every method of one instance goes through this same bridge.
     */
    private final JNISDF jnisdf;

    /**
     * Limit in milliseconds. A call whose measured duration is strictly greater than this value is
     * also reported to the timeout logger, so a limit of 0 reports every call that takes 1 ms or
     * more.
     */
    private final long warningTimeThreshold;

    /**
     * Both arguments are stored as given, with no null or range check. A null bridge shows up only
     * on first use, when the NullPointerException from the native call is caught and rethrown as a
     * CryptoException.
     */
    CryptoLinkPartSM2Imp(JNISDF jnisdf, long warningTimeThreshold) {
        this.jnisdf = jnisdf;
        this.warningTimeThreshold = warningTimeThreshold;
    }

    /**
     * 产生sm2非对称密钥对
     */
    public int generateKeyPairSM2(long sessionHandle, int algID, int keyBits, byte[] publicKeyData,
            byte[] privateKeyData) throws CryptoException {
        // The start time is taken before validation and the first log line, so costTime covers
        // argument checks, the native call and logging, not just the time spent in the device.
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger.info("CryptoNativeImpSM2 generateKeyPairSM2 Running: sessionHandle={}",
                hex(sessionHandle));
        //入参公钥检查
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            // The public key buffer must hold at least 68 bytes because the native call writes the
            // generated key into it. For example, a 64-byte array is rejected here before the
            // device is touched.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 generateKeyPairSM2 failed: param publicKeyData is null/invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 generateKeyPairSM2 failed: param publicKeyData is null/invalid");
        }
        //入参私钥检查
        if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
            // The private key buffer must hold at least 36 bytes. A 32-byte array fails here, and
            // this check runs only after the public key buffer has passed.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 generateKeyPairSM2 failed: param privateKeyData is null/invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 generateKeyPairSM2 failed: param privateKeyData is null/invalid");
        }
        int returnResult;
        // Native failures can arrive in two ways. A thrown Throwable, including Errors, is
        // rethrown below as a CryptoException so callers deal with one checked type. A nonzero
        // return code is handled after the call without throwing.
        try {
            returnResult = jnisdf
                    .generateKeyPairSM2(sessionHandle, algID, keyBits, publicKeyData, privateKeyData);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpSM2 generateKeyPairSM2 failed, sessionHandle={}", hex(sessionHandle), e);
            throw new CryptoException("CryptoNativeImpSM2 generateKeyPairSM2 failed", e);
        }
        // costTime is wall-clock time from currentTimeMillis. It is used both in the success log
        // and in the threshold comparison further down.
        long costTime = System.currentTimeMillis() - strTime;
        // The isInfoEnabled guard skips formatting the key buffers when info logging is off. The
        // private key is logged only through hidden, never through encode.
        if (Encoder.systemLogger.isInfoEnabled()) {
            Encoder.systemLogger
                    .info("CryptoNativeImpSM2 generateKeyPairSM2 accomplished, sessionHandle={},returnResult={},costTime={},algID={},keyBits={},publicKeyData={},privateKeyHash={}",
                            hex(sessionHandle), hex(returnResult), costTime, algID, keyBits,
                            encode(publicKeyData), hidden(privateKeyData));
        }
        // A nonzero code is written to the exception logger at error level but is not thrown. The
        // same value goes back to the caller, who must treat nonzero as failure.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 generateKeyPairSM2 failed, sessionHandle={},returnResult={},costTime={},algID={},keyBits={},publicKeyData={},privateKeyHash={}",
                            hex(sessionHandle), hex(returnResult), costTime, algID, keyBits,
                            encode(publicKeyData), hidden(privateKeyData));
        }
        // The slow-call warning is emitted in addition to any error log above. A single call can
        // therefore produce up to three log entries after it finishes.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger
                    .warn("CryptoNativeImpSM2 generateKeyPairSM2 finished, sessionHandle={},returnResult={},costTime={}",
                            hex(sessionHandle), hex(returnResult), costTime);
        }
        // Returns the device's raw result code unchanged. Argument problems never reach this line
        // because they throw earlier.
        return returnResult;
    }

    /**
     * 导出sm2非对称密钥公钥
     */
    public int exportPublicKeySM2(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData)
            throws CryptoException {
        // keyIndex picks a key already held in the device. Only the output buffer is validated
        // here; keyIndex and algType are passed to the native layer unchecked.
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger.info(
                "CryptoNativeImpSM2 exportPublicKeySM2 Running: sessionHandle={},keyIndex={},algType={}",
                hex(sessionHandle), keyIndex, algType);
        //入参公钥检查
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            // The output buffer needs at least 68 bytes, the same minimum used for generated
            // public keys. For example, a 65-byte array is rejected.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 exportPublicKeySM2 failed: param publicKeyData is null/invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 exportPublicKeySM2 failed: param publicKeyData is null/invalid");
        }
        int returnResult;
        try {
            // The native call fills publicKeyData in place. The buffer is encoded into the logs
            // below whatever the result code, so on failure the log shows whatever the buffer
            // holds then.
            returnResult = jnisdf.exportPublicKeySM2(sessionHandle, keyIndex, algType,
                    publicKeyData);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpSM2 exportPublicKeySM2 failed, sessionHandle={},keyIndex={},algType={}",
                    hex(sessionHandle), keyIndex, algType, e);
            throw new CryptoException("CryptoNativeImpSM2 exportPublicKeySM2 failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled()) {
            Encoder.systemLogger
                    .info("CryptoNativeImpSM2 exportPublicKeySM2 accomplished, sessionHandle={},returnResult={},costTime={},keyIndex={},algType={},publicKeyData={}",
                            hex(sessionHandle), hex(returnResult), costTime, keyIndex, algType,
                            encode(publicKeyData));
        }
        // A nonzero code is logged together with the buffer contents but still returned. Callers
        // should not read publicKeyData as a valid key unless the code is 0.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 exportPublicKeySM2 failed, sessionHandle={},returnResult={},costTime={},keyIndex={},algType={},publicKeyData={}",
                            hex(sessionHandle), hex(returnResult), costTime, keyIndex, algType,
                            encode(publicKeyData));
        }
        // The slow-call warning leaves out the key bytes and records only the handle, code,
        // duration, index and algorithm type.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger
                    .warn("CryptoNativeImpSM2 exportPublicKeySM2 finished, sessionHandle={},returnResult={},costTime={},keyIndex={},algType={}",
                            hex(sessionHandle), hex(returnResult), costTime, keyIndex, algType);
        }
        // The raw device code is returned; 0 is the only value this class treats as success.
        return returnResult;
    }

    /**
     * 导出保护SM2密钥
     */
    public int exportProtectSM2Key(long sessionHandle, byte[] publicKeyData) throws CryptoException {
        // Logs use the name exportProtectKey, the native method being wrapped, rather than this
        // method's own name. Keep that in mind when searching logs.
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger
                .info("CryptoNativeImpSM2 exportProtectKey Running: sessionHandle={}", hex(sessionHandle));
        // 检查公钥数据
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            // The output buffer for the protection key's public part must be at least 68 bytes,
            // the same bound as the other public key buffers.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 exportProtectKey failed: param publicKeyData is null/invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 exportProtectKey failed: param publicKeyData is null/invalid");
        }
        int returnResult;
        try {
            // The bridge takes only the session and the buffer. Any key selection happens on the
            // native side, and the result is written into publicKeyData.
            returnResult = jnisdf.exportProtectKey(sessionHandle, publicKeyData);
        } catch (final Throwable e) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 exportProtectKey failed, sessionHandle={}",
                            hex(sessionHandle), e);
            throw new CryptoException("CryptoNativeImpSM2 exportProtectKey failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled()) {
            Encoder.systemLogger
                    .info("CryptoNativeImpSM2 exportProtectKey accomplished, sessionHandle={},returnResult={},costTime={},publicKeyData={}",
                            hex(sessionHandle), hex(returnResult), costTime, encode(publicKeyData));
        }
        // A nonzero code is logged with the buffer contents and returned unchanged. No exception
        // is raised for a device-side refusal.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 exportProtectKey failed, sessionHandle={},returnResult={},costTime={},publicKeyData={}",
                            hex(sessionHandle), hex(returnResult), costTime, encode(publicKeyData));
        }
        // The warning for slow calls omits the buffer and records only identifiers, the code and
        // the elapsed time.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger
                    .warn("CryptoNativeImpSM2 exportProtectKey finished, sessionHandle={},returnResult={},costTime={}",
                            hex(sessionHandle), hex(returnResult), costTime);
        }
        // The raw result code is returned to the caller.
        return returnResult;
    }

    /**
     * 导入用导出保护密钥加密的sm2密钥对
     */
    public int importEncryptedSM2KeyPairs(long sessionHandle, int keyIndex, byte[] encryptedKeyCipherData)
            throws CryptoException {
        // Only the session handle and key index are logged at entry; the encrypted blob appears
        // only in the completion and failure logs.
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger.info(
                "CryptoNativeImpSM2 importEncryptedSM2KeyPairs Running: sessionHandle={},keyIndex={}",
                hex(sessionHandle), keyIndex);
        //数据检查
        if (encryptedKeyCipherData == null) {
            // Only null is rejected. Any length, including an empty array, is passed through, so
            // checking the blob's format is left to the native layer.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 importEncryptedSM2KeyPairs failed: param encryptedKeyCipherData is null/invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 importEncryptedSM2KeyPairs failed: param encryptedKeyCipherData is null/invalid");
        }
        int returnResult;
        try {
            // The device is expected to unpack the encrypted key pair into slot keyIndex. This
            // method adds no length or index bound of its own.
            returnResult = jnisdf
                    .importEncryptedSM2KeyPairs(sessionHandle, keyIndex, encryptedKeyCipherData);
        } catch (Throwable e) {
            // On a thrown failure the whole encrypted blob is encoded into the error log together
            // with the key index.
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpSM2 importEncryptedSM2KeyPairs failed, sessionHandle={},keyIndex={},encryptedKeyCipherData={}",
                    hex(sessionHandle), keyIndex, encode(encryptedKeyCipherData), e);
            throw new CryptoException("CryptoNativeImpSM2 importEncryptedSM2KeyPairs failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled()) {
            Encoder.systemLogger
                    .info("CryptoNativeImpSM2 importEncryptedSM2KeyPairs accomplished, sessionHandle={},returnResult={},costTime={},keyIndex={},encryptedKeyCipherData={}",
                            hex(sessionHandle), hex(returnResult), costTime, keyIndex,
                            encode(encryptedKeyCipherData));
        }
        // A nonzero code is logged with the blob and key index, then returned without throwing.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 importEncryptedSM2KeyPairs failed, sessionHandle={},returnResult={},costTime={},keyIndex={},encryptedKeyCipherData={}",
                            hex(sessionHandle), hex(returnResult), costTime, keyIndex,
                            encode(encryptedKeyCipherData));
        }
        // The slow-call warning excludes the blob and keeps only the handle, code, duration and
        // key index.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger
                    .warn("CryptoNativeImpSM2 importEncryptedSM2KeyPairs finished, sessionHandle={},returnResult={},costTime={},keyIndex={}",
                            hex(sessionHandle), hex(returnResult), costTime, keyIndex);
        }
        // The raw device code is returned.
        return returnResult;
    }

    /**
     * 内部SM2签名运算(私钥在密码设备内部)
     */
    public int internalSignSM2(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength,
            byte[] signOutput) throws CryptoException {
        // Signs with a key held inside the device, selected by keyIndex. The checks run in order
        // (hash array, hashLength, output buffer), so the first bad argument decides the message.
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger.info(
                "CryptoNativeImpSM2 internalSignSM2 Running: sessionHandle={},keyIndex={}，hashLength={}",
                hex(sessionHandle), keyIndex, hashLength);
        // 检查哈希数据
        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            // The hash array must be at least 20 bytes long. For example, a 16-byte array fails
            // here even when hashLength is also 16.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 internalSignSM2 failed: param hashInput is null/invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 internalSignSM2 failed: param hashInput is null/invalid");
        }
        // 检查哈希长度
        if (hashInput.length < hashLength) {
            // hashLength may not exceed the array length. A 32-byte array with hashLength 32
            // passes, but hashLength 40 fails. hashLength has no lower bound at this point.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 internalSignSM2 failed: param hashLength is invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 internalSignSM2 failed: param hashLength is invalid");
        }
        // 检查签名输出
        if (signOutput == null || signOutput.length < SIGN_LENGTH) {
            // The signature buffer must be at least 64 bytes. Larger arrays are accepted and
            // handed to the device as they are.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 internalSignSM2 failed: param signOutput is null/invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 internalSignSM2 failed: param signOutput is null/invalid");
        }
        int returnResult;
        try {
            // The native call writes the signature into signOutput. The return code is the only
            // indication of whether it did so successfully.
            returnResult = jnisdf
                    .internalSignSM2(sessionHandle, keyIndex, hashInput, hashLength, signOutput);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpSM2 internalSignSM2 failed, sessionHandle={},keyIndex={},hashInput={},hashLength={}",
                    hex(sessionHandle), keyIndex, encode(hashInput), hashLength, e);
            throw new CryptoException("CryptoNativeImpSM2 internalSignSM2 failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled()) {
            // The success log encodes both the hash and the signature buffer, so the buffer is
            // read after the call whatever the code.
            Encoder.systemLogger
                    .info("CryptoNativeImpSM2 internalSignSM2 accomplished, sessionHandle={},returnResult={},costTime={},keyIndex={},hashInput={},hashLength={},signOutput={}",
                            hex(sessionHandle), hex(returnResult), costTime, keyIndex, encode(hashInput),
                            hashLength, encode(signOutput));
        }
        // A nonzero code leads to an error log with the same fields, but the method still returns
        // normally.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 internalSignSM2 failed, sessionHandle={},returnResult={},costTime={},keyIndex={},hashInput={},hashLength={},signOutput={}",
                            hex(sessionHandle), hex(returnResult), costTime, keyIndex, encode(hashInput),
                            hashLength, encode(signOutput));
        }
        // The warning fires only when the threshold is exceeded and warn logging is enabled. This
        // skips encoding the hash when warnings are switched off.
        if (costTime > warningTimeThreshold && LoggerManager.timeoutLogger.isWarnEnabled()) {
            LoggerManager.timeoutLogger
                    .warn("CryptoNativeImpSM2 internalSignSM2 finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},hashInput={},hashLength={}",
                            hex(sessionHandle), hex(returnResult), costTime, keyIndex, encode(hashInput),
                            hashLength);
        }
        // The device code is returned unchanged.
        return returnResult;
    }

    /**
     * 外部SM2签名运算(私钥在密码设备外部)
     */
    public int externalSignSM2(long sessionHandle, int algID, byte[] privateKeyData, byte[] hashInput,
            int hashLength, byte[] dataOutput) throws CryptoException {
        // The private key comes from the caller instead of a device slot. Checks run on the
        // private key, hash, hashLength and output, in that order.
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger
                .info("CryptoNativeImpSM2 externalSignSM2 Running: sessionHandle={},algID={}",
                        hex(sessionHandle), algID);
        // 检查私钥数据
        if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
            // The private key array must be at least 36 bytes. For example, a 32-byte array is
            // rejected before any hash checks run.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalSignSM2 failed: param privateKeyData is null/invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 externalSignSM2 failed: param privateKeyData is null/invalid");
        }
        // 检查哈希数据
        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            // The hash must be at least 20 bytes, the same rule as the internal signing path.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalSignSM2 failed: param hashInput is null/invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 externalSignSM2 failed: param hashInput is null/invalid");
        }
        // 检查哈希长度
        if (hashInput.length < hashLength) {
            // hashLength may not exceed hashInput.length. For example, a 20-byte hash with
            // hashLength 32 is rejected.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalSignSM2 failed: param hashLength is invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 externalSignSM2 failed: param hashLength is invalid");
        }
        // 检查输出参数
        if (dataOutput == null || dataOutput.length < SIGN_LENGTH) {
            // The output array must hold at least 64 bytes for the signature.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalSignSM2 failed: param dataOutput is null/invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 externalSignSM2 failed: param dataOutput is null/invalid");
        }
        int returnResult;
        try {
            // Both the caller's key bytes and the hash are handed to the native layer together
            // with algID, which is passed unchecked.
            returnResult = jnisdf
                    .externalSignSM2(sessionHandle, algID, privateKeyData, hashInput, hashLength,
                            dataOutput);
        } catch (Throwable e) {
            // The private key goes into the exception log only through hidden, under the label
            // privateKeyDataMD5. The hash input is encoded in full.
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpSM2 externalSignSM2 failed, sessionHandle={},algID={},privateKeyDataMD5={},hashInput={},hashLength={}",
                    hex(sessionHandle), algID, hidden(privateKeyData), encode(hashInput), hashLength, e);
            throw new CryptoException("CryptoNativeImpSM2 externalSignSM2 failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled()) {
            Encoder.systemLogger
                    .info("CryptoNativeImpSM2 externalSignSM2 accomplished, sessionHandle={},returnResult={},costTime={},algID={},privateKeyHash={},hashInput={},hashLength={},dataOutput={}",
                            hex(sessionHandle), hex(returnResult), costTime, algID,
                            hidden(privateKeyData), encode(hashInput), hashLength, encode(dataOutput));
        }
        // A nonzero code is logged with the hidden key form and the output buffer, and then
        // returned.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalSignSM2 failed, sessionHandle={},returnResult={},costTime={},algID={},privateKeyHash={},hashInput={},hashLength={},dataOutput={}",
                            hex(sessionHandle), hex(returnResult), costTime, algID,
                            hidden(privateKeyData), encode(hashInput), hashLength, encode(dataOutput));
        }
        // The warning is guarded by isWarnEnabled and leaves out both the key and the output
        // buffer.
        if (costTime > warningTimeThreshold && LoggerManager.timeoutLogger.isWarnEnabled()) {
            LoggerManager.timeoutLogger
                    .warn("CryptoNativeImpSM2 externalSignSM2 finished, sessionHandle={},returnResult={},costTime={}, algID={},hashInput={},hashLength={}",
                            hex(sessionHandle), hex(returnResult), costTime, algID, encode(hashInput),
                            hashLength);
        }
        // The native result code is returned to the caller.
        return returnResult;
    }

    /**
     * 内部SM2验证签名运算(公钥在密码设备内部)
     */
    public int internalVerifySM2(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength,
            byte[] signature) throws CryptoException {
        // Verification produces no boolean. The caller learns the outcome only from the returned
        // code, because nonzero codes are logged here rather than thrown.
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger.info(
                "CryptoNativeImpSM2 internalVerifySM2 Running: sessionHandle={},keyIndex={}，hashLength={}",
                hex(sessionHandle), keyIndex, hashLength);
        // 检查哈希数据
        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            // The hash must be at least 20 bytes; a shorter or null array stops here.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 internalVerifySM2 failed: param hashInput is null/invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 internalVerifySM2 failed: param hashInput is null/invalid");
        }
        // 检查哈希长度
        if (hashInput.length < hashLength) {
            // hashLength must fit inside the hash array. For example, 32 fits a 32-byte array but
            // 33 does not.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 internalVerifySM2 failed: param hashLength is invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 internalVerifySM2 failed: param hashLength is invalid");
        }
        // 检查签名数据
        if (signature == null || signature.length != SIGN_LENGTH) {
            // The signature must be exactly 64 bytes, stricter than the "at least 64" rule for
            // signing output. A 65-byte array is rejected.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 internalVerifySM2 failed: param signature is null/invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 internalVerifySM2 failed: param signature is null/invalid");
        }
        int returnResult;
        try {
            // The public key used for verification is chosen by keyIndex inside the device.
            returnResult = jnisdf
                    .internalVerifySM2(sessionHandle, keyIndex, hashInput, hashLength, signature);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpSM2 internalVerifySM2 failed, sessionHandle={},keyIndex={},hashInput={},hashLength={},signature={}",
                    hex(sessionHandle), keyIndex, encode(hashInput), hashLength, encode(signature), e);
            throw new CryptoException("CryptoNativeImpSM2 internalVerifySM2 failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled()) {
            Encoder.systemLogger
                    .info("CryptoNativeImpSM2 internalVerifySM2 accomplished, sessionHandle={},returnResult={},costTime={},keyIndex={},hashInput={},hashLength={},signature={}",
                            hex(sessionHandle), hex(returnResult), costTime, keyIndex, encode(hashInput),
                            hashLength, encode(signature));
        }
        // A nonzero code is logged at error level with the hash and signature encoded, and is then
        // returned.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 internalVerifySM2 failed, sessionHandle={},returnResult={},costTime={},keyIndex={},hashInput={},hashLength={},signature={}",
                            hex(sessionHandle), hex(returnResult), costTime, keyIndex, encode(hashInput),
                            hashLength, encode(signature));
        }
        // The slow-call warning here also encodes the signature, so it carries more data than the
        // other warnings.
        if (costTime > warningTimeThreshold && LoggerManager.timeoutLogger.isWarnEnabled()) {
            LoggerManager.timeoutLogger
                    .warn("CryptoNativeImpSM2 internalVerifySM2 finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},hashInput={},hashLength={},signature={}",
                            hex(sessionHandle), hex(returnResult), costTime, keyIndex, encode(hashInput),
                            hashLength, encode(signature));
        }
        // The device code is returned as the verification outcome.
        return returnResult;
    }

    /**
     * 外部SM2验证签名运算(公钥在密码设备外部)
     */
    public int externalVerifySM2(long sessionHandle, int algID, byte[] publicKeyData, byte[] hashInput,
            int hashLength, byte[] signature) throws CryptoException {
        // The public key comes from the caller. It is validated first, then the hash array and
        // hashLength.
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger
                .info("CryptoNativeImpSM2 externalVerifySM2 Running: sessionHandle={},algID={}",
                        hex(sessionHandle), algID);
        // 检查公钥数据
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            // The public key must be at least 68 bytes, the same bound used for key generation and
            // export.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalVerifySM2 failed: param publicKeyData is null/invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 externalVerifySM2 failed: param publicKeyData is null/invalid");
        }
        // 检查哈希数据
        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            // The hash array must be at least 20 bytes long.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalVerifySM2 failed: param hashInput is null/invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 externalVerifySM2 failed: param hashInput is null/invalid");
        }
        // 检查哈希长度
        if (hashInput.length < hashLength) {
            // hashLength may not exceed the length of the hash array.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalVerifySM2 failed: param hashLength is invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 externalVerifySM2 failed: param hashLength is invalid");
        }
        int returnResult;
        try {
            // The signature array is passed to the native layer as given, together with the
            // caller's public key and algID.
            returnResult = jnisdf.externalVerifySM2(sessionHandle, algID, publicKeyData, hashInput,
                    hashLength, signature);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpSM2 externalVerifySM2 failed, sessionHandle={},algID={},publicKeyData={},hashInput={},hashLength={}",
                    hex(sessionHandle), algID, encode(publicKeyData), encode(hashInput), hashLength, e);
            throw new CryptoException("CryptoNativeImpSM2 externalVerifySM2 failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled()) {
            Encoder.systemLogger
                    .info("CryptoNativeImpSM2 externalVerifySM2 accomplished, sessionHandle={},returnResult={},costTime={},publicKeyData={},algID={},hashInput={},hashLength={},signature={}",
                            hex(sessionHandle), hex(returnResult), costTime, encode(publicKeyData), algID,
                            encode(hashInput), hashLength, encode(signature));
        }
        // A nonzero code is logged with the key, hash and signature encoded, and then returned.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalVerifySM2 failed, sessionHandle={},returnResult={},costTime={},publicKeyData={},algID={},hashInput={},hashLength={},signature={}",
                            hex(sessionHandle), hex(returnResult), costTime, encode(publicKeyData), algID,
                            encode(hashInput), hashLength, encode(signature));
        }
        // The warning needs both the threshold to be exceeded and warn logging to be enabled.
        if (costTime > warningTimeThreshold && LoggerManager.timeoutLogger.isWarnEnabled()) {
            LoggerManager.timeoutLogger
                    .warn("CryptoNativeImpSM2 externalVerifySM2 failed, sessionHandle={},returnResult={},costTime={},algID={},publicKeyData={},hashInput={},hashLength={}",
                            hex(sessionHandle), hex(returnResult), costTime, algID,
                            encode(publicKeyData), encode(hashInput), hashLength);
        }
        // The native result code is returned.
        return returnResult;
    }

    /**
     * 内部SM2加密运算(公钥在密码设备内部)
     */
    public int internalEncryptSM2(long sessionHandle, int keyIndex, int algID, byte[] dataInput,
            int dataLength, byte[] dataOutput) throws CryptoException {
        // Encrypts with a public key held in the device, selected by keyIndex. The plaintext
        // length limit and the output size are checked before the native call.
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger
                .info("CryptoNativeImpSM2 internalEncryptSM2 Running: sessionHandle={},keyIndex={}，dataLength={}",
                        hex(sessionHandle), keyIndex, dataLength);
        // 检查原始数据
        if (dataInput == null) {
            // A null input array is rejected before its length is used in the checks below.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 internalEncryptSM2 failed: param dataInput is null/invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 internalEncryptSM2 failed: param dataInput is null/invalid");
        }
        // dataLength may be at most 8192 and may not exceed the array. For example, 10000 fails,
        // and so does 100 with a 64-byte array.
        if (dataLength > SOURCE_LENGTH_MAX || dataInput.length < dataLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 internalEncryptSM2 failed: param dataInput is invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 internalEncryptSM2 failed: param dataInput is invalid");
        }
        // 检查输出参数
        int requiredLength = dataInput.length + ENCRYPT_LENGTH_MIN;
        // The output must be at least the input array's length plus 100. For example, a 50-byte
        // input array with dataLength 32 needs 150 bytes of output.
        if (dataOutput == null || dataOutput.length < requiredLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 internalEncryptSM2 failed: param dataOutput is null/not enough space&requiredLength={}",
                            requiredLength);
            throw new CryptoException(
                    "CryptoNativeImpSM2 internalEncryptSM2 failed: param dataOutput is null/not enough space");
        }
        int returnResult;
        try {
            // The native call writes the ciphertext into dataOutput; this method does not report
            // how many bytes were written.
            returnResult = jnisdf
                    .internalEncryptSM2(sessionHandle, keyIndex, algID, dataInput, dataLength, dataOutput);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpSM2 internalEncryptSM2 failed, sessionHandle={},keyIndex={},algID={},dataInput={},dataLength={}",
                    hex(sessionHandle), keyIndex, algID, encode(dataInput), dataLength, e);
            throw new CryptoException("CryptoNativeImpSM2 internalEncryptSM2 failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled()) {
            Encoder.systemLogger
                    .info("CryptoNativeImpSM2 internalEncryptSM2 accomplished, sessionHandle={},returnResult={},costTime={},keyIndex={},algID={},dataInput={},dataLength={},dataOutput={}",
                            hex(sessionHandle), hex(returnResult), costTime, keyIndex, algID,
                            encode(dataInput), dataLength, encode(dataOutput));
        }
        // A nonzero code is logged with input and output encoded, then returned without throwing.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 internalEncryptSM2 failed, sessionHandle={},returnResult={},costTime={},keyIndex={},algID={},dataInput={},dataLength={},dataOutput={}",
                            hex(sessionHandle), hex(returnResult), costTime, keyIndex, algID,
                            encode(dataInput), dataLength, encode(dataOutput));
        }
        // The warning is logged only when warn logging is enabled, and it carries the encoded
        // input.
        if (costTime > warningTimeThreshold && LoggerManager.timeoutLogger.isWarnEnabled()) {
            LoggerManager.timeoutLogger
                    .warn("CryptoNativeImpSM2 internalEncryptSM2 finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},dataInput={},dataLength={}",
                            hex(sessionHandle), hex(returnResult), costTime, keyIndex, encode(dataInput),
                            dataLength);
        }
        // The raw device code is returned.
        return returnResult;
    }

    /**
     * 外部SM2加密运算(公钥在密码设备外部)
     */
    public int externalEncryptSM2(long sessionHandle, int algID, byte[] publicKeyData, byte[] dataInput,
            int dataLength, byte[] dataOutput) throws CryptoException {
        // The public key comes from the caller and is checked first, then the input, then the
        // output capacity.
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger
                .info("CryptoNativeImpSM2 externalEncryptSM2 Running: sessionHandle={},algID={}",
                        hex(sessionHandle), algID);
        // 检查公钥数据
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            // The key must be at least 68 bytes. Short keys are logged with the same "is null"
            // message as a missing one.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalEncryptSM2 failed: param publicKeyData is null");
            throw new CryptoException(
                    "CryptoNativeImpSM2 externalEncryptSM2 failed: param publicKeyData is null");
        }
        // 检查原始数据
        if (dataInput == null) {
            // A null input is rejected before the length checks that follow.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalEncryptSM2 failed: param dataInput is null/invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 externalEncryptSM2 failed: param dataInput is null/invalid");
        }
        // dataLength may be at most 8192 and at most the input array's length. For example, 8192
        // is accepted only if the array is that long.
        if (dataLength > SOURCE_LENGTH_MAX || dataInput.length < dataLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalEncryptSM2 failed: param dataInput is invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 externalEncryptSM2 failed: param dataInput is invalid");
        }
        // 检查输出参数
        int requiredLength = dataLength + ENCRYPT_LENGTH_MIN;
        // The output must be at least dataLength plus 100. For example, 32 plaintext bytes need a
        // 132-byte output array.
        if (dataOutput == null || dataOutput.length < requiredLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalEncryptSM2 failed: param dataOutput is null/not enough space&requiredLength={}",
                            requiredLength);
            throw new CryptoException(
                    "CryptoNativeImpSM2 externalEncryptSM2 failed: param dataOutput is null/not enough space");
        }
        int returnResult;
        try {
            // Encryption runs in the native layer with the caller's key, writing into dataOutput.
            returnResult = jnisdf
                    .externalEncryptSM2(sessionHandle, algID, publicKeyData, dataInput, dataLength,
                            dataOutput);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpSM2 externalEncryptSM2 failed, sessionHandle={},algID={},dataInput={},dataLength={}",
                    hex(sessionHandle), algID, encode(dataInput), dataLength, e);
            throw new CryptoException("CryptoNativeImpSM2 externalEncryptSM2 failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled()) {
            Encoder.systemLogger
                    .info("CryptoNativeImpSM2 externalEncryptSM2 accomplished, sessionHandle={},returnResult={},costTime={},publicKeyData={},algID={},dataInput={},dataLength={},dataOutput={}",
                            hex(sessionHandle), hex(returnResult), costTime, encode(publicKeyData), algID,
                            encode(dataInput), dataLength, encode(dataOutput));
        }
        // A nonzero code is logged together with the key, input and output, and then returned.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalEncryptSM2 failed, sessionHandle={},returnResult={},costTime={},publicKeyData={},algID={},dataInput={},dataLength={},dataOutput={}",
                            hex(sessionHandle), hex(returnResult), costTime, encode(publicKeyData), algID,
                            encode(dataInput), dataLength, encode(dataOutput));
        }
        // The warning is skipped unless the threshold is exceeded and warn logging is enabled.
        if (costTime > warningTimeThreshold && LoggerManager.timeoutLogger.isWarnEnabled()) {
            LoggerManager.timeoutLogger
                    .warn("CryptoNativeImpSM2 externalEncryptSM2 finished, sessionHandle={},returnResult={},costTime={}, algID={},dataInput={},dataLength={}",
                            hex(sessionHandle), hex(returnResult), costTime, algID, encode(dataInput),
                            dataLength);
        }
        // The native result code is returned.
        return returnResult;
    }

    /**
     * 内部SM2解密运算(私钥在密码设备内部)
     */
    public int internalDecryptSM2(long sessionHandle, int keyIndex, int algID, byte[] dataInput,
            byte[] dataOutput, int[] dataOutputLength) throws CryptoException {
        // Decrypts with a private key held in the device. dataOutputLength must have at least one
        // element, because element 0 is read in the logs after the call.
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger.info(
                "CryptoNativeImpSM2 internalDecryptSM2 Running: sessionHandle={},keyIndex={}",
                hex(sessionHandle), keyIndex);
        // 检查密文数据
        if (dataInput == null || dataInput.length < ENCRYPT_LENGTH_MIN) {
            // The ciphertext must be at least 100 bytes, the fixed extra length added by
            // encryption. A 99-byte input is rejected.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 internalDecryptSM2 failed: param dataInput is null/not enough space&requiredMinLength={}",
                            ENCRYPT_LENGTH_MIN);
            throw new CryptoException(
                    "CryptoNativeImpSM2 internalDecryptSM2 failed: param dataInput is null/not enough length");
        }
        // 检查输出参数
        int requiredLength = dataInput.length - ENCRYPT_LENGTH_MIN;
        // The output must hold at least the input length minus 100. For example, a 132-byte
        // ciphertext needs a 32-byte output.
        if (dataOutput == null || dataOutput.length < requiredLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 internalDecryptSM2 failed: param dataOutput is null/not enough space&requiredLength={}",
                            requiredLength);
            throw new CryptoException(
                    "CryptoNativeImpSM2 internalDecryptSM2 failed: param dataOutput is null/not enough space");
        }
        int returnResult;
        try {
            // The native layer writes the plaintext into dataOutput and its length into
            // dataOutputLength[0].
            returnResult = jnisdf
                    .internalDecryptSM2(sessionHandle, keyIndex, algID, dataInput, dataOutput,
                            dataOutputLength);
        } catch (final Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpSM2 internalDecryptSM2 failed, sessionHandle={},keyIndex={},algID={},dataInput={}",
                    hex(sessionHandle), keyIndex, algID, encode(dataInput), e);
            throw new CryptoException("CryptoNativeImpSM2 internalDecryptSM2 failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled()) {
            // The info log reads dataOutputLength[0] even when the code is nonzero, so it shows
            // whatever value the array holds then.
            Encoder.systemLogger
                    .info("CryptoNativeImpSM2 internalDecryptSM2 accomplished, sessionHandle={},returnResult={},costTime={},keyIndex={},algID={},dataInput={},dataOutput={},dataOutputLength={}",
                            hex(sessionHandle), hex(returnResult), costTime, keyIndex, algID,
                            encode(dataInput), encode(dataOutput), dataOutputLength[0]);
        }
        // A nonzero code is logged with the output and reported length, and then returned.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 internalDecryptSM2 failed, sessionHandle={},returnResult={},costTime={},keyIndex={},algID={},dataInput={},dataOutput={},dataOutputLength={}",
                            hex(sessionHandle), hex(returnResult), costTime, keyIndex, algID,
                            encode(dataInput), encode(dataOutput), dataOutputLength[0]);
        }
        // The warning contains only the encoded ciphertext, not the plaintext output.
        if (costTime > warningTimeThreshold && LoggerManager.timeoutLogger.isWarnEnabled()) {
            LoggerManager.timeoutLogger
                    .warn("CryptoNativeImpSM2 internalDecryptSM2 finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},dataInput={}",
                            hex(sessionHandle), hex(returnResult), costTime, keyIndex, encode(dataInput));
        }
        // The device code is returned unchanged.
        return returnResult;
    }

    /**
     * 外部SM2解密运算(私钥在密码设备外部)
     */
    public int externalDecryptSM2(long sessionHandle, int algID, byte[] privateKeyData, byte[] dataInput,
            byte[] dataOutput, int[] dataOutputLength) throws CryptoException {
        // Decrypts with a private key supplied by the caller. Unlike the internal path, the
        // ciphertext has an upper bound and dataOutputLength is checked before the call.
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger
                .info("CryptoNativeImpSM2 externalDecryptSM2 Running: sessionHandle={},algID={}",
                        hex(sessionHandle), algID);
        // 检查私钥数据
        if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
            // The private key must be at least 36 bytes long.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalDecryptSM2 failed: param privateKeyData is null/invalid");
            throw new CryptoException(
                    "CryptoNativeImpSM2 externalDecryptSM2 failed: param privateKeyData is null/invalid");
        }
        // 检查密文数据
        int limitedLength = SOURCE_LENGTH_MAX + ENCRYPT_LENGTH_MIN;
        // The ciphertext may be at most 8192 + 100 = 8292 bytes. There is no lower bound here, so
        // short inputs reach the next checks.
        if (dataInput == null || dataInput.length > limitedLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalDecryptSM2 failed: param dataInput is null/invalid(limitedLength={})",
                            limitedLength);
            throw new CryptoException(
                    "CryptoNativeImpSM2 externalDecryptSM2 failed: param dataInput is null/invalid");
        }
        // Null output is rejected separately, before its length is compared.
        if (dataOutput == null) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalDecryptSM2 failed: param dataOutput is null/not enough space");
            throw new CryptoException(
                    "CryptoNativeImpSM2 externalDecryptSM2 failed: param dataOutput is null/not enough space");
        }
        // 检查输出参数
        int requiredLength = dataInput.length - ENCRYPT_LENGTH_MIN;
        // The output must hold the ciphertext length minus 100. For inputs under 100 bytes the
        // required length is negative, so any non-null array passes.
        if (dataOutput.length < requiredLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalDecryptSM2 failed: param dataOutput is null/not enough space&requiredLength={}",
                            requiredLength);
            throw new CryptoException(
                    "CryptoNativeImpSM2 externalDecryptSM2 failed: param dataOutput is null/not enough space");
        }
        // The length holder must be non-null with at least one element, because element 0 is read
        // after the call.
        if (dataOutputLength == null || dataOutputLength.length == 0) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalDecryptSM2 failed: param dataOutputLength is null/length=0");
            throw new CryptoException(
                    "CryptoNativeImpSM2 externalDecryptSM2 failed: param dataOutputLength is null/length=0");
        }
        int returnResult;
        try {
            // The native call fills dataOutput and stores the plaintext length in
            // dataOutputLength[0].
            returnResult = jnisdf
                    .externalDecryptSM2(sessionHandle, algID, privateKeyData, dataInput, dataOutput,
                            dataOutputLength);
        } catch (final Throwable e) {
            // The key appears only in hidden form; the ciphertext and its length are logged in
            // full.
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpSM2 externalDecryptSM2 failed, sessionHandle={},algID={},privateKeyDataMD5={},dataInput={},dataLength={}",
                    hex(sessionHandle), algID, hidden(privateKeyData), encode(dataInput), dataInput.length,
                    e);
            throw new CryptoException("CryptoNativeImpSM2 externalDecryptSM2 failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled()) {
            Encoder.systemLogger
                    .info("CryptoNativeImpSM2 externalDecryptSM2 accomplished, sessionHandle={},returnResult={},costTime={},privateKeyHash={},algID={},dataInput={},dataOutput={},dataOutputLength={}",
                            hex(sessionHandle), hex(returnResult), costTime, hidden(privateKeyData), algID,
                            encode(dataInput), encode(dataOutput), dataOutputLength[0]);
        }
        // A nonzero code is logged with the reported plaintext length and then returned.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalDecryptSM2 failed, sessionHandle={},returnResult={},costTime={},privateKeyHash={},algID={},dataInput={},dataOutput={},dataOutputLength={}",
                            hex(sessionHandle), hex(returnResult), costTime, hidden(privateKeyData), algID,
                            encode(dataInput), encode(dataOutput), dataOutputLength[0]);
        }
        // 密文的长度，=数据明文长度+100
        if (dataOutputLength[0] != requiredLength) {
            // The reported length is expected to equal the ciphertext length minus 100. For
            // example, a 132-byte input should report 32. A mismatch is logged only, and the
            // return code is not changed.
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpSM2 externalDecryptSM2 failed, sessionHandle={},returnResult={},costTime={},privateKeyHash={},algID={},dataInput={},dataOutput={},dataOutputLength={}",
                            hex(sessionHandle), hex(returnResult), costTime, hidden(privateKeyData), algID,
                            encode(dataInput), encode(dataOutput), dataOutputLength[0]);
        }
        // The slow-call warning records the ciphertext and its length, and leaves out the key and
        // the output.
        if (costTime > warningTimeThreshold && LoggerManager.timeoutLogger.isWarnEnabled()) {
            LoggerManager.timeoutLogger
                    .warn("CryptoNativeImpSM2 externalDecryptSM2 finished, sessionHandle={},returnResult={},costTime={}, algID={},dataInput={},dataLength={}",
                            hex(sessionHandle), hex(returnResult), costTime, algID, encode(dataInput),
                            dataInput.length);
        }
        // The native result code is returned, including after a length mismatch.
        return returnResult;
    }

    /**
     * Formats the long session handle through NumberHelper.hex for log output.
     */
    private String hex(long sessionHandle) {
        return NumberHelper.hex(sessionHandle);
    }

    /**
     * The int overload used for the native result codes; it delegates to NumberHelper.hex.
     */
    private String hex(int returnResult) {
        return NumberHelper.hex(returnResult);
    }

    /**
     * Delegates to Encoder.encode. Every non-secret buffer in this class is logged through it.
     */
    private String encode(byte[] data) {
        return Encoder.encode(data);
    }

    /**
     * Delegates to Encoder.hidden. Private key buffers are logged only through this helper.
     */
    private String hidden(byte[] data) {
        return Encoder.hidden(data);
    }

}
