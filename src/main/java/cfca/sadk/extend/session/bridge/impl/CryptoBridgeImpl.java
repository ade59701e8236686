/*
 * Adapts an ICryptoLink to the ICryptoBridge interface by running each RSA, SM2 and ECC key or
 * data operation inside a borrowed session handle and timing it. The constructor resolves a
 * CryptoLinkManager from the CryptoInfo and takes its link once. Every operation method then polls
 * a handle from that manager, passes it as the first argument to the link method of the same name,
 * and releases it in a finally block. Integer result codes from the link are returned unchanged
 * and never turned into exceptions here. Each finished call is logged to the timeout logger when
 * its elapsed milliseconds exceed the configured session timeout, otherwise to the system logger.
 * Device queries, idle tests and log reloads go straight to the manager without a handle.
 */
package cfca.sadk.extend.session.bridge.impl;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoInfo;
import cfca.sadk.extend.session.bridge.ICryptoBridge;
import cfca.sadk.extend.session.link.ICryptoLink;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.lib.crypto.DeviceInfo;
import cfca.sadk.system.logging.LoggerManager;

/**
 * The class is final, so no subclass can change the borrow, call, release and log sequence that
 * each operation method repeats.
 */
public final class CryptoBridgeImpl implements ICryptoBridge {

	/**
	 * Fixed at construction from CryptoLinkManager.getSingleton. It hands out and takes back the
	 * session handle for every operation, and it answers the device, idle and log-reload queries
	 * itself.
	 */
	private final CryptoLinkManager cryptoManager;

	/**
	 * Taken from the manager once, in the constructor. Because the field is final, this bridge
	 * keeps calling the reference it got then for all twenty-four operations.
	 */
	private final ICryptoLink cryptoLink;

	/**
	 * Compared with elapsed wall-clock milliseconds, so the session timeout is read here as
	 * milliseconds. For a value of 3000, a call taking 3000 ms is logged as info and one taking
	 * 3001 ms as a timeout warning.
	 */
	private final long warningTimeThreshold;

	/**
	 * A null CryptoInfo is rejected before the manager is touched. The link can only be fetched
	 * after getSingleton has resolved the manager, so the order of these steps matters. Any
	 * CryptoException from getSingleton or getCryptoAPI propagates, and no bridge is created.
	 */
	public CryptoBridgeImpl(CryptoInfo cryptoInfo) throws CryptoException {
		if (cryptoInfo == null) {
			throw new CryptoException("CryptoEngine construct failed: cryptoInfo is NULL");
		}
		this.cryptoManager = CryptoLinkManager.getSingleton(cryptoInfo);
		this.cryptoLink = this.cryptoManager.getCryptoAPI();
		this.warningTimeThreshold = cryptoInfo.getSessionTimeout();
	}

	/**
	 * Delegates directly to the manager. No session handle is polled and nothing is timed, so this
	 * check adds no handle traffic and writes no finished log line.
	 */
	public boolean idleTest() throws CryptoException {
		return this.cryptoManager.idleTest();
	}

