/*
 * Library, device and session lifecycle of the link. CryptoLinkManager calls loadSDFLib, then
 * openDevice, then openSession once per pooled session with that one device handle.
 */
package cfca.sadk.extend.session.link;

import cfca.sadk.extend.session.CryptoException;

/**
 * Library, device and session calls of an SDF (GM/T 0018) crypto device.
 */
public interface ICryptoLinkCommon {

	void loadSDFLib(String sdfLibPath) throws CryptoException;

	void unloadLib() throws CryptoException;

	long openDevice() throws CryptoException;

	int closeDevice(long deviceHandle) throws CryptoException;

	long openSession(long deviceHandle) throws CryptoException;

	int closeSession(long sessionHandle) throws CryptoException;

	int getLoginStatus(long sessionHandle, byte[] pucStatus) throws CryptoException;

	int getDeviceInfo(long sessionHandle, byte[] deviceInfo) throws CryptoException;

	int idleTest(long sessionHandle) throws CryptoException;

	/**
	 * Takes a boxed Long, the form in which CryptoLinkManager keeps its pooled handles.
	 */
	int getSNAndHwVersion(Long sessionHandle, byte[] devicesInfoOutput) throws CryptoException;
}
