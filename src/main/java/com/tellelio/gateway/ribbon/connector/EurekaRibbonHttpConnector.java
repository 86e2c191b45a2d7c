/*
 * Sends requests to an HTTP service whose address comes from a Eureka-based lookup. Each new
 * connection gets its URL from a server that EurekaClientUtils.getServer picks, keyed by vipAddr
 * and loadBalanceRule. sendAndReceive borrows a connection through getIdleConnect, sends, and
 * hands it back through releaseConnect in a finally block. With maxSize below zero a fresh
 * HttpConnect is built for every call. Otherwise up to maxSize connections are kept in poolList
 * and reused, and callers block on this object's monitor until one is released or waitIdleTimeOut
 * runs out. The two synchronized methods guard poolList, the in-use flags and currSize.
 */
package com.tellelio.gateway.ribbon.connector;

import com.tellelio.core.data.DataMap;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.DataMapChangeUtil;
import com.tellelio.gateway.connector.AbstractHttpConnector;
import com.tellelio.gateway.connector.connect.HttpConnect;
import com.tellelio.gateway.connector.connect.IConnect;
import com.tellelio.gateway.exception.GatewayConnectException;
import com.tellelio.netflix.eureka.util.EurekaClientUtils;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 支持eureka+ribbon+http的服务发现及负载均衡连接器
 * 
 */
public class EurekaRibbonHttpConnector extends AbstractHttpConnector {
	/** vipAddress */
	private String vipAddr;
	/** appName */
	private String appName;
	/** serviceApi */
	private String action;
	/** loadBalanceRule */
	private String loadBalanceRule;
	private boolean isSecured = false;

	/** http request header struct */
	private Map<String, String> headMap;
	/** http connect read time out */
	private int readTimeOut = 60000;
	/**
	 * These proxy settings are copied unchanged onto every HttpConnect this connector creates.
	 */
	private boolean proxyAuthor;
	private String proxyIP;
	private int proxyPort = -1;
	private String proxyUser;
	private String proxyPwd;

	/** current pool connect size */
	private int currSize = 0;
	/** max pool size. -1 means the connection pool is disabled. default=-1 */
	private int maxSize = -1;
	/** wait time to get a free connection ,default=60*1000ms */
	private int waitIdleTimeOut = 60 * 1000;
	/** pool list which current size equals max size */
	private List<IConnect> poolList = new ArrayList<IConnect>();

	/** is full url or short name url ,default=true. */
	private boolean fullUrl = true;
	/** if the fullUrl==false,then the suffix of uri. */
	private String uriSuffix = ".do";

	public EurekaRibbonHttpConnector() {
	}

	/**
	 * Nothing to prepare here, because the server is looked up anew each time a connection is
	 * created.
	 */
	public void init() throws Exception {
	}

	/**
	 * 根据具体负载策略得到一个负载均衡的url
	 * 
	 * @method: getloadBalancedUrl<br>
	 * @description: 根据具体负载策略得到一个负载均衡的url，来自父类的url属性将被忽略
	 * @return 负载均衡后的url，未取到服务时为空串
	 */
	private String getloadBalancedUrl() {
		// The lookup key joins vipAddr and loadBalanceRule with '&', so vipAddr svc and rule
		// roundRobin give svc&roundRobin. A non-null result that is not a DiscoveryEnabledServer
		// throws ClassCastException at this cast.
		DiscoveryEnabledServer chosenOne = (DiscoveryEnabledServer) EurekaClientUtils
				.getServer(vipAddr + "&" + loadBalanceRule);
		if (null == chosenOne) {
			// Without a server the connection gets an empty URL; no exception is raised at this
			// point.
			return "";
		} else {
			StringBuffer url = new StringBuffer();
			if (isSecured) {
				url.append("https://");
			} else {
				url.append("http://");
			}
			// http://ip:port/appname/action.do
			if (isFullUrl()) {
				url.append(chosenOne.getInstanceInfo().getIPAddr()).append(":")
						.append(chosenOne.getPort()).append("/")
						.append(chosenOne.getInstanceInfo().getAppName().toLowerCase())
						.append("/").append(action).append(uriSuffix);
			} else {
				// http://ip:port/appname/
				url.append(chosenOne.getInstanceInfo().getIPAddr()).append(":")
						.append(chosenOne.getPort()).append("/")
						.append(chosenOne.getInstanceInfo().getAppName().toLowerCase())
						.append("/");
			}
			return url.toString();
		}
	}

