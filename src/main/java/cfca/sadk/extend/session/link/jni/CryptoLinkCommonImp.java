/*
 * Wraps each call into a native SDF device library (the JNISDF instance) so that every public
 * operation is logged on entry, timed, and reported afterwards on the timeout logger when its
 * elapsed milliseconds exceed warningTimeThreshold, or on the system logger otherwise. Any
 * Throwable from the native side is logged and rethrown as CryptoException with the original as
 * its cause. Callers load the library, open a device, then open sessions on that device handle; a
 * zero device or session handle returned by the native side is rejected through checkHandle.
 * Methods that return a native status code pass it back unchanged, logging a nonzero code as an
 * error instead of throwing. The only state is the native instance, threshold and idle-test flag
 * fixed at construction.
 */
package cfca.sadk.extend.session.link.jni;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.link.ICryptoLinkCommon;
import cfca.sadk.extend.session.util.NumberHelper;
import org.bouncycastle.util.Strings;
import cfca.sadk.system.logging.LoggerManager;

import cryptokit.jni.JNISDF;

import java.io.File;

/**
 * Description  : 密码设备操作日志记录
 */
final class CryptoLinkCommonImp implements ICryptoLinkCommon {
	
	/**
     * SDF 算法
     */
	private final JNISDF jnisdf;
	
	/**
	 * 告警阀值
	 */
	private final long warningTimeThreshold;
	
	/**
	 * 是否支持长连接测试
	 */
	private final boolean supportIdleTest;
	
	/**
	 * The threshold is compared in milliseconds against each operation's elapsed time, and
	 * supportIdleTest decides whether idleTest reaches the native library at all.
	 */
	CryptoLinkCommonImp(final JNISDF jnisdf,long warningTimeThreshold,boolean supportIdleTest) {
		this.jnisdf = jnisdf;
		this.warningTimeThreshold=warningTimeThreshold;
		this.supportIdleTest=supportIdleTest;
	}

	/**
	 * Gives code in this package the same native instance this wrapper uses, so handles opened
	 * here can be used there.
	 */
	JNISDF getJnisdf() {
		return jnisdf;
	}

	@Override
	public void loadSDFLib(final String sdfLibPath) throws CryptoException {
		// Timing starts before validation, so time spent rejecting bad input is not reported
		// because those paths throw before the timing log.
		long strTime = System.currentTimeMillis();
		
		LoggerManager.systemLogger.info("CryptoNativeImpMGR loadSDFLib Running: sdfLibPath={}", sdfLibPath);
		
		// Checked before constructing the File, because the File constructor throws
		// NullPointerException on null and the caller would then get that instead of a
		// CryptoException.
		if (null == sdfLibPath) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR loadSDFLib failed: param sdfLibPath is null");
			throw new CryptoException("CryptoNativeImpMGR loadSDFLib failed: param sdfLibPath is null");
		}

		
		File p11File = new File(sdfLibPath);
		// Both checks run before the native load so that a missing path or a directory gives a
		// clear message with the absolute path rather than an opaque native failure.
		if (!p11File.exists()) {
			String warning = "CryptoNativeImpMGR loadSDFLib failed: file " + p11File.getAbsolutePath() + " is not exists!";
			LoggerManager.exceptionLogger.error(warning);
			throw new CryptoException(warning);
		}
		
