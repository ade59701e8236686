/*
 * Unchecked exception carrying only a message, so methods that throw it need not declare it.
 */
package cn.com.talrovan.exception;

public class ResponseRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 5679494514788083692L;

	/**
	 * 自定义异常信息
	 * 
	 * @param msg
	 */
	public ResponseRuntimeException(String msg) {
		super(msg);
	}
}
