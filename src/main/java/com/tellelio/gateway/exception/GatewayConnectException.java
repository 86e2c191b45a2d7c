/*
 * Always carries code GW001, so FlowServlet reports it under that errorCode.
 */
package com.tellelio.gateway.exception;

import com.tellelio.core.exception.BaseException;

/**
 * 取不到空闲连接
 */
public class GatewayConnectException extends BaseException {
	private static final long serialVersionUID = 1L;

	public GatewayConnectException(String message) {
		super("GW001", message);
	}
}
