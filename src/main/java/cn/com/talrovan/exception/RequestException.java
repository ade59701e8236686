/*
 * Checked exception that carries only a message string; callers must catch or declare it.
 */
package cn.com.talrovan.exception;

public class RequestException extends Exception {

	private static final long serialVersionUID = 4720040688757735368L;

	/**
	 * 自定义异常信息
	 * 
	 * @param msg
	 */
	public RequestException(String msg) {
		super(msg);
	}

}
