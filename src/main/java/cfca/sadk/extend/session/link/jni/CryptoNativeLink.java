/*
 * Implements every link call by delegation. The constructor builds one native JNISDF binding and
 * hands it to four parts: common for library, device and session work, and RSA, ECC and SM2 for
 * the algorithms. The parts therefore share the binding's native state, so a library loaded
 * through the common part is the one the algorithm parts call into. Each method forwards its
 * arguments unchanged to one part and returns that part's result code unchanged; nothing is
 * checked or converted here.
 */
package cfca.sadk.extend.session.link.jni;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.link.ICryptoLink;
import cryptokit.jni.JNISDF;

/**
 * The link over the native SDF binding: one {@link JNISDF} shared by the common, RSA, ECC and SM2 parts.
 */
public final class CryptoNativeLink implements ICryptoLink {

	/**
	 * Owns the JNISDF; the other three parts get it from here through getJnisdf.
	 */
	private final CryptoLinkCommonImp common;
	private final CryptoLinkPartRSAImp rsa;
	private final CryptoLinkPartECCImp ecc;
	private final CryptoLinkPartSM2Imp sm2;

	public CryptoNativeLink(long warningTimeThreshold, boolean supportIdleTest) {
		// The common part is built first because the others take their binding from it. Only it
		// receives supportIdleTest, while all four get warningTimeThreshold, which
		// CryptoLinkManager sets to the session timeout.
		this.common = new CryptoLinkCommonImp(new JNISDF(), warningTimeThreshold, supportIdleTest);
		this.rsa = new CryptoLinkPartRSAImp(common.getJnisdf(), warningTimeThreshold);
		this.ecc = new CryptoLinkPartECCImp(common.getJnisdf(), warningTimeThreshold);
		this.sm2 = new CryptoLinkPartSM2Imp(common.getJnisdf(), warningTimeThreshold);
	}

	/**
	 * Must come before openDevice; CryptoLinkManager calls it once, right after building this
	 * link.
	 */
	@Override
	public void loadSDFLib(String sdfLibPath) throws CryptoException {
		common.loadSDFLib(sdfLibPath);
	}

	@Override
	public void unloadLib() throws CryptoException {
		common.unloadLib();
	}

	@Override
	public long openDevice() throws CryptoException {
		return common.openDevice();
	}

	/**
	 * CryptoLinkManager calls neither this nor closeSession, so the device and session handles it
	 * opens stay open.
	 */
	@Override
	public int closeDevice(long deviceHandle) throws CryptoException {
		return common.closeDevice(deviceHandle);
	}

	/**
	 * Called once per pooled session, always with the single device handle that openDevice
	 * returned.
	 */
	@Override
	public long openSession(long deviceHandle) throws CryptoException {
		return common.openSession(deviceHandle);
	}

	@Override
	public int closeSession(long sessionHandle) throws CryptoException {
		return common.closeSession(sessionHandle);
	}

	@Override
	public int getLoginStatus(long sessionHandle, byte[] pucStatus) throws CryptoException {
		return common.getLoginStatus(sessionHandle, pucStatus);
	}

	@Override
	public int getDeviceInfo(long sessionHandle, byte[] deviceInfo) throws CryptoException {
		return common.getDeviceInfo(sessionHandle, deviceInfo);
	}

	/**
	 * Only the common part was given supportIdleTest, so any handling of that flag happens there.
	 * CryptoLinkManager treats a result of 0 as idle.
	 */
	@Override
	public int idleTest(long sessionHandle) throws CryptoException {
		return common.idleTest(sessionHandle);
	}

	/**
	 * Takes a boxed Long as ICryptoLinkCommon declares, and passes it to the common part
	 * unchanged.
	 */
	@Override
	public int getSNAndHwVersion(Long sessionHandle, byte[] devicesInfoOutput) throws CryptoException {
		return common.getSNAndHwVersion(sessionHandle, devicesInfoOutput);
	}

	/**
	 * Reaches the common part without a session handle; CryptoLinkManager calls it without
	 * borrowing a session.
	 */
	@Override
	public int reloadLogConfig() throws CryptoException {
		return common.reloadLogConfig();
	}

	/**
	 * RSA calls go to the RSA part, which holds the same JNISDF as the common part that opened the
	 * session handle.
	 */
	@Override
	public int generateKeyPairRSA(long sessionHandle, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException {
		return rsa.generateKeyPairRSA(sessionHandle, keyBits, publicKeyData, privateKeyData);
	}

	@Override
	public int exportPublicKeyRSA(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException {
		return rsa.exportPublicKeyRSA(sessionHandle, keyIndex, algType, publicKeyData);
	}

	/**
	 * External variant: the key arrives as publicKeyData instead of a keyIndex.
	 */
	@Override
	public int externalPublicKeyOperationRSA(long sessionHandle, byte[] publicKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
		return rsa.externalPublicKeyOperationRSA(sessionHandle, publicKeyData, dataInput, dataOutput, dataOutputSize);
	}

	@Override
	public int internalPublicKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
		return rsa.internalPublicKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
	}

	/**
	 * Private-key operation on a device-held key named by keyIndex.
	 */
	@Override
	public int internalPrivateKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
		return rsa.internalPrivateKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
	}

