/*
 * Checked exception for the upgrade code. A constructor given only a code, or a null message,
 * builds its message as 错误代码: plus the code, so code 5 gives 错误代码:5.
 */
package com.WellaTra.upgrade;

/**
 * 应用异常：带错误代码、说明或原因
 */
public class AppException extends Exception {

	public AppException(String message) {
		super(message);
	}

	public AppException(Throwable cause) {
		super(cause);
	}

	public AppException(int code) {
		this(code, null, null);
	}

	public AppException(int code, Throwable cause) {
		this(code, null, cause);
	}

	public AppException(int code, String message, Throwable cause) {
		super(message == null ? "错误代码:" + code : message, cause);
	}
}
