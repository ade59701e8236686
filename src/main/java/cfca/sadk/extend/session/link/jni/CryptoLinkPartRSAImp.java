/*
 * Wraps the RSA calls of one JNI SDF device object so that each one follows the same steps: note
 * the start time, log the call, check caller buffers where a minimum size is known, call the
 * device, then log the outcome. Any Throwable from the device is logged and rethrown as
 * CryptoException. A non-zero device return code is only logged as an error and handed back
 * unchanged, so callers must check the returned int themselves. The device object and the warning
 * threshold are set once in the constructor and shared by every call, and each call slower than
 * the threshold also writes to the timeout log.
 */
package cfca.sadk.extend.session.link.jni;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.link.ICryptoLinkPartRSA;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.system.logging.LoggerManager;

import cryptokit.jni.JNISDF;

/**
 * CryptoNative JNI 会话密钥通道(RSA)
 */
final class CryptoLinkPartRSAImp implements ICryptoLinkPartRSA {

    //RSA密钥对中的公钥字节数组的最小长度
    private static final int PUBLICKEYDATA_LENGTH = 1028;

    //RSA密钥对中的私钥字节数组的最小长度
    private static final int PRIVATEKEYDATA_LENGTH = 2820;

    //SDF设备及密钥
    private final JNISDF jnisdf;

    //超时告警阈值
    private final long warningTimeThreshold;


    /**
     * CryptoLinkPartRSAImp构造
     * @param jnisdf                JNI SDF设备实例
     * @param warningTimeThreshold  运算超过该时长，清单记录耗时告警
     */
    CryptoLinkPartRSAImp(JNISDF jnisdf, long warningTimeThreshold) {
        // Both fields are final and set only here, so every operation on this instance goes to the
        // same device object. There is no null check: a null jnisdf shows up only when a method's
        // device call throws a NullPointerException inside its try block, which is then wrapped as
        // CryptoException.
        this.jnisdf = jnisdf;
        // Compared in milliseconds with a strict greater-than against each call's measured cost.
        // With a threshold of 100, a call taking 100 ms logs no warning and one taking 101 ms
        // does; a threshold of 0 warns whenever a call takes 1 ms or more.
        this.warningTimeThreshold = warningTimeThreshold;
    }

    /**
     * 生成RSA密钥对并输出
     * @param sessionHandle                 会话句柄
     * @param keyBits                       密钥模长
     * @param publicKeyData                 RSA公钥(byte[] 1028)
     * @param privateKeyData                RSA私钥(byte[] 2820)
     * @return                              返回码
     */
    @Override
    public int generateKeyPairRSA(long sessionHandle, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException {
        // The timer starts before the first log line and the buffer checks, so costTime covers
        // those steps as well as the device call.
        long strTime = System.currentTimeMillis();
        // This first info line has no isInfoEnabled guard, so hex(sessionHandle) is evaluated on
        // every call even when info logging is off.
        Encoder.systemLogger.info("CryptoNativeImpRSA generateKeyPairRSA Running: sessionHandle={}", hex(sessionHandle));
        // Both key buffers are checked against the fixed minimum sizes before the device is
        // called, so a null or short array fails here with CryptoException and the device never
        // sees it; arrays longer than the minimum pass.
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA generateKeyPairRSA failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpRSA generateKeyPairRSA failed: param publicKeyData is null/invalid");
        }

        if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA generateKeyPairRSA failed: param privateKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpRSA generateKeyPairRSA failed: param privateKeyData is null/invalid");
        }

        int returnResult;
        // Catching Throwable rather than Exception also wraps Errors raised by the device call, so
        // callers only ever see CryptoException. The cause is kept on the new exception and logged
        // once to the exception log.
        try {
            returnResult = jnisdf.generateKeyPairRSA(sessionHandle, keyBits, publicKeyData, privateKeyData);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA generateKeyPairRSA failed, sessionHandle={}", hex(sessionHandle), e);
            throw new CryptoException("CryptoNativeImpRSA generateKeyPairRSA failed", e);
        }

