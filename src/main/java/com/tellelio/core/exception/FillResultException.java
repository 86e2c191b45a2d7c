/*
 * Unchecked exception for failures copying query results into a DataMap, from a message or cause.
 */
package com.tellelio.core.exception;

/**
 * 查询结果填充到数据集合时的异常
 */
public class FillResultException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FillResultException(String message) {
		super(message);
	}

	public FillResultException(Throwable cause) {
		super(cause);
	}
}
