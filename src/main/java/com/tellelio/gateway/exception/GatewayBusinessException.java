/*
 * Error reported by the remote side; GatewayHandle raises it with the answer's errorCode and
 * errorMsg.
 */
package com.tellelio.gateway.exception;

import com.tellelio.core.exception.BaseException;

/**
 * 远程系统应答的业务错误
 */
public class GatewayBusinessException extends BaseException {
	private static final long serialVersionUID = 1L;

	public GatewayBusinessException(String code, String message) {
		super(code, message);
	}
}
