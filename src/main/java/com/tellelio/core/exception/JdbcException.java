/*
 * Unchecked wrapper around a database failure cause.
 */
package com.tellelio.core.exception;

/**
 * 数据库操作异常
 */
public class JdbcException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JdbcException(Throwable cause) {
		super(cause);
	}
}
