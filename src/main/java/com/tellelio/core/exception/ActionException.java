/*
 * Action failure carrying a platform code; the wrapping constructor uses code SYS001 and the
 * cause's toString as message.
 */
package com.tellelio.core.exception;

/**
 * Action执行异常
 */
public class ActionException extends BaseException {
	private static final long serialVersionUID = 1L;

	public ActionException(Throwable cause) {
		super("SYS001", String.valueOf(cause), cause);
	}

	public ActionException(String code, String message) {
		super(code, message);
	}
}
