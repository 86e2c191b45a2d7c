/*
 * Base for HTTP connectors configured through setters, with defaults of UTF-8, POST and a connect
 * timeout of 30000. GatewayHandle looks up a subclass by bean name and calls sendAndReceive with
 * the form-encoded request and its head map.
 */
package com.tellelio.gateway.connector;

import com.tellelio.core.data.DataMap;

/**
 * HTTP连接器基类
 */
public abstract class AbstractHttpConnector {
	protected String url;
	protected String encoding = "UTF-8";
	protected String method = "POST";
	protected int connectTimeOut = 30000;

	public abstract void init() throws Exception;

	public abstract Object sendAndReceive(Object message) throws Exception;

	/**
	 * headMap为当次请求的报文头
	 */
	public abstract Object sendAndReceive(Object message, DataMap headMap) throws Exception;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setConnectTimeOut(int connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}
}