        // costTime is computed only on the path where the device returned a code; when it throws,
        // no timing is logged.
        long costTime = System.currentTimeMillis() - strTime;
        // The guard skips building the hex and encoded strings when info logging is off. The
        // public key is logged with encode, but the private key goes through Encoder.hidden under
        // the label privateKeyHash.
        if (Encoder.systemLogger.isInfoEnabled()) {
            Encoder.systemLogger.info("CryptoNativeImpRSA generateKeyPairRSA accomplished, sessionHandle={}," +
                            "returnResult={},costTime={},keyBits={},publicKeyData={},privateKeyHash={}",
                    hex(sessionHandle),
                    hex(returnResult),
                    costTime,
                    keyBits,
                    encode(publicKeyData),
                    Encoder.hidden(privateKeyData));
        }

        // A non-zero code is logged as an error but not thrown, so a failed key generation reaches
        // the caller only through the return value.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA generateKeyPairRSA failed, sessionHandle={}," +
                            "returnResult={},costTime={},keyBits={},publicKeyData={},privateKeyHash={}",
                    hex(sessionHandle),
                    hex(returnResult),
                    costTime,
                    keyBits,
                    encode(publicKeyData),
                    Encoder.hidden(privateKeyData));
        }

        // The timeout warning does not depend on success, so a slow failed call logs both the
        // error above and this warning. Here the private key goes through the private hidden
        // helper, which adds PUBLICKEYDATA_LENGTH as an argument, while the two log lines above
        // call the one-argument Encoder.hidden.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpRSA generateKeyPairRSA finished, sessionHandle={}," +
                            "returnResult={},costTime={},publicKeyData={},privateKeyData={}",
                    hex(sessionHandle),
                    hex(returnResult),
                    costTime,
                    encode(publicKeyData),
                    hidden(privateKeyData));
        }
        // Callers must treat any non-zero value as failure, because this class never throws for
        // one.
        return returnResult;
    }


    /**
     * 导出外部RSA公钥
     * @param sessionHandle                 会话句柄
     * @param keyIndex                      密钥索引号
     * @param algType                       导出算法类型
     * @param publicKeyData                 导出的公钥(byte[] 1028)
     * @return                              返回码
     */
    @Override
    public int exportPublicKeyRSA(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException {
        // Only the output public key buffer is checked here. keyIndex and algType go to the device
        // as given, and any range rules for them are the device's.
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger.info("CryptoNativeImpRSA exportPublicKeyRSA Running: sessionHandle={},keyIndex={},algType={}",
                hex(sessionHandle), keyIndex, algType);
        // A null buffer or one shorter than 1028 bytes is rejected before the device call.
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA exportPublicKeyRSA failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpRSA exportPublicKeyRSA failed: param publicKeyData is null/invalid");
        }

        int returnResult;
        try {
            returnResult = jnisdf.exportPublicKeyRSA(sessionHandle, keyIndex, algType, publicKeyData);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA exportPublicKeyRSA failed, sessionHandle={},keyIndex={},algType={}",
                    hex(sessionHandle), keyIndex, algType, e);
            throw new CryptoException("CryptoNativeImpRSA exportPublicKeyRSA failed", e);
        }

        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled()) {
            Encoder.systemLogger.info("CryptoNativeImpRSA exportPublicKeyRSA accomplished, sessionHandle={},returnResult={},costTime={},"
                            + "keyIndex={},algType={},publicKeyData={}",
                    hex(sessionHandle),
                    hex(returnResult),
                    costTime,
                    keyIndex,
                    algType,
                    encode(publicKeyData));
        }

        // As with key generation, failure is reported by return code, not exception. The exported
        // buffer is still encoded into this log line whatever it holds.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA exportPublicKeyRSA failed, sessionHandle={},returnResult={},costTime={},"
                            + "keyIndex={},algType={},publicKeyData={}",
                    hex(sessionHandle),
                    hex(returnResult),
                    costTime,
                    keyIndex,
                    algType,
                    encode(publicKeyData));
        }

        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpRSA exportPublicKeyRSA finished, sessionHandle={},returnResult={},costTime={}," +
                            "keyIndex={},algType={},publicKeyData={}",
                    hex(sessionHandle),
                    hex(returnResult),
                    costTime,
                    keyIndex,
                    algType,
                    encode(publicKeyData));
        }
        return returnResult;
    }


    /**
     * 外部公钥RSA运算
     * @param sessionHandle                 会话句柄
     * @param publicKeyData                 外部公钥(byte[] 1028)
     * @param dataInput                     输入数据
     * @param dataOutput                    输出数据
     * @param dataOutputSize                输出数据长度
     * @return                              返回码
     */
    @Override
    public int externalPublicKeyOperationRSA(long sessionHandle, byte[] publicKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
        // The key buffer must be validated before modulusLength reads it, because modulusLength
        // indexes bytes 2 and 3 and would throw on a null or too-short array outside the try
        // block.
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger.info("CryptoNativeImpRSA externalPublicKeyOperationRSA Running: sessionHandle={}", hex(sessionHandle));

        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPublicKeyOperationRSA failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpRSA externalPublicKeyOperationRSA failed: param publicKeyData is null/invalid");
        }

        // The key header gives the modulus size in bytes, and dataInput must be at least that
        // long. For a key whose bytes 2 and 3 are 0x08 and 0x00, modulusLength returns 2048 >> 3 =
        // 256, so a 255-byte input is rejected and 256 or more passes. If the header encodes 0
        // bits, any non-null input passes, even an empty one.
        int modulusLength = modulusLength(publicKeyData);
        if (dataInput == null || dataInput.length < modulusLength) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPublicKeyOperationRSA failed: param dataInput is null/invalid");
            throw new CryptoException("CryptoNativeImpRSA externalPublicKeyOperationRSA failed: param dataInput is null/invalid");
        }

        int returnResult;
        try {
            // dataOutput and dataOutputSize go to the device unchecked. The logging below reads
            // dataOutputSize[0] whenever info logging is on or the call fails, so callers must
            // pass a non-null array with at least one element; otherwise a runtime exception
            // escapes after the device call instead of a CryptoException.
            returnResult = jnisdf.externalPublicKeyOperationRSA(sessionHandle, publicKeyData, dataInput, dataOutput, dataOutputSize);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPublicKeyOperationRSA failed, sessionHandle={},publicKeyData={},dataInput={}",
                    hex(sessionHandle), encode(publicKeyData), encode(dataInput), e);
            throw new CryptoException("CryptoNativeImpRSA externalPublicKeyOperationRSA failed", e);
        }

        long costTime = System.currentTimeMillis() - strTime;
        // This if has no braces, so it guards only the single info call that follows.
        if (Encoder.systemLogger.isInfoEnabled())
            Encoder.systemLogger.info("CryptoNativeImpRSA externalPublicKeyOperationRSA accomplished, sessionHandle={},returnResult={}," +
                            "costTime={},publicKeyData={},dataInput={},output={},outputLength={}",
                    hex(sessionHandle),
                    hex(returnResult),
                    costTime,
                    encode(publicKeyData),
                    encode(dataInput),
                    encode(dataOutput),
                    dataOutputSize[0]);


        // The output buffer and its reported length are logged even on failure, whatever the
        // device left in them.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPublicKeyOperationRSA failed, sessionHandle={},returnResult={}," +
                            "costTime={},publicKeyData={},dataInput={},output={},outputLength={}",
                    hex(sessionHandle),
                    hex(returnResult),
                    costTime,
                    encode(publicKeyData),
                    encode(dataInput),
                    encode(dataOutput),
                    dataOutputSize[0]);
        }

        // Unlike the first two methods, this warning also checks isWarnEnabled, and it logs only
        // the key and input, not the output.
        if (costTime > warningTimeThreshold && LoggerManager.timeoutLogger.isWarnEnabled()) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpRSA externalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}, publicKeyData={},dataInput={}",
                    hex(sessionHandle),
                    hex(returnResult),
                    costTime,
                    encode(publicKeyData),
                    encode(dataInput));
        }
        return returnResult;
    }


    /**
     * 内部公钥RSA运算
     * @param sessionHandle                 会话句柄
     * @param keyIndex                      密钥索引
     * @param dataInput                     输入数据
     * @param dataOutput                    输出数据
     * @param dataOutputSize                输出数据长度
     * @return                              返回码
     */
    @Override
    public int internalPublicKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
        // No argument is checked here. The key is named by keyIndex rather than passed as bytes,
        // so there is no header to derive a required input length from, and all three data
        // arguments reach the device as given, with the same need for a non-empty dataOutputSize
        // as the external operations.
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger.info("CryptoNativeImpRSA internalPublicKeyOperationRSA Running: sessionHandle={},keyIndex={}", hex(sessionHandle), keyIndex);

        int returnResult;
        try {
            returnResult = jnisdf.internalPublicKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA internalPublicKeyOperationRSA failed, sessionHandle={},keyIndex={},dataInput={}",
                    hex(sessionHandle), keyIndex, encode(dataInput), e);
            throw new CryptoException("CryptoNativeImpRSA internalPublicKeyOperationRSA failed", e);
        }

        // The same unbraced guard applies: only the next info call depends on isInfoEnabled.
        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled())
            Encoder.systemLogger.info("CryptoNativeImpRSA internalPublicKeyOperationRSA accomplished, sessionHandle={},returnResult={}," +
                            "costTime={},keyIndex={},dataInput={},dataOutput={},outputLength={}",
                    hex(sessionHandle),
                    hex(returnResult),
                    costTime,
                    keyIndex,
                    encode(dataInput),
                    encode(dataOutput),
                    dataOutputSize[0]);

        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA internalPublicKeyOperationRSA failed, sessionHandle={},returnResult={}," +
                            "costTime={},keyIndex={},dataInput={},dataOutput={},outputLength={}",
                    hex(sessionHandle),
                    hex(returnResult),
                    costTime,
                    keyIndex,
                    encode(dataInput),
                    encode(dataOutput),
                    dataOutputSize[0]);
        }

        // The warning leaves out dataOutput and its length, logging only keyIndex and the input.
        if (costTime > warningTimeThreshold && LoggerManager.timeoutLogger.isWarnEnabled()) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpRSA internalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},dataInput={}",
                    hex(sessionHandle),
                    hex(returnResult),
                    costTime,
                    keyIndex,
                    encode(dataInput));
        }
        return returnResult;
    }


    /**
     * 内部私钥RSA运算
     * @param sessionHandle                 会话句柄
     * @param keyIndex                      密钥索引
     * @param dataInput                     输入数据
     * @param dataOutput                    输出数据
     * @param dataOutputSize                输出数据长度
     * @return                              返回码
     */
    @Override
    public int internalPrivateKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
        // Same flow as internalPublicKeyOperationRSA but with the device's private-key operation.
        // The encoded input and output of that operation are written to the info log and, on a
        // non-zero code, to the error log.
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger.info("CryptoNativeImpRSA internalPrivateKeyOperationRSA Running: sessionHandle={},keyIndex={}", hex(sessionHandle), keyIndex);

        int returnResult;
        try {
            returnResult = jnisdf.internalPrivateKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA internalPrivateKeyOperationRSA failed, sessionHandle={},keyIndex={},dataInput={}",
                    hex(sessionHandle), keyIndex, encode(dataInput), e);
            throw new CryptoException("CryptoNativeImpRSA internalPrivateKeyOperationRSA failed", e);
        }

        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled())
            Encoder.systemLogger.info("CryptoNativeImpRSA internalPrivateKeyOperationRSA accomplished, sessionHandle={},returnResult={}," +
                            "costTime={},keyIndex={},dataInput={},dataOutput={},outputLength={}",
                    hex(sessionHandle),
                    hex(returnResult),
                    costTime,
                    keyIndex,
                    encode(dataInput),
                    encode(dataOutput),
                    dataOutputSize[0]);

        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA internalPrivateKeyOperationRSA failed, sessionHandle={},returnResult={}," +
                            "costTime={},keyIndex={},dataInput={},dataOutput={},outputLength={}",
                    hex(sessionHandle),
                    hex(returnResult),
                    costTime,
                    keyIndex,
                    encode(dataInput),
                    encode(dataOutput),
                    dataOutputSize[0]);
        }

        if (costTime > warningTimeThreshold && LoggerManager.timeoutLogger.isWarnEnabled()) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpRSA internalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},dataInput={}",
                    hex(sessionHandle),
                    hex(returnResult),
                    costTime,
                    keyIndex,
                    encode(dataInput));
        }
        return returnResult;
    }


    /**
     * 外部私钥RSA运算
     * @param sessionHandle                 会话句柄
     * @param privateKeyData                外部私钥(byte[] 2820)
     * @param dataInput                     输入数据
     * @param dataOutput                    输出数据
     * @param dataOutputSize                输出数据长度
     * @return                              返回码
     */
    @Override
    public int externalPrivateKeyOperationRSA(long sessionHandle, byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
        long strTime = System.currentTimeMillis();
        Encoder.systemLogger.info("CryptoNativeImpRSA externalPrivateKeyOperationRSA Running: sessionHandle={}", hex(sessionHandle));

        // The private key buffer must hold at least 2820 bytes. modulusLength then reads its bytes
        // 2 and 3 exactly as for a public key, so both key layouts are expected to carry the
        // modulus bit count at the same offset.
        if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed: param privateKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed: param privateKeyData is null/invalid");
        }

        // For example, header bytes 0x0C and 0x00 give 3072 bits, so at least 384 bytes of input
        // are required.
        int modulusLength = modulusLength(privateKeyData);
        if (dataInput == null || dataInput.length < modulusLength) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed: param dataInput is null/invalid");
            throw new CryptoException("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed: param dataInput is null/invalid");
        }

        int returnResult;
        try {
            returnResult = jnisdf.externalPrivateKeyOperationRSA(sessionHandle, privateKeyData, dataInput, dataOutput, dataOutputSize);
        } catch (Throwable e) {
            // On a thrown error the private key is logged through the private hidden helper, while
            // the info and error lines below pass it to the one-argument Encoder.hidden.
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed, sessionHandle={},privateKeyData={},dataInput={}",
                    hex(sessionHandle), hidden(privateKeyData), encode(dataInput), e);
            throw new CryptoException("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed", e);
        }

        long costTime = System.currentTimeMillis() - strTime;
        if (Encoder.systemLogger.isInfoEnabled())
            Encoder.systemLogger.info("CryptoNativeImpRSA externalPrivateKeyOperationRSA accomplished, sessionHandle={},returnResult={}," +
                            "costTime={},privateKeyHash={},dataInput={},dataOutput={},outputLength={}",
                    hex(sessionHandle),
                    hex(returnResult),
                    costTime,
                    Encoder.hidden(privateKeyData),
                    encode(dataInput),
                    encode(dataOutput),
                    dataOutputSize[0]);

        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed, sessionHandle={},returnResult={}," +
                            "costTime={},privateKeyHash={},dataInput={},dataOutput={},outputLength={}",
                    hex(sessionHandle),
                    hex(returnResult),
                    costTime,
                    Encoder.hidden(privateKeyData),
                    encode(dataInput),
                    encode(dataOutput),
                    dataOutputSize[0]);
        }

        // This warning leaves out the key altogether and logs only the session, code, cost and
        // input.
        if (costTime > warningTimeThreshold && LoggerManager.timeoutLogger.isWarnEnabled()) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpRSA externalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={},dataInput={}",
                    hex(sessionHandle),
                    hex(returnResult),
                    costTime,
                    encode(dataInput));
        }
        return returnResult;
    }


    /**
     * 从外部密钥字节数组中提取模数(Modulus)字节数
     * @param publicKeyData	RSA密钥字节数组，前四字节保存了模长比特数（大端序）
     * @return	模数字节数
     */
    private int modulusLength(byte[] publicKeyData) {
        // Reads bytes 2 and 3 as a big-endian 16-bit bit count, byte 2 high and byte 3 low, and
        // ignores bytes 0 and 1. Masking with 0xFF stops sign extension, so 0x80 in byte 2 adds
        // 32768 rather than a negative value; bytes 0x04 and 0x00 give 1024 bits.
        int bitLength = (publicKeyData[2] & 0xFF) << 8 | (publicKeyData[3] & 0xFF);
        // Shifting right by 3 divides by 8 and drops any remainder: 1024 bits give 128 bytes, and
        // a count of 1025 would also give 128.
        return bitLength >> 3;
    }


    /**
     * The long and int overloads let each log call pass a session handle or return code by its own
     * type; both delegate to NumberHelper.hex.
     */
    private String hex(long sessionHandle) {
        return NumberHelper.hex(sessionHandle);
    }

    private String hex(int returnResult) {
        return NumberHelper.hex(returnResult);
    }

    /**
     * Used for public keys, inputs and outputs. Private keys are never passed here; they go
     * through hidden or Encoder.hidden.
     */
    private String encode(byte[] data) {
        return Encoder.encode(data);
    }

    /**
     * Used only for private key buffers, with PUBLICKEYDATA_LENGTH as Encoder.hidden's second
     * argument; other log lines in this class call the one-argument Encoder.hidden directly.
     */
    private String hidden(byte[] data) {
        return Encoder.hidden(data, PUBLICKEYDATA_LENGTH);
    }

}
