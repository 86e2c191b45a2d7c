/*
 * Performs one blocking HTTP exchange through HttpURLConnection, using the configured fields. A
 * GET sends the message in the query string, any other method writes it as the body, and an HTTP
 * proxy with Basic credentials may be used. The response body, or the error stream for codes of
 * 400 and above, is read fully and decoded with encoding. The in-use flag is only stored here.
 */
package com.tellelio.gateway.connector.connect;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Base64;
import java.util.Map;

/**
 * 一次HTTP交互：报文以encoding编码发送，应答报文体以String返回
 */
public class HttpConnect implements IConnect {
	private String url;
	private String encoding = "UTF-8";
	private Map<String, String> headMap;
	private String method = "POST";
	/**
	 * Both timeouts default to 0, which HttpURLConnection treats as no timeout.
	 */
	private int connectTimeOut;
	private int readTimeOut;
	private boolean proxyAuthor;
	private String proxyIP;
	private int proxyPort = -1;
	private String proxyUser;
	private String proxyPwd;
	private boolean inUse;

	@Override
	public Object sendAndReceive(Object message) throws Exception {
		boolean isGet = "GET".equalsIgnoreCase(method);
		String target = url;
		if (isGet && null != message) {
			// A url without ? gets ?message appended, and one that already has a query gets
			// &message; the message is appended unencoded.
			target += (url.indexOf('?') < 0 ? "?" : "&") + message;
		}
		HttpURLConnection conn;
		// When proxyIP is set, proxyPort must be too, since InetSocketAddress rejects the default
		// -1.
		if (null != proxyIP && proxyIP.length() != 0) {
			conn = (HttpURLConnection) new URL(target).openConnection(new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(proxyIP, proxyPort)));
			if (proxyAuthor) {
				// user:password is Base64 encoded in the configured encoding for a Basic
				// Proxy-Authorization header.
				String author = proxyUser + ":" + proxyPwd;
				conn.setRequestProperty("Proxy-Authorization", "Basic "
						+ Base64.getEncoder().encodeToString(author.getBytes(encoding)));
			}
		} else {
			conn = (HttpURLConnection) new URL(target).openConnection();
		}
		// isGet compares ignoring case and the method is upper-cased here, so "get" and "GET"
		// behave alike.
		conn.setRequestMethod(method.toUpperCase());
		conn.setConnectTimeout(connectTimeOut);
		conn.setReadTimeout(readTimeOut);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset="
				+ encoding);
		// Headers are set after Content-Type, so a header named Content-Type replaces it; null
		// values are skipped.
		if (null != headMap) {
			for (Map.Entry<String, String> head : headMap.entrySet()) {
				if (null != head.getValue()) {
					conn.setRequestProperty(head.getKey(), head.getValue());
				}
			}
		}
		try {
			if (!isGet && null != message) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(message.toString().getBytes(encoding));
				out.close();
			}
			// Error statuses are read as a body too, so callers get the error text instead of the
			// IOException that getInputStream would throw.
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn
					.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// When there is no error stream, an empty string is returned.
			if (null != in) {
				byte[] buf = new byte[4096];
				for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
					body.write(buf, 0, n);
				}
				in.close();
			}
			return new String(body.toByteArray(), encoding);
		} finally {
			// disconnect runs even when reading fails.
			conn.disconnect();
		}
	}

	@Override
	public boolean isInUse() {
		return inUse;
	}

	@Override
	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setHeadMap(Map<String, String> headMap) {
		this.headMap = headMap;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setConnectTimeOut(int connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}

	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	public void setProxyAuthor(boolean proxyAuthor) {
		this.proxyAuthor = proxyAuthor;
	}

	public void setProxyIP(String proxyIP) {
		this.proxyIP = proxyIP;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public void setProxyPwd(String proxyPwd) {
		this.proxyPwd = proxyPwd;
	}
}