		if (!p11File.isFile()) {
			String warning = "CryptoNativeImpMGR loadSDFLib failed: file " + p11File.getAbsolutePath() + " is not file!";
			LoggerManager.exceptionLogger.error(warning);
			throw new CryptoException(warning);
		}

		
		try {
			// Throwable is caught below so that Errors, such as linkage errors a native load can
			// raise, are also converted into CryptoException.
			jnisdf.loadSDFLib(sdfLibPath);
			
		} catch(final Throwable e) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR loadSDFLib failed", e);
			throw new CryptoException("CryptoNativeImpMGR loadSDFLib failed", e);
		} 
		
        
		long costTime = System.currentTimeMillis() - strTime;
        // The comparison is strict: with a threshold of 500, a cost of 500 ms goes to the system
        // logger and 501 ms goes to the timeout logger.
        if( costTime >warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR loadSDFLib finished, costTime={}", costTime);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR loadSDFLib accomplished, costTime={}", costTime);
        }

	}

	@Override
	public void unloadLib() throws CryptoException {
		long strTime = System.currentTimeMillis();
		
		LoggerManager.systemLogger.info("CryptoNativeImpMGR unloadLib Running");
		
		try {
			jnisdf.unloadLib();
			
		} catch(final Throwable e) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR unloadLib failed", e);
			throw new CryptoException("CryptoNativeImpMGR unloadLib failed", e);
		} 
		
		long costTime = System.currentTimeMillis() - strTime;
        if( costTime >warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR unloadLib finished, costTime={}", costTime);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR unloadLib accomplished, costTime={}", costTime);
        }


	}

	@Override
	public long openDevice() throws CryptoException {
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoNativeImpMGR openDevice Running");
		// Starts at zero so that, if the native call returned nothing usable, checkHandle below
		// still sees zero and throws.
		long deviceHandle = 0;
		
		try {
			deviceHandle = jnisdf.openDevice();
			
		} catch(final Throwable e) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR openDevice failed", e);
			throw new CryptoException("CryptoNativeImpMGR openDevice failed", e);
		} 
		
		
		long costTime = System.currentTimeMillis() - strTime;
        if( costTime >warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR openDevice finished, costTime={},deviceHandle={}", costTime,NumberHelper.hex(deviceHandle));
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR openDevice accomplished, costTime={},deviceHandle={}", costTime,NumberHelper.hex(deviceHandle));
        }
		
		// The handle is logged as accomplished before this check, so a zero handle appears in the
		// success log line just before the exception is thrown.
		return checkHandle("deviceHandle", deviceHandle);
	}

	@Override
	public int closeDevice(final long deviceHandle) throws CryptoException {
		long strTime = System.currentTimeMillis();
		
		LoggerManager.systemLogger.info("CryptoNativeImpMGR closeDevice Running: deviceHandle={}", NumberHelper.hex(deviceHandle));
		int returnResult = 0;
		
		try {
			// checkHandle runs inside the try, so a zero handle skips the native call and its
			// CryptoException is caught by the Throwable handler and wrapped in a second
			// CryptoException reading closeDevice failed, with the first as cause.
			returnResult = jnisdf.closeDevice(checkHandle("deviceHandle", deviceHandle));
			
		} catch(final Throwable e) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR closeDevice failed, deviceHandle={}", NumberHelper.hex(deviceHandle), e);
			throw new CryptoException("CryptoNativeImpMGR closeDevice failed", e);
		} 
		
		long costTime = System.currentTimeMillis() - strTime;
        if( costTime >warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR closeDevice finished, costTime={},deviceHandle={},returnResult={}", costTime,NumberHelper.hex(deviceHandle),returnResult);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR closeDevice accomplished, costTime={},deviceHandle={},returnResult={}", costTime,NumberHelper.hex(deviceHandle),returnResult);
        }
        
        return returnResult;
	}

	@Override
	public long openSession(final long deviceHandle) throws CryptoException {
		long strTime = System.currentTimeMillis();
		
		LoggerManager.systemLogger.info("CryptoNativeImpMGR openSession Running: deviceHandle={}", NumberHelper.hex(deviceHandle));
		
		long sessionHandle = 0;
		
		try {
			// Any exception here leaves sessionHandle unused; only a successful native return
			// reaches the zero check at the end.
			sessionHandle = jnisdf.openSession(deviceHandle);
			
		} catch(final Throwable e) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR openSession failed, deviceHandle={}", NumberHelper.hex(deviceHandle), e);
			throw new CryptoException("CryptoNativeImpMGR openSession failed", e);
		} 
		
		
		long costTime = System.currentTimeMillis() - strTime;
        if( costTime >warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR openSession finished, costTime={},deviceHandle={},sessionHandle={}", costTime,NumberHelper.hex(deviceHandle),sessionHandle);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR openSession accomplished, costTime={},deviceHandle={},sessionHandle={}", costTime,NumberHelper.hex(deviceHandle),sessionHandle);
        }
		
		// Same rule as openDevice: a zero session handle is logged first and then refused with
		// invalid sessionHandle=0.
		return checkHandle("sessionHandle", sessionHandle);
	}

	@Override
	public int closeSession(final long sessionHandle) throws CryptoException {
		long strTime = System.currentTimeMillis();
		
		LoggerManager.systemLogger.info("CryptoNativeImpMGR closeSession Running: sessionHandle={}", NumberHelper.hex(sessionHandle));
		
		int returnResult = 0;
		
		try {
			// The native result is returned as is, with no nonzero check here, so callers must
			// inspect it themselves.
			returnResult = jnisdf.closeSession(sessionHandle);
			
		} catch(final Throwable e) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR closeSession failed, sessionHandle={}", NumberHelper.hex(sessionHandle), e);
			throw new CryptoException("CryptoNativeImpMGR closeSession failed", e);
		} 
		
		long costTime = System.currentTimeMillis() - strTime;
        if( costTime >warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR closeSession finished, costTime={},sessionHandle={},returnResult={}", costTime,NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult));
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR closeSession accomplished, costTime={},sessionHandle={},returnResult={}", costTime,NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult));
        }
        
        return returnResult;
	}

	@Override
	public int getLoginStatus(final long sessionHandle, final byte[] pucStatus) throws CryptoException {
		long strTime = System.currentTimeMillis();
		
		LoggerManager.systemLogger.info("CryptoNativeImpMGR getLoginStatus Running: sessionHandle={}", NumberHelper.hex(sessionHandle));
		
		// At least one byte is required because both log lines after the native call read
		// pucStatus[0], which would throw ArrayIndexOutOfBoundsException on an empty array.
		if ((null == pucStatus) || (pucStatus.length < 1)) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getLoginStatus failed: param pucStatus is null/invalid");
			throw new CryptoException("CryptoNativeImpMGR getLoginStatus failed: param pucStatus is null/invalid");
		}
		
		int returnResult = 0;
		
		try {
			returnResult = jnisdf.getLoginStatus(sessionHandle, pucStatus);
			
		} catch(final Throwable e) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getLoginStatus failed, sessionHandle={}", NumberHelper.hex(sessionHandle), e);
			throw new CryptoException("CryptoNativeImpMGR getLoginStatus failed", e);
		} 
		
		// A nonzero status is only logged, not thrown; execution continues to the timing log and
		// the code is returned to the caller.
		if (0 != returnResult) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getLoginStatus failed, sessionHandle={},returnResult={}", NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult));
		}
		
		long costTime = System.currentTimeMillis() - strTime;
        if( costTime >warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR getLoginStatus finished,sessionHandle={},returnResult={},costTime={}, pucStatus[0]={}",NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),costTime,pucStatus[0]);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR getLoginStatus accomplished,sessionHandle={},returnResult={},costTime={}, pucStatus[0]={}",NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),costTime,pucStatus[0]);
        }
        
		return returnResult;
	}

	@Override
	public int getDeviceInfo(final long sessionHandle, final byte[] deviceInfo) throws CryptoException {
		long strTime = System.currentTimeMillis();
		
		LoggerManager.systemLogger.info("CryptoNativeImpMGR getDeviceInfo Running: sessionHandle={}", NumberHelper.hex(sessionHandle));
		
		// The native call is given the caller's array, and anything shorter than 21 bytes is
		// refused before it is passed down.
		if ((null == deviceInfo) || (deviceInfo.length < 21)) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getDeviceInfo failed: param deviceInfo is null/invalid");
			throw new CryptoException("CryptoNativeImpMGR getDeviceInfo failed: param deviceInfo is null/invalid");
		}
		
		int returnResult = 0;
		
		try {
			returnResult = jnisdf.getDeviceInfo(sessionHandle, deviceInfo);
			
		} catch(final Throwable e) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getDeviceInfo failed, sessionHandle={}", NumberHelper.hex(sessionHandle), e);
			throw new CryptoException("CryptoNativeImpMGR getDeviceInfo failed", e);
		} 
		
		if (0 != returnResult) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getDeviceInfo failed, sessionHandle={},returnResult={}", NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult));
		}
		
		long costTime = System.currentTimeMillis() - strTime;
        if( costTime >warningTimeThreshold) {
            // Strings.fromByteArray maps each byte to one char, so the whole buffer, including any
            // unused trailing zero bytes, is written into the log text.
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR getDeviceInfo finished,sessionHandle={},returnResult={},costTime={}, deviceInfo={}",NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),costTime,Strings.fromByteArray(deviceInfo));
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR getDeviceInfo accomplished, sessionHandle={},returnResult={},costTime={}, deviceInfo={}",NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),costTime,Strings.fromByteArray(deviceInfo));
        }
        
		return returnResult;
	}

	@Override
	public int idleTest(final long sessionHandle) throws CryptoException {
		// Unlike the other methods, the session handle and result are logged here in decimal
		// rather than through NumberHelper.hex.
		final long strTime = System.currentTimeMillis();
		
		LoggerManager.systemLogger.info("CryptoNativeImpMGR idleTest Running: sessionHandle={}", sessionHandle);
		
		int returnResult = 0;
		
		try {
			// When idle tests are disabled the native call is skipped and returnResult stays 0, so
			// the method reports success while still doing the entry and timing logs.
			if(supportIdleTest) {
				returnResult = jnisdf.idleTest(sessionHandle);
			}
			
		} catch(final Throwable e) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR idleTest failed, sessionHandle={}", sessionHandle, e);
			throw new CryptoException("CryptoNativeImpMGR idleTest failed", e);
		} 
		
		// A nonzero native code from the idle test is logged as an error but returned rather than
		// thrown.
		if (0 != returnResult) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR idleTest failed, sessionHandle={},returnResult={}",sessionHandle,returnResult);
		}

		long costTime = System.currentTimeMillis() - strTime;
        if( costTime >warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR idleTest finished,sessionHandle={},returnResult={},costTime={}",sessionHandle,returnResult,costTime);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR idleTest accomplished, sessionHandle={},returnResult={},costTime={}",sessionHandle,returnResult,costTime);
        }
        
		return returnResult;
	}

	/**
	 * Returns the handle unchanged so callers can use it inline as a return value or call
	 * argument. Only zero is rejected; negative values pass. For example
	 * checkHandle("deviceHandle", 0) logs the error and throws a CryptoException with message
	 * invalid deviceHandle=0.
	 */
	long checkHandle(final String handleName, final long handle) throws CryptoException {
		if (handle == 0) {
			LoggerManager.exceptionLogger.error("checkHandle failed with invalid {}={}", handleName, handle);
			throw new CryptoException(String.format("invalid %s=%d", handleName, handle));
		}
		return handle;
	}

	/**
	 * 获去密码卡硬件设备信息.
	 * @param sessionHandle 设备SessionHandle句柄
	 * @param devicesInfoOutput 获取到的硬件设备信息
	 * @return 执行结果
	 */
	@Override
	public int getSNAndHwVersion(Long sessionHandle, byte[] devicesInfoOutput) throws CryptoException {
		// Follows the same log, call, check and timing sequence as getDeviceInfo, but with a
		// larger minimum output buffer.
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoNativeImpMGR getSNAndHwVersion Running: sessionHandle={}", NumberHelper.hex(sessionHandle));

		// The output buffer must hold at least 1024 bytes before it is handed to the native call;
		// shorter or null arrays are refused up front.
		if ((null == devicesInfoOutput) || (devicesInfoOutput.length < 1024)) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getSNAndHwVersion failed: param deviceInfo is null/invalid");
			throw new CryptoException("CryptoNativeImpMGR getSNAndHwVersion failed: param deviceInfo is null/invalid");
		}

		int returnResult = 0;

		try {
			returnResult = jnisdf.getSNAndHwVersion(sessionHandle, devicesInfoOutput);

		} catch(final Throwable e) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getSNAndHwVersion failed, sessionHandle={}", NumberHelper.hex(sessionHandle), e);
			throw new CryptoException("CryptoNativeImpMGR getSNAndHwVersion failed", e);
		}

		// A nonzero code is logged and then returned, so the buffer contents logged below may not
		// hold valid device data in that case.
		if (0 != returnResult) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getSNAndHwVersion failed, sessionHandle={},returnResult={}", NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult));
		}

		long costTime = System.currentTimeMillis() - strTime;
		if( costTime >warningTimeThreshold) {
			// As in getDeviceInfo, the full 1024-or-more-byte buffer is converted char by char
			// into the log message.
			LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR getSNAndHwVersion finished,sessionHandle={},returnResult={},costTime={}, deviceInfo={}",NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),costTime,Strings.fromByteArray(devicesInfoOutput));
		} else {
			LoggerManager.systemLogger.info("CryptoNativeImpMGR getSNAndHwVersion accomplished, sessionHandle={},returnResult={},costTime={}, deviceInfo={}",NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),costTime,Strings.fromByteArray(devicesInfoOutput));
		}

		return returnResult;
	}

	/**
	 * 重新加载日志配置.
	 * @return 执行结果
	 */
	public int reloadLogConfig() throws CryptoException{
		// Timed like the other operations even though no handle is involved, so slow reloads show
		// up on the timeout logger.
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoNativeImpMGR reloadLogConfig Running");

		int returnResult = 0;

		try {
			// The native result is captured so a nonzero code can be logged below and still
			// returned to the caller.
			returnResult = jnisdf.reloadLogConfig();

		} catch(final Throwable e) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR reloadLogConfig failed", e);
			throw new CryptoException("CryptoNativeImpMGR reloadLogConfig failed", e);
		}

		if (0 != returnResult) {
			LoggerManager.exceptionLogger.error("CryptoNativeImpMGR reloadLogConfig failed,returnResult={}",returnResult);
		}

		// The timing branch runs even after a nonzero result, so both the error line and a timing
		// line are written for a failed reload.
		long costTime = System.currentTimeMillis() - strTime;
		if( costTime >warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR reloadLogConfig finished,returnResult={},costTime={}",returnResult,costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoNativeImpMGR reloadLogConfig accomplished, returnResult={},costTime={}",returnResult,costTime);
		}

		return returnResult;
	}
}
