package cfca.sadk.extend.session;

import java.util.Objects;

/**
 * What is needed to use a crypto device: the SDF library, how many sessions to open, how long a caller waits for
 * a free session (also the threshold of the slow-call log) and whether the device supports the idle test.
 */
public final class CryptoInfo {

	private final String sdfLibPath;

	/**
	 * CryptoLinkManager raises values below 1 to 1.
	 */
	private final int sessionCount;

	private final long sessionTimeout;

	private final boolean supportIdleTest;

	/**
	 * @param sdfLibPath the SDF library file
	 * @param sessionCount the number of sessions opened on the device
	 * @param sessionTimeout milliseconds a caller waits for a free session
	 * @param supportIdleTest whether the device supports the idle test
	 */
	public CryptoInfo(String sdfLibPath, int sessionCount, long sessionTimeout, boolean supportIdleTest) {
		this.sdfLibPath = sdfLibPath;
		this.sessionCount = sessionCount;
		this.sessionTimeout = sessionTimeout;
		this.supportIdleTest = supportIdleTest;
	}

	public String getSdfLibPath() {
		return sdfLibPath;
	}

	public int getSessionCount() {
		return sessionCount;
	}

	public long getSessionTimeout() {
		return sessionTimeout;
	}

	public boolean isSupportIdleTest() {
		return supportIdleTest;
	}

	/**
	 * All four fields count, because CryptoLinkManager keys its shared managers on a CryptoInfo.
	 * Two infos that differ only in timeout get separate managers, and each opens its own device
	 * and sessions.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CryptoInfo)) {
			return false;
		}
		CryptoInfo other = (CryptoInfo) o;
		return Objects.equals(sdfLibPath, other.sdfLibPath) && sessionCount == other.sessionCount
				&& sessionTimeout == other.sessionTimeout && supportIdleTest == other.supportIdleTest;
	}

	@Override
	public int hashCode() {
		return Objects.hash(sdfLibPath, sessionCount, sessionTimeout, supportIdleTest);
	}
}