	/**
	 * Releases the connection in finally, so a failed send still frees the slot and wakes waiting
	 * threads.
	 */
	public Object sendAndReceive(Object message) throws Exception {
		IConnect conn = this.getIdleConnect();
		try {
			return conn.sendAndReceive(message);
		} catch (Exception e) {
			throw e;
		} finally {
			releaseConnect(conn);
		}
	}

	/**
	 * Same borrow-send-release cycle as above, but the request headers come from this call's
	 * headMap, and in short-URL mode the path ends with the transCode entry.
	 */
	public Object sendAndReceive(Object message, DataMap headMap) throws Exception {
		HttpConnect conn = (HttpConnect) this.getIdleConnect();
		try {
			// 如果支持精简URL则需要从headMap中获取transCode
			// 然后按规则构造最终的URL
			// http://ip:port/appname/action.do
			// http://ip:port/appname/
			if (!isFullUrl() && conn instanceof HttpConnect) {
				String tranCode = headMap.getElementValue("transCode");
				// 池中的连接被重用时url已带上次的transCode，取到最后一个/为止
				String url = conn.getUrl().substring(0, conn.getUrl().lastIndexOf('/') + 1);
				// Only true when the URL held no '/', since the substring otherwise ends with one.
				if (!url.endsWith("/")) {
					url += "/";
				}
				url += tranCode + uriSuffix;
				conn.setUrl(url);
			}
			/** 使用当次请求的headMap作为http请求头 */
			Map<String, String> map = new HashMap<String, String>();
			DataMapChangeUtil.dataMapToMap(headMap, map);
			// Replaces the connection's headers with this call's values, so a pooled connection
			// does not keep headers from an earlier call.
			conn.setHeadMap(map);
			return conn.sendAndReceive(message);
		} catch (Exception e) {
			throw e;
		} finally {
			releaseConnect(conn);
		}

	}

	/**
	 * Synchronized with releaseConnect so the scan and marking of in-use flags and the currSize
	 * change happen atomically; wait() below gives up this lock while blocked.
	 */
	protected synchronized IConnect getIdleConnect() throws Exception {
		// if has no connect pool
		if (maxSize < 0) {
			// Unpooled mode: the new connection is not kept in poolList, and releaseConnect only
			// clears its flag and decrements currSize.
			HttpConnect connect = new HttpConnect();
			connect.setUrl(getloadBalancedUrl());
			connect.setEncoding(encoding);
			connect.setHeadMap(headMap);
			connect.setMethod(method);
			connect.setConnectTimeOut(connectTimeOut);
			connect.setReadTimeOut(readTimeOut);
			connect.setProxyAuthor(proxyAuthor);
			connect.setProxyIP(proxyIP);
			connect.setProxyPort(proxyPort);
			connect.setProxyUser(proxyUser);
			connect.setProxyPwd(proxyPwd);
			// 设置为占用状态
			connect.setInUse(true);
			// 当前活动连接数+1
			currSize++;
			return connect;
		}

		// 记录等待开始时间
		long beginTime = System.currentTimeMillis();
		// The loop rechecks after every wake-up, because notifyAll wakes all waiters and another
		// thread may take the freed connection first.
		do {
			// 如果有就返回
			for (int i = 0; i < poolList.size(); i++) {
				IConnect conn = poolList.get(i);
				// A reused connection keeps the URL and server chosen when it was created, so load
				// balancing only happens on creation.
				if (!conn.isInUse()) {
					// 设置为占用状态
					conn.setInUse(true);
					// 当前活动连接数+1
					currSize++;
					return conn;
				}
			}

			// 如果当前空闲连接数已经达到了当前所有连接数的最大值 则等待(wait)
			if (poolList.size() < maxSize) {
				// 如果没有就创建一个新的
				HttpConnect connect = new HttpConnect();
				// The pool grows by one connection per call up to maxSize. With maxSize 0 no
				// connection is ever created, and callers only wait or fail.
				connect.setUrl(getloadBalancedUrl());
				connect.setEncoding(encoding);
				connect.setHeadMap(headMap);
				connect.setMethod(method);
				connect.setConnectTimeOut(connectTimeOut);
				connect.setReadTimeOut(readTimeOut);
				connect.setProxyAuthor(proxyAuthor);
				connect.setProxyIP(proxyIP);
				connect.setProxyPort(proxyPort);
				connect.setProxyUser(proxyUser);
				connect.setProxyPwd(proxyPwd);
				// 设置为占用状态
				connect.setInUse(true);
				poolList.add(connect);
				// 当前活动连接数+1
				currSize++;
				return connect;
			}

			// 没有空闲连接
			// 判断是否设置不等待，直接抛出异常
			if (waitIdleTimeOut < 0) {
				// A negative waitIdleTimeOut fails at once instead of waiting; url here is the
				// inherited field, not a chosen server URL.
				throw new GatewayConnectException("All connections are unavailable for [" + url
						+ "]!");
			}

			// 等待
			long currTime = System.currentTimeMillis();
			// Elapsed time is measured from the first attempt, so repeated wake-ups share one
			// budget. wait() returns at the latest when that budget is spent.
			long waitTime = currTime - beginTime;
			// 如果超时则抛出异常
			if (waitTime >= this.waitIdleTimeOut) {
				// With waitIdleTimeOut 0 this throws on the first pass without waiting.
				throw new GatewayConnectException("TimeOut to get connect! The waitTime="
						+ waitTime + "ms!");
			}
			// wait
			Trace.logDebug("CONNECT", "wait time:{}/{}", new Object[] { waitTime,
					this.waitIdleTimeOut });
			// Example: with a limit of 60000 ms and a wake-up after 20000 ms with nothing free,
			// the next wait is 40000 ms. The value is positive because the check above throws
			// otherwise.
			this.wait(this.waitIdleTimeOut - waitTime);
		} while (true);

	}

