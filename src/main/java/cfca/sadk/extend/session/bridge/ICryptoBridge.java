/*
 * Declares the application-side calls on an SDF crypto device: key generation and public-key
 * export for RSA, SM2 and ECC, raw RSA key operations, SM2 and ECC sign and verify, SM2 encrypt
 * and decrypt, SM2 protection-key export and encrypted key-pair import, and device queries. Unlike
 * ICryptoLink, no method here takes a session handle, so picking and returning a session is left
 * to the implementation. Operations return int result codes, while the device queries return
 * parsed values.
 */
package cfca.sadk.extend.session.bridge;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.lib.crypto.DeviceInfo;

/**
 * How an application uses an SDF (GM/T 0018) crypto device: SM2, RSA and ECC keys and operations, and the device state.
 * Signing takes the hash value (for SM2, e = SM3(Z || M)), as the device does.
 */
public interface ICryptoBridge {

	/**
	 * Same name and result type as CryptoLinkManager.idleTest, which answers true only when the
	 * device call returns 0.
	 */
	boolean idleTest() throws CryptoException;

	int exportProtectSM2Key(byte[] protectKeyExportData) throws CryptoException;

	int importEncryptedSM2KeyPairs(int keyIndex, byte[] keyPairData) throws CryptoException;

	int generateKeyPairRSA(int keyBits, byte[] publicKeyData, byte[] privateKeyDataWithKeyIndex) throws CryptoException;

	int exportPublicKeyRSA(int keyIndex, int keyUsage, byte[] publicKeyData) throws CryptoException;

	int generateKeyPairSM2(int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyDataWithKeyIndex) throws CryptoException;

	int exportPublicKeySM2(int keyIndex, int keyUsage, byte[] publicKeyData) throws CryptoException;

	/**
	 * External calls carry the key bytes in the call itself, while their internal counterparts
	 * name a key held by the device through keyIndex.
	 */
	int externalPublicKeyOperationRSA(byte[] publicKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException;

	int internalPublicKeyOperationRSA(int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException;

	int internalPrivateKeyOperationRSA(int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException;

	int externalPrivateKeyOperationRSA(byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException;

	/**
	 * Callers compute e = SM3(Z || M) before this call; passing the raw message would sign the
	 * wrong value.
	 */
	int internalSignSM2(int keyIndex, byte[] dataInput, int dataLength, byte[] signature) throws CryptoException;

	int externalSignSM2(int algID, byte[] privateKeyData, byte[] dataInput, int dataLength, byte[] signature) throws CryptoException;

	int internalVerifySM2(int keyIndex, byte[] dataInput, int dataLength, byte[] signature) throws CryptoException;

	int externalVerifySM2(int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] signature) throws CryptoException;

	int internalEncryptSM2(int keyIndex, int algID, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException;

	int externalEncryptSM2(int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException;

	int internalDecryptSM2(int keyIndex, int algID, byte[] encData, byte[] data, int[] dataLength) throws CryptoException;

	int externalDecryptSM2(int algID, byte[] privateKeyData, byte[] encData, byte[] data, int[] dataLength) throws CryptoException;

	int generateKeyPairECC(int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyDataWithKeyIndex) throws CryptoException;

	int exportPublicKeyECC(int keyIndex, int keyUsage, byte[] publicKeyData) throws CryptoException;

	int internalSignECC(int keyIndex, byte[] dataInput, int dataLength, byte[] signature) throws CryptoException;

	int externalSignECC(int algID, byte[] privateKeyData, byte[] dataInput, int dataLength, byte[] signature) throws CryptoException;

	int internalVerifyECC(int keyIndex, byte[] dataInput, int dataLength, byte[] signature) throws CryptoException;

	int externalVerifyECC(int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] signature) throws CryptoException;

	/**
	 * These match CryptoLinkManager's methods of the same names. There, the device's SN and
	 * hardware text is parsed into one DeviceInfo per non-blank line, and the raw info text is
	 * returned up to its first zero byte.
	 */
	DeviceInfo[] getDeviceInfos() throws CryptoException;

	String getDeviceInfo() throws CryptoException;

	boolean reloadLogConfig() throws CryptoException;
}
