/*
 * Checked exception with a string code that FlowServlet reports as errorCode; the cause is kept in
 * its own field rather than passed to Throwable, so getCause returns that field and setCause can
 * replace it.
 */
package com.tellelio.core.exception;

/**
 * 平台异常基类，自己保存cause，setCause(null)可以截断异常链
 */
public class BaseException extends Exception {
	private static final long serialVersionUID = 1L;
	private String code;
	private Throwable cause;

	public BaseException(String code, String message) {
		super(message);
		this.code = code;
	}

	public BaseException(String code, String message, Throwable cause) {
		super(message);
		this.code = code;
		this.cause = cause;
	}

	public String getCode() {
		return code;
	}

	@Override
	public synchronized Throwable getCause() {
		return cause;
	}

	public void setCause(Throwable cause) {
		this.cause = cause;
	}
}
