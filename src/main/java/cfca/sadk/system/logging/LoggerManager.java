package cfca.sadk.system.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loggers of the library: routine calls, failures, slow calls and debug dumps.
 */
public final class LoggerManager {

	public static final Logger systemLogger = LoggerFactory.getLogger("cfca.sadk.system");

	public static final Logger exceptionLogger = LoggerFactory.getLogger("cfca.sadk.exception");

	/**
	 * Slow-call entries; the threshold is the session timeout given in CryptoInfo.
	 */
	public static final Logger timeoutLogger = LoggerFactory.getLogger("cfca.sadk.timeout");

	public static final Logger debugLogger = LoggerFactory.getLogger("cfca.sadk.debug");

	private LoggerManager() {
	}
}
