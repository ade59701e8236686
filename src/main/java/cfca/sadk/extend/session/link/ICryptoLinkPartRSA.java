/*
 * RSA key generation, public-key export, and raw public- and private-key operations. Internal
 * variants address a device key by keyIndex, while external ones carry publicKeyData or
 * privateKeyData in the call.
 */
package cfca.sadk.extend.session.link;

import cfca.sadk.extend.session.CryptoException;

/**
 * RSA calls of an SDF crypto device.
 */
public interface ICryptoLinkPartRSA {

	int generateKeyPairRSA(long sessionHandle, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException;

	int exportPublicKeyRSA(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException;

	/**
	 * Unlike the ECC and SM2 sign calls, these operations take no input length parameter, so
	 * dataInput's own length is all the callee is given.
	 */
	int externalPublicKeyOperationRSA(long sessionHandle, byte[] publicKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException;

	int internalPublicKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException;

	int internalPrivateKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException;

	int externalPrivateKeyOperationRSA(long sessionHandle, byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException;
}