	/**
	 * Must be called once for each connection from getIdleConnect; every waiter is woken and
	 * rescans the pool.
	 */
	protected synchronized void releaseConnect(IConnect conn) {
		// 释放就是设置为空闲状态
		conn.setInUse(false);
		// 当前活动连接数-1
		currSize--;
		// 唤醒其他等待线程
		this.notifyAll();
	}

	public String getVipAddr() {
		return vipAddr;
	}

	public void setVipAddr(String vipAddr) {
		this.vipAddr = vipAddr;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getLoadBalanceRule() {
		return loadBalanceRule;
	}

	public void setLoadBalanceRule(String loadBalanceRule) {
		this.loadBalanceRule = loadBalanceRule;
	}

	public Map<String, String> getHeadMap() {
		return headMap;
	}

	public void setHeadMap(Map<String, String> headMap) {
		this.headMap = headMap;
	}

	public int getReadTimeOut() {
		return readTimeOut;
	}

	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	public boolean isProxyAuthor() {
		return proxyAuthor;
	}

	public void setProxyAuthor(boolean proxyAuthor) {
		this.proxyAuthor = proxyAuthor;
	}

	public String getProxyIP() {
		return proxyIP;
	}

	public void setProxyIP(String proxyIP) {
		this.proxyIP = proxyIP;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyPwd() {
		return proxyPwd;
	}

	public void setProxyPwd(String proxyPwd) {
		this.proxyPwd = proxyPwd;
	}

	public int getCurrSize() {
		return currSize;
	}

	/**
	 * Overrides the counter that getIdleConnect and releaseConnect keep, so setting it while
	 * connections are out puts it out of step with them.
	 */
	public void setCurrSize(int currSize) {
		this.currSize = currSize;
	}

	public int getMaxSize() {
		return maxSize;
	}

	/**
	 * A negative value disables pooling. The value is read on each getIdleConnect call, and
	 * poolList is not trimmed when the value shrinks.
	 */
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public int getWaitIdleTimeOut() {
		return waitIdleTimeOut;
	}

	public void setWaitIdleTimeOut(int waitIdleTimeOut) {
		this.waitIdleTimeOut = waitIdleTimeOut;
	}

	public List<IConnect> getPoolList() {
		return poolList;
	}

	/**
	 * Replaces the list that getIdleConnect scans; a connection that is already out is still
	 * released through its own in-use flag.
	 */
	public void setPoolList(List<IConnect> poolList) {
		this.poolList = poolList;
	}

	public boolean isFullUrl() {
		return fullUrl;
	}

	/**
	 * Chooses between the action-based path built in getloadBalancedUrl and the transCode-based
	 * path built per call in sendAndReceive with a header map.
	 */
	public void setFullUrl(boolean fullUrl) {
		this.fullUrl = fullUrl;
	}

	public String getUriSuffix() {
		return uriSuffix;
	}

	public void setUriSuffix(String uriSuffix) {
		this.uriSuffix = uriSuffix;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public boolean isSecured() {
		return isSecured;
	}

	public void setSecured(boolean isSecured) {
		this.isSecured = isSecured;
	}

}