	/**
	 * 导出SM2密钥对。<br/>
	 * 
	 * @param protectKeyExportData
	 *            密钥数据
	 * @return 0表示成功，非0表示失败
	 */
	public int exportProtectSM2Key(byte[] protectKeyExportData) throws CryptoException {
		// The start time is taken before the Running log and before polling. costTime therefore
		// also counts any wait for a handle, the link call and the release, not just the device
		// work.
		long strTime = System.currentTimeMillis();

		// Logged before a handle is requested. A Running line with no matching finished line means
		// the call threw while polling, calling the link or releasing.
		LoggerManager.systemLogger.info("CryptoEngine exportProtectSM2Key Running...");

		// Polled outside the try. If polling throws, nothing was borrowed and the finally never
		// runs, so no release is attempted for a handle that was never obtained.
		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		// Declared without a value. Definite assignment still holds, because the only normal path
		// past the try-finally runs through the assignment from the link call.
		int returnResult;
		try {
			// The caller's protectKeyExportData array is handed to the link as is. Whatever the
			// link writes into it is what the caller sees, since no copy is made here.
			returnResult = this.cryptoLink.exportProtectSM2Key(sessionHandle, protectKeyExportData);
		} finally {
			// Runs whether the link returns or throws. On a throw, the exception propagates after
			// the release and the finished log below is skipped, so only completed calls are
			// logged with their code.
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}
		long costTime = System.currentTimeMillis() - strTime;
		// The test is strictly greater than. With a threshold of 5000, a cost of 5000 goes to the
		// system log and 5001 to the timeout log. Both branches print the same three fields; only
		// the logger and the level differ.
		if (costTime > this.warningTimeThreshold) {
			// NumberHelper.hex is applied to both the handle and the code, so both appear in the
			// same form in either logger. costTime is passed as a plain number.
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine exportProtectSM2Key finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine exportProtectSM2Key finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		// The link's code is returned untouched. Per the contract above, 0 means success; a
		// nonzero value is only logged, never thrown.
		return returnResult;
	}

	/**
	 * 导入SM2密钥对。<br/>
	 * 
	 * @param keyIndex
	 *            导入的密钥用途
	 * @param keyPairData
	 *            密钥数据
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int importEncryptedSM2KeyPairs(int keyIndex, byte[] keyPairData) throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine importEncryptedSM2KeyPairs Running...");

		// Same borrow, call and release sequence as exportProtectSM2Key. keyIndex and keyPairData
		// are forwarded without any validation here.
		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			returnResult = this.cryptoLink.importEncryptedSM2KeyPairs(sessionHandle, keyIndex, keyPairData);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		// Measured after the release, so a slow release also counts toward the warning threshold.
		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine importEncryptedSM2KeyPairs finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine importEncryptedSM2KeyPairs finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 生成RSA密钥对
	 * 
	 * @param keyBits
	 *            密钥对长度
	 * @param publicKeyData
	 *            公钥数据
	 * @param privateKeyDataWithKeyIndex
	 *            私钥数据
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int generateKeyPairRSA(int keyBits, byte[] publicKeyData, byte[] privateKeyDataWithKeyIndex)
			throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine generateKeyPairRSA Running...");

		// The handle is used for this one link call only and is given back before any logging
		// happens.
		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// publicKeyData and privateKeyDataWithKeyIndex are caller-allocated buffers passed
			// straight through. Sizing them for keyBits is left to the caller, because this method
			// neither allocates nor checks them.
			returnResult = this.cryptoLink.generateKeyPairRSA(sessionHandle, keyBits, publicKeyData,
					privateKeyDataWithKeyIndex);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine generateKeyPairRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine generateKeyPairRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 导出加密机中指定索引存储的RSA公钥
	 * 
	 * @param keyIndex
	 *            密钥索引，请传入密码机存储的密钥索引号
	 * @param keyUsage
	 *            密钥使用类型
	 * @param publicKeyData
	 *            公钥数据
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int exportPublicKeyRSA(int keyIndex, int keyUsage, byte[] publicKeyData)
			throws CryptoException {
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine exportPublicKeyRSA Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// keyIndex selects the stored key and keyUsage is forwarded unchanged. The exported
			// key is written into publicKeyData, whose contents only mean something when the
			// returned code is 0.
			returnResult = this.cryptoLink.exportPublicKeyRSA(sessionHandle, keyIndex, keyUsage, publicKeyData);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine exportPublicKeyRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine exportPublicKeyRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 生成SM2密钥对
	 * 
	 * @param algID
	 *            密钥算法ID
	 * @param keyBits
	 *            密钥对长度
	 * @param publicKeyData
	 *            公钥数据
	 * @param privateKeyDataWithKeyIndex
	 *            私钥数据
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int generateKeyPairSM2(int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyDataWithKeyIndex)
			throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine generateKeyPairSM2 Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// Unlike the RSA generator, this one takes algID ahead of keyBits. The call must keep
			// the link's argument order: swapping two int arguments would still compile but would
			// send the wrong values.
			returnResult = this.cryptoLink.generateKeyPairSM2(sessionHandle, algID, keyBits, publicKeyData,
					privateKeyDataWithKeyIndex);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine generateKeyPairSM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine generateKeyPairSM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 导出加密机中指定索引存储的SM2的公钥
	 * 
	 * @param keyIndex
	 *            密钥索引，请传入密码机存储的密钥索引号
	 * @param keyUsage
	 *            密钥使用类型
	 * @param publicKeyData
	 *            公钥数据
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int exportPublicKeySM2(int keyIndex, int keyUsage, byte[] publicKeyData)
			throws CryptoException {
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine exportPublicKeySM2 Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// Same shape as exportPublicKeyRSA, but routed to the link's SM2 export. The log tag
			// carries the method name, so slow exports can be told apart by algorithm in the
			// timeout log.
			returnResult = this.cryptoLink.exportPublicKeySM2(sessionHandle, keyIndex, keyUsage, publicKeyData);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine exportPublicKeySM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine exportPublicKeySM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 用外部RSA公钥对数据进行运算
	 * 
	 * @param publicKeyData
	 *            外部RSA公钥数据
	 * @param dataInput
	 *            输入数据
	 * @param dataOutput
	 *            输出数据
	 * @param dataOutputSize
	 *            输出数据长度
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int externalPublicKeyOperationRSA(byte[] publicKeyData, byte[] dataInput, byte[] dataOutput,
			int[] dataOutputSize) throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine externalPublicKeyOperationRSA Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// dataOutputSize is an int array because Java passes int values by copy. It gives the
			// link a place to report how much of dataOutput holds result bytes, which
			// dataOutput.length cannot tell.
			returnResult = this.cryptoLink.externalPublicKeyOperationRSA(sessionHandle, publicKeyData, dataInput,
					dataOutput, dataOutputSize);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine externalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine externalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 用内部存储的RSA公钥对数据进行运算
	 * 
	 * @param keyIndex
	 *            密钥存储索引
	 * @param dataInput
	 *            输入数据
	 * @param dataOutput
	 *            输出数据
	 * @param dataOutputSize
	 *            输出数据长度
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int internalPublicKeyOperationRSA(int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize)
			throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine internalPublicKeyOperationRSA Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// Only the key source differs from the external variant. A keyIndex replaces the
			// publicKeyData bytes, while dataInput, dataOutput and dataOutputSize flow through the
			// same way.
			returnResult = this.cryptoLink.internalPublicKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput,
					dataOutputSize);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine internalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine internalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 用内部存储的RSA私钥对数据进行运算
	 * 
	 * @param keyIndex
	 *            密钥存储索引
	 * @param dataInput
	 *            输入数据
	 * @param dataOutput
	 *            输出数据
	 * @param dataOutputSize
	 *            输出数据长度
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int internalPrivateKeyOperationRSA(int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize)
			throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine internalPrivateKeyOperationRSA Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// The private key is addressed only by keyIndex. Just the index and the data buffers
			// cross this bridge, and the logs record the handle, code and time but no key or data
			// bytes.
			returnResult = this.cryptoLink.internalPrivateKeyOperationRSA(sessionHandle, keyIndex, dataInput,
					dataOutput, dataOutputSize);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine internalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine internalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 用外部RSA私钥对数据进行运算
	 * 
	 * @param privateKeyData
	 *            外部RSA私钥数据
	 * @param dataInput
	 *            输入数据
	 * @param dataOutput
	 *            输出数据
	 * @param dataOutputSize
	 *            输出数据长度
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int externalPrivateKeyOperationRSA(byte[] privateKeyData, byte[] dataInput, byte[] dataOutput,
			int[] dataOutputSize) throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine externalPrivateKeyOperationRSA Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// Here the private key bytes themselves arrive in privateKeyData. They go only to the
			// link; neither log statement includes them.
			returnResult = this.cryptoLink.externalPrivateKeyOperationRSA(sessionHandle, privateKeyData, dataInput,
					dataOutput, dataOutputSize);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine externalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine externalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 用内部存储的SM2签名私钥对数据进行签名运算
	 * 
	 * @param keyIndex
	 *            密钥存储索引
	 * @param dataInput
	 *            被签名的原文数据
	 * @param dataLength
	 *            原文数据长度
	 * @param signature
	 *            签名结果
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int internalSignSM2(int keyIndex, byte[] dataInput, int dataLength, byte[] signature)
			throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine internalSignSM2 Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// dataLength travels separately from dataInput, so the two are not checked against
			// each other here. signature is a buffer the link fills, and no output length comes
			// back for it.
			returnResult = this.cryptoLink.internalSignSM2(sessionHandle, keyIndex, dataInput, dataLength, signature);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine internalSignSM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine internalSignSM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 用外部SM2签名私钥对数据进行签名运算
	 * 
	 * @param algID
	 *            密钥算法ID
	 * @param privateKeyData
	 *            外部SM2私钥数据
	 * @param dataInput
	 *            被签名的原文数据
	 * @param dataLength
	 *            原文数据长度
	 * @param signature
	 *            签名结果
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int externalSignSM2(int algID, byte[] privateKeyData, byte[] dataInput, int dataLength, byte[] signature)
			throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine externalSignSM2 Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// Arguments go to the link one for one: algID, privateKeyData, dataInput, dataLength,
			// signature. A handle is still borrowed, even though the key comes from the caller
			// rather than from an index.
			returnResult = this.cryptoLink.externalSignSM2(sessionHandle, algID, privateKeyData, dataInput, dataLength,
					signature);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine externalSignSM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine externalSignSM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 用内部存储的SM2验签公钥对数据进行验签运算
	 * 
	 * @param keyIndex
	 *            密钥存储索引
	 * @param dataInput
	 *            原文数据
	 * @param dataLength
	 *            原文数据长度
	 * @param signature
	 *            签名结果
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int internalVerifySM2(int keyIndex, byte[] dataInput, int dataLength, byte[] signature)
			throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine internalVerifySM2 Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// A verification outcome comes back only as the integer code. 0 means success per the
			// contract above, and any other value is returned as is. To this method, a mismatch
			// and a device error are both just nonzero codes.
			returnResult = this.cryptoLink.internalVerifySM2(sessionHandle, keyIndex, dataInput, dataLength, signature);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine internalVerifySM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine internalVerifySM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 用外部SM2验签公钥对数据进行验签运算
	 * 
	 * @param algID
	 *            密钥算法ID
	 * @param publicKeyData
	 *            外部SM2公钥数据
	 * @param dataInput
	 *            原文数据
	 * @param dataLength
	 *            原文数据长度
	 * @param signature
	 *            签名结果
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int externalVerifySM2(int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] signature)
			throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine externalVerifySM2 Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// As in every method here, an exception from the link still releases the handle but
			// skips the finished log. A verification that fails by exception therefore leaves a
			// Running line with no cost entry.
			returnResult = this.cryptoLink.externalVerifySM2(sessionHandle, algID, publicKeyData, dataInput, dataLength,
					signature);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine externalVerifySM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine externalVerifySM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 用内部存储SM2加密公钥对数据进行加密运算
	 * 
	 * @param keyIndex
	 *            密钥存储索引
	 * @param algID
	 *            密钥算法ID
	 * @param dataInput
	 *            原文数据
	 * @param dataLength
	 *            原文数据长度
	 * @param dataOutput
	 *            密文数据
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int internalEncryptSM2(int keyIndex, int algID, byte[] dataInput, int dataLength, byte[] dataOutput)
			throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine internalEncryptSM2 Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// keyIndex comes before algID here, while the external encrypt takes algID first. The
			// link call mirrors this method's own parameter order. dataOutput receives the
			// ciphertext, and no output length is passed back, unlike the decrypt methods with
			// their int array.
			returnResult = this.cryptoLink.internalEncryptSM2(sessionHandle, keyIndex, algID, dataInput, dataLength,
					dataOutput);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine internalEncryptSM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine internalEncryptSM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 用外部SM2加密公钥对数据进行加密运算
	 * 
	 * @param algID
	 *            密钥算法ID
	 * @param publicKeyData
	 *            外部SM2加密公钥数据
	 * @param dataInput
	 *            原文数据
	 * @param dataLength
	 *            原文长度
	 * @param dataOutput
	 *            密文数据
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int externalEncryptSM2(int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] dataOutput)
			throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine externalEncryptSM2 Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// publicKeyData supplies the key inline, so no stored key is addressed by index. The
			// rest of the flow is the same as internalEncryptSM2.
			returnResult = this.cryptoLink.externalEncryptSM2(sessionHandle, algID, publicKeyData, dataInput,
					dataLength, dataOutput);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine externalEncryptSM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine externalEncryptSM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 用内部存储SM2解密私钥对数据进行解密运算
	 * 
	 * @param keyIndex
	 *            密钥存储索引
	 * @param algID
	 *            密钥算法ID
	 * @param encData
	 *            密文数据
	 * @param data
	 *            原文数据
	 * @param dataLength
	 *            原文长度
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int internalDecryptSM2(int keyIndex, int algID, byte[] encData, byte[] data, int[] dataLength)
			throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine internalDecryptSM2 Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// Here the length is an output. dataLength is an int array for the plaintext size,
			// while encData has no separate length argument and is passed whole.
			returnResult = this.cryptoLink.internalDecryptSM2(sessionHandle, keyIndex, algID, encData, data,
					dataLength);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine internalDecryptSM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine internalDecryptSM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 用外部SM2解密私钥对数据进行解密运算
	 * 
	 * @param algID
	 *            密钥算法ID
	 * @param privateKeyData
	 *            外部SM2解密私钥数据
	 * @param encData
	 *            密文数据
	 * @param data
	 *            原文数据
	 * @param dataLength
	 *            原文长度
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int externalDecryptSM2(int algID, byte[] privateKeyData, byte[] encData, byte[] data, int[] dataLength)
			throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine externalDecryptSM2 Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// Mirrors internalDecryptSM2, with privateKeyData in place of keyIndex. data and
			// dataLength are both outputs that the link fills.
			returnResult = this.cryptoLink.externalDecryptSM2(sessionHandle, algID, privateKeyData, encData, data,
					dataLength);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine externalDecryptSM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine externalDecryptSM2 finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 生成ECC密钥对
	 * 
	 * @param algID
	 *            密钥算法ID
	 * @param keyBits
	 *            密钥对长度
	 * @param publicKeyData
	 *            公钥数据
	 * @param privateKeyDataWithKeyIndex
	 *            私钥数据
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int generateKeyPairECC(int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyDataWithKeyIndex)
			throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine generateKeyPairECC Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// Same parameter layout as generateKeyPairSM2, but routed to the link's ECC generator.
			// algID and keyBits are passed on unchecked.
			returnResult = this.cryptoLink.generateKeyPairECC(sessionHandle, algID, keyBits, publicKeyData,
					privateKeyDataWithKeyIndex);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine generateKeyPairECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine generateKeyPairECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 导出加密机中指定索引存储的ECC的公钥
	 * 
	 * @param keyIndex
	 *            密钥索引，请传入密码机存储的密钥索引号
	 * @param keyUsage
	 *            密钥使用类型
	 * @param publicKeyData
	 *            公钥数据
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int exportPublicKeyECC(int keyIndex, int keyUsage, byte[] publicKeyData)
			throws CryptoException {
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine exportPublicKeyECC Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// keyIndex and keyUsage go to the link's ECC export. Nothing here clears
			// publicKeyData, so on a nonzero code its contents are whatever the link left there.
			returnResult = this.cryptoLink.exportPublicKeyECC(sessionHandle, keyIndex, keyUsage, publicKeyData);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine exportPublicKeyECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine exportPublicKeyECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 用内部存储的ECC签名私钥对数据进行签名运算
	 * 
	 * @param keyIndex
	 *            密钥存储索引
	 * @param dataInput
	 *            被签名的原文数据
	 * @param dataLength
	 *            原文数据长度
	 * @param signature
	 *            签名结果
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int internalSignECC(int keyIndex, byte[] dataInput, int dataLength, byte[] signature)
			throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine internalSignECC Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// The timing includes polling. If a handle is slow to arrive, a signature can appear
			// in the timeout log even when the link call itself was quick.
			returnResult = this.cryptoLink.internalSignECC(sessionHandle, keyIndex, dataInput, dataLength, signature);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine internalSignECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine internalSignECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 用外部ECC签名私钥对数据进行签名运算
	 * 
	 * @param algID
	 *            密钥算法ID
	 * @param privateKeyData
	 *            外部ECC私钥数据
	 * @param dataInput
	 *            被签名的原文数据
	 * @param dataLength
	 *            原文数据长度
	 * @param signature
	 *            签名结果
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int externalSignECC(int algID, byte[] privateKeyData, byte[] dataInput, int dataLength, byte[] signature)
			throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine externalSignECC Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// The handle is released even if the link throws, so an exception from the external
			// ECC signature does not leave the handle borrowed.
			returnResult = this.cryptoLink.externalSignECC(sessionHandle, algID, privateKeyData, dataInput, dataLength,
					signature);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine externalSignECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine externalSignECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 用内部存储的ECC验签公钥对数据进行验签运算
	 * 
	 * @param keyIndex
	 *            密钥存储索引
	 * @param dataInput
	 *            原文数据
	 * @param dataLength
	 *            原文数据长度
	 * @param signature
	 *            签名结果
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int internalVerifyECC(int keyIndex, byte[] dataInput, int dataLength, byte[] signature)
			throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine internalVerifyECC Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// costTime comes from System.currentTimeMillis, which is wall-clock time. A clock
			// change during the call alters the measured cost, but that only affects which logger
			// is chosen, never the returned code.
			returnResult = this.cryptoLink.internalVerifyECC(sessionHandle, keyIndex, dataInput, dataLength,
					signature);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine internalVerifyECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine internalVerifyECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * 用外部ECC验签公钥对数据进行验签运算
	 * 
	 * @param algID
	 *            密钥算法ID
	 * @param publicKeyData
	 *            外部ECC公钥数据
	 * @param dataInput
	 *            原文数据
	 * @param dataLength
	 *            原文数据长度
	 * @param signature
	 *            签名结果
	 * @return 0表示成功，非0表示失败
	 * @throws CryptoException
	 */
	public int externalVerifyECC(int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] signature)
			throws CryptoException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine externalVerifyECC Running...");

		Long sessionHandle = this.cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			// Last of the operations that use a handle. Like the others, it does not retry: a
			// nonzero code or an exception reaches the caller on the first failure.
			returnResult = this.cryptoLink.externalVerifyECC(sessionHandle, algID, publicKeyData, dataInput,
					dataLength, signature);
		} finally {
			this.cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > this.warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn(
					"CryptoEngine externalVerifyECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info(
					"CryptoEngine externalVerifyECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}
		return returnResult;
	}

	/**
	 * Answered by the manager without a session handle or a timing log. The array is returned
	 * exactly as the manager gives it.
	 */
	public DeviceInfo[] getDeviceInfos() throws CryptoException {
		return this.cryptoManager.getDeviceInfos();
	}

	/**
	 * String form of the device information, also taken directly from the manager without
	 * borrowing a handle.
	 */
	public String getDeviceInfo() throws CryptoException {
		return this.cryptoManager.getDeviceInfo();
	}

	/**
	 * Asks the manager to reload the logging configuration. The boolean returned is the manager's
	 * own result, passed on without change.
	 */
	public boolean reloadLogConfig() throws CryptoException {
		return this.cryptoManager.reloadLogConfig();
	}
}
