/*
 * Checked exception holding just a message, so any method throwing it must declare it.
 */
package cn.com.talrovan.exception;

public class ResponseException extends Exception {

	private static final long serialVersionUID = 5679494514788083692L;

	/**
	 * 自定义异常信息
	 * 
	 * @param msg
	 */
	public ResponseException(String msg) {
		super(msg);
	}
}
