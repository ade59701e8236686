/*
 * Checked exception, message only, that the signing utilities wrap their failures in.
 */
package cn.com.talrovan.exception;

public class SignException extends Exception {

	private static final long serialVersionUID = 2783389269884188626L;

	/**
	 * 自定义异常信息
	 * 
	 * @param msg
	 */
	public SignException(String msg) {
		super(msg);
	}

}
