/*
 * Keeps one session pool per distinct CryptoInfo. getSingleton builds a manager on the first
 * request, and its constructor loads the library, opens the device and fills a bounded queue with
 * session handles. Each session-using call borrows a handle with pollSessionHandle and gives it
 * back in a finally block, so a failing call still returns its session. A native result of 0
 * counts as success, and check turns any other code into a CryptoException.
 */
package cfca.sadk.extend.session.bridge.impl;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoInfo;
import cfca.sadk.extend.session.link.ICryptoLink;
import cfca.sadk.extend.session.link.jni.CryptoNativeLink;
import cfca.sadk.lib.crypto.DeviceInfo;
import cfca.sadk.system.logging.LoggerManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One per CryptoInfo: loads the SDF library, opens the device and a pool of sessions, and lends the sessions out.
 * It is never closed, since every bridge built on the same CryptoInfo shares it.
 */
final class CryptoLinkManager {

	/**
	 * Relies on CryptoInfo equality over all four fields, so configs that differ only in timeout
	 * get separate managers; each of those loads the library and opens the device again. The map
	 * is touched only inside the synchronized getSingleton.
	 */
	private static final Map<CryptoInfo, CryptoLinkManager> MANAGERS = new HashMap<>();

	private final ICryptoLink cryptoAPI;

	private final BlockingQueue<Long> sessionHandles;

	private final long sessionTimeout;

	private CryptoLinkManager(CryptoInfo cryptoInfo) throws CryptoException {
		// Set first because the native link takes this value as its slow-call warning threshold.
		this.sessionTimeout = cryptoInfo.getSessionTimeout();
		this.cryptoAPI = new CryptoNativeLink(sessionTimeout, cryptoInfo.isSupportIdleTest());
		this.cryptoAPI.loadSDFLib(cryptoInfo.getSdfLibPath());
		long deviceHandle = this.cryptoAPI.openDevice();
		// A count of zero or less still yields one session (0 gives 1, 8 gives 8). The queue
		// capacity equals the number of sessions opened, so every add below fits.
		this.sessionHandles = new ArrayBlockingQueue<>(Math.max(1, cryptoInfo.getSessionCount()));
		for (int i = 0; i < Math.max(1, cryptoInfo.getSessionCount()); i++) {
			this.sessionHandles.add(this.cryptoAPI.openSession(deviceHandle));
		}
		LoggerManager.systemLogger.info("CryptoLinkManager started: sdfLibPath={},sessions={}",
				cryptoInfo.getSdfLibPath(), sessionHandles.size());
	}

	static synchronized CryptoLinkManager getSingleton(CryptoInfo cryptoInfo) throws CryptoException {
		CryptoLinkManager manager = MANAGERS.get(cryptoInfo);
		if (manager == null) {
			manager = new CryptoLinkManager(cryptoInfo);
			MANAGERS.put(cryptoInfo, manager);
		}
		return manager;
	}

	ICryptoLink getCryptoAPI() {
		return cryptoAPI;
	}

	/**
	 * Waits up to the session timeout for a free session.
	 */
	Long pollSessionHandle() throws CryptoException {
		try {
			Long sessionHandle = sessionHandles.poll(sessionTimeout, TimeUnit.MILLISECONDS);
			if (sessionHandle == null) {
				throw new CryptoException("CryptoLinkManager pollSessionHandle failed: no free session in " + sessionTimeout + "ms");
			}
			return sessionHandle;
		} catch (InterruptedException e) {
			// Restores the interrupt flag that poll cleared, so callers further up still see the
			// interrupt.
			Thread.currentThread().interrupt();
			throw new CryptoException("CryptoLinkManager pollSessionHandle interrupted", e);
		}
	}

	void releaseSessionHandle(Long sessionHandle) {
		// offer drops the handle silently if the queue is already full, so each polled handle must
		// be released exactly once.
		sessionHandles.offer(sessionHandle);
	}

	boolean idleTest() throws CryptoException {
		Long sessionHandle = pollSessionHandle();
		try {
			return cryptoAPI.idleTest(sessionHandle) == 0;
		} finally {
			releaseSessionHandle(sessionHandle);
		}
	}

	/**
	 * The device's SN and hardware version text holds one device per line, as "SN,HW".
	 */
	DeviceInfo[] getDeviceInfos() throws CryptoException {
		byte[] output = new byte[1024];
		Long sessionHandle = pollSessionHandle();
		try {
			check("getSNAndHwVersion", cryptoAPI.getSNAndHwVersion(sessionHandle, output));
		} finally {
			releaseSessionHandle(sessionHandle);
		}
		List<DeviceInfo> devices = new ArrayList<>();
		// For example, "SN1,HW1\nSN2\n" gives two devices, the second with an empty hardware
		// version. Blank lines are skipped, and the split limit of 2 keeps any later commas inside
		// the hardware part.
		for (String line : text(output).split("\n")) {
			if (!line.trim().isEmpty()) {
				String[] parts = line.split(",", 2);
				devices.add(new DeviceInfo(parts[0].trim(), parts.length > 1 ? parts[1].trim() : ""));
			}
		}
		return devices.toArray(new DeviceInfo[0]);
	}

	String getDeviceInfo() throws CryptoException {
		byte[] output = new byte[1024];
		Long sessionHandle = pollSessionHandle();
		try {
			check("getDeviceInfo", cryptoAPI.getDeviceInfo(sessionHandle, output));
		} finally {
			releaseSessionHandle(sessionHandle);
		}
		return text(output);
	}

	boolean reloadLogConfig() throws CryptoException {
		// Borrows no session, so it still runs when every pooled session is lent out.
		return cryptoAPI.reloadLogConfig() == 0;
	}

	private static void check(String call, int returnResult) throws CryptoException {
		if (returnResult != 0) {
			throw new CryptoException("CryptoLinkManager " + call + " failed, returnResult=" + returnResult);
		}
	}

	private static String text(byte[] output) {
		int end = 0;
		// Stops at the first zero byte or at the buffer end; for example, bytes 'A','B',0,'C' give
		// "AB".
		while (end < output.length && output[end] != 0) {
			end++;
		}
		return new String(output, 0, end, StandardCharsets.US_ASCII);
	}
}
