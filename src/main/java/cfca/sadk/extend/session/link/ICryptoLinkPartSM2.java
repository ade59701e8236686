/*
 * SM2 calls of the link: key generation and export, protection-key export and encrypted key-pair
 * import, sign and verify over a hash value, and encrypt and decrypt. Internal variants address a
 * device key by keyIndex, and external ones carry the key bytes.
 */
package cfca.sadk.extend.session.link;

import cfca.sadk.extend.session.CryptoException;

/**
 * SM2 calls of an SDF crypto device.
 */
public interface ICryptoLinkPartSM2 {

	int generateKeyPairSM2(long sessionHandle, int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException;

	int exportPublicKeySM2(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException;

	int exportProtectSM2Key(long sessionHandle, byte[] publicKeyData) throws CryptoException;

	int importEncryptedSM2KeyPairs(long sessionHandle, int keyIndex, byte[] encryptedKeyCipherData) throws CryptoException;

	/**
	 * As in ICryptoBridge, the input is a hash value, so hashing happens before the link is
	 * reached.
	 */
	int internalSignSM2(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signOutput) throws CryptoException;

	int externalSignSM2(long sessionHandle, int algID, byte[] privateKeyData, byte[] hashInput, int hashLength, byte[] dataOutput) throws CryptoException;

	int internalVerifySM2(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signature) throws CryptoException;

	int externalVerifySM2(long sessionHandle, int algID, byte[] publicKeyData, byte[] hashInput, int hashLength, byte[] signature) throws CryptoException;

	/**
	 * Encryption takes an explicit dataLength. Decryption below takes none, and instead has an int
	 * array for the output length.
	 */
	int internalEncryptSM2(long sessionHandle, int keyIndex, int algID, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException;

	int externalEncryptSM2(long sessionHandle, int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException;

	int internalDecryptSM2(long sessionHandle, int keyIndex, int algID, byte[] dataInput, byte[] dataOutput, int[] dataOutputLength) throws CryptoException;

	int externalDecryptSM2(long sessionHandle, int algID, byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputLength) throws CryptoException;
}
