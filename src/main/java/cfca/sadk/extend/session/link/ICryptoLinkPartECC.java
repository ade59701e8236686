/*
 * ECC key generation, public-key export, and sign and verify over a hash value. Internal calls
 * name a device key by keyIndex, external ones pass the key bytes. Only key generation and the
 * external calls take an algID.
 */
package cfca.sadk.extend.session.link;

import cfca.sadk.extend.session.CryptoException;

/**
 * ECC calls of an SDF crypto device.
 */
public interface ICryptoLinkPartECC {

	int generateKeyPairECC(long sessionHandle, int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException;

	int exportPublicKeyECC(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException;

	int internalSignECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signOutput) throws CryptoException;

	int externalSignECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] hashInput, int hashLength, byte[] dataOutput) throws CryptoException;

	int internalVerifyECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signature) throws CryptoException;

	int externalVerifyECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] hashInput, int hashLength, byte[] signature) throws CryptoException;
}
