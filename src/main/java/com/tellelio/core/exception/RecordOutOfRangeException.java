/*
 * Unchecked and message-only, so callers need not declare it.
 */
package com.tellelio.core.exception;

/**
 * 结果记录数超出范围
 */
public class RecordOutOfRangeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RecordOutOfRangeException(String message) {
		super(message);
	}
}