	@Override
	public int externalPrivateKeyOperationRSA(long sessionHandle, byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
		return rsa.externalPrivateKeyOperationRSA(sessionHandle, privateKeyData, dataInput, dataOutput, dataOutputSize);
	}

	/**
	 * ECC calls go to the ECC part on the shared binding, in the same argument order that
	 * ICryptoLinkPartECC declares.
	 */
	@Override
	public int generateKeyPairECC(long sessionHandle, int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException {
		return ecc.generateKeyPairECC(sessionHandle, algID, keyBits, publicKeyData, privateKeyData);
	}

	@Override
	public int exportPublicKeyECC(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException {
		return ecc.exportPublicKeyECC(sessionHandle, keyIndex, algType, publicKeyData);
	}

	/**
	 * hashInput and hashLength are forwarded as given; no hashing happens in this class.
	 */
	@Override
	public int internalSignECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signOutput) throws CryptoException {
		return ecc.internalSignECC(sessionHandle, keyIndex, hashInput, hashLength, signOutput);
	}

	@Override
	public int externalSignECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] hashInput, int hashLength, byte[] dataOutput) throws CryptoException {
		return ecc.externalSignECC(sessionHandle, algID, privateKeyData, hashInput, hashLength, dataOutput);
	}

	/**
	 * Returns the ECC part's code untouched; what counts as success or failure is decided by the
	 * caller.
	 */
	@Override
	public int internalVerifyECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signature) throws CryptoException {
		return ecc.internalVerifyECC(sessionHandle, keyIndex, hashInput, hashLength, signature);
	}

	@Override
	public int externalVerifyECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] hashInput, int hashLength, byte[] signature) throws CryptoException {
		return ecc.externalVerifyECC(sessionHandle, algID, publicKeyData, hashInput, hashLength, signature);
	}

	/**
	 * SM2 calls go to the SM2 part on the shared binding.
	 */
	@Override
	public int generateKeyPairSM2(long sessionHandle, int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException {
		return sm2.generateKeyPairSM2(sessionHandle, algID, keyBits, publicKeyData, privateKeyData);
	}

	@Override
	public int exportPublicKeySM2(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException {
		return sm2.exportPublicKeySM2(sessionHandle, keyIndex, algType, publicKeyData);
	}

	@Override
	public int exportProtectSM2Key(long sessionHandle, byte[] publicKeyData) throws CryptoException {
		return sm2.exportProtectSM2Key(sessionHandle, publicKeyData);
	}

	@Override
	public int importEncryptedSM2KeyPairs(long sessionHandle, int keyIndex, byte[] encryptedKeyCipherData) throws CryptoException {
		return sm2.importEncryptedSM2KeyPairs(sessionHandle, keyIndex, encryptedKeyCipherData);
	}

	/**
	 * As with ECC, the hash value is forwarded as given, so callers must compute it before the
	 * call.
	 */
	@Override
	public int internalSignSM2(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signOutput) throws CryptoException {
		return sm2.internalSignSM2(sessionHandle, keyIndex, hashInput, hashLength, signOutput);
	}

	@Override
	public int externalSignSM2(long sessionHandle, int algID, byte[] privateKeyData, byte[] hashInput, int hashLength, byte[] dataOutput) throws CryptoException {
		return sm2.externalSignSM2(sessionHandle, algID, privateKeyData, hashInput, hashLength, dataOutput);
	}

	@Override
	public int internalVerifySM2(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signature) throws CryptoException {
		return sm2.internalVerifySM2(sessionHandle, keyIndex, hashInput, hashLength, signature);
	}

	@Override
	public int externalVerifySM2(long sessionHandle, int algID, byte[] publicKeyData, byte[] hashInput, int hashLength, byte[] signature) throws CryptoException {
		return sm2.externalVerifySM2(sessionHandle, algID, publicKeyData, hashInput, hashLength, signature);
	}

	/**
	 * The caller's dataLength is forwarded rather than derived from dataInput.length, so the two
	 * may differ.
	 */
	@Override
	public int internalEncryptSM2(long sessionHandle, int keyIndex, int algID, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException {
		return sm2.internalEncryptSM2(sessionHandle, keyIndex, algID, dataInput, dataLength, dataOutput);
	}

	@Override
	public int externalEncryptSM2(long sessionHandle, int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException {
		return sm2.externalEncryptSM2(sessionHandle, algID, publicKeyData, dataInput, dataLength, dataOutput);
	}

	/**
	 * The output length array is the same object the caller passed, so whatever the SM2 part
	 * writes into it is visible to the caller.
	 */
	@Override
	public int internalDecryptSM2(long sessionHandle, int keyIndex, int algID, byte[] dataInput, byte[] dataOutput, int[] dataOutputLength) throws CryptoException {
		return sm2.internalDecryptSM2(sessionHandle, keyIndex, algID, dataInput, dataOutput, dataOutputLength);
	}

	@Override
	public int externalDecryptSM2(long sessionHandle, int algID, byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputLength) throws CryptoException {
		return sm2.externalDecryptSM2(sessionHandle, algID, privateKeyData, dataInput, dataOutput, dataOutputLength);
	}
}
