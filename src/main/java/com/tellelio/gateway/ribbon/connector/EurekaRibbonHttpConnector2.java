/*
 * Sends requests to an HTTP service found through Eureka and balanced with a Ribbon rule that this
 * object holds. init picks a RoundRobinRule or RandomRule and builds a fixed server list from the
 * instances Eureka returns for vipAddr, or for appName as a fallback. getIdleConnect runs init on
 * first use. Each new connection takes its URL from the rule's choice, and the server list is
 * rebuilt only when the rule chooses nothing. Connections are borrowed, used and released in a
 * pooled or unpooled mode set by maxSize, with poolList, in-use flags and currSize guarded by the
 * two synchronized methods.
 */
package com.tellelio.gateway.ribbon.connector;

import com.tellelio.core.data.DataMap;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.DataMapChangeUtil;
import com.tellelio.gateway.connector.AbstractHttpConnector;
import com.tellelio.gateway.connector.connect.HttpConnect;
import com.tellelio.gateway.connector.connect.IConnect;
import com.tellelio.gateway.connector.domain.InstanceServer;
import com.tellelio.gateway.exception.GatewayConnectException;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.MyDataCenterInstanceConfig;
import com.netflix.discovery.DefaultEurekaClientConfig;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.LoadBalancerBuilder;
import com.netflix.loadbalancer.RandomRule;
import com.netflix.loadbalancer.RoundRobinRule;
import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 支持eureka+ribbon+http的服务发现及负载均衡连接器
 * 
 */
public class EurekaRibbonHttpConnector2 extends AbstractHttpConnector {
	/** vipAddress */
	private String vipAddr;
	/** appName */
	private String appName;
	/** serviceApi */
	private String action;
	/** loadBalanceRule */
	private String loadBalanceRule;

	/**
	 * Holds the instance list captured at the last initLoadBalancer call; a refresh replaces it
	 * rather than updating it.
	 */
	private ILoadBalancer loadBalancer;
	/**
	 * Null until init runs, and getIdleConnect uses that null to trigger init.
	 */
	private IRule rule;

	/**
	 * Chooses the URL scheme and is also passed to the VIP-address lookup in initLoadBalancer.
	 */
	private boolean isSecured = false;

	/** http request header struct */
	private Map<String, String> headMap;
	/** http connect read time out */
	private int readTimeOut = 60000;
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

	public EurekaRibbonHttpConnector2() {
	}

	@Override
	public void init() throws Exception {
		// Any value other than roundRobin (case ignored), including null, falls to RandomRule.
		if ("roundRobin".equalsIgnoreCase(loadBalanceRule)) {
			rule = new RoundRobinRule();
		} else { // random
			rule = new RandomRule();
		}
		// Must run before the next line so the rule is given the newly built balancer rather than
		// null.
		initLoadBalancer();
		rule.setLoadBalancer(loadBalancer);
	}

	private void initLoadBalancer() {
		List<InstanceInfo> infoLs = null;

		DiscoveryManager mgr = DiscoveryManager.getInstance();
		DiscoveryClient client = mgr.getDiscoveryClient();
		// 如果client不存在，初始化一个default（vipAddr与appName两种方式都需要）
		if (null == client) {
			// Starts a default Eureka client through DiscoveryManager when none exists, so the
			// lookups below have a client.
			DiscoveryManager.getInstance().initComponent(new MyDataCenterInstanceConfig(),
					new DefaultEurekaClientConfig());
			client = DiscoveryManager.getInstance().getDiscoveryClient();
		}
		// 未注册的appName没有Application，按取不到目标处理
		if ((null != vipAddr) && (vipAddr.length() != 0)) {
			/** 此处需要确认是否响应isSecured,默认为false */
			infoLs = client.getInstancesByVipAddress(vipAddr, isSecured);

			// Falls back to appName only when the VIP lookup returned nothing and that application
			// is registered; otherwise the empty VIP result is kept.
			if ((infoLs.size() == 0) && (null != appName) && (appName.length() != 0)
					&& (null != client.getApplication(appName))) {
				infoLs = client.getApplication(appName).getInstances();
			}
		} else if ((null != appName) && (appName.length() != 0)
				&& (null != client.getApplication(appName))) {
			infoLs = client.getApplication(appName).getInstances();
		}
		if ((null == infoLs) || (infoLs.size() == 0)) {
			// An empty target list is only logged. The balancer is still built with no servers, so
			// the problem shows later as an empty URL.
			Trace.logWarn("CONNECT",
					"EurekaRibbonHttpConnector vipAddr={},app={} 当前获取目标为空",
					new Object[] { vipAddr, appName });
		}
		// The list is fixed: instances registered or removed later are not seen until
		// getloadBalancedUrl rebuilds it after a null choice.
		this.loadBalancer = LoadBalancerBuilder.newBuilder().buildFixedServerListLoadBalancer(
				getServersFromInstances(infoLs));

	}

	/**
	 * Returns an empty list for null or empty input; otherwise builds one InstanceServer per
	 * instance, keeping the IP and app name for URL building.
	 */
	private List<Server> getServersFromInstances(List<InstanceInfo> infoLs) {
		if ((null == infoLs) || (infoLs.size() == 0)) {
			return Collections.<Server> emptyList();
		}

		List<Server> servers = new ArrayList<Server>();
		for (InstanceInfo info : infoLs) {
			// Host name and port form the server identity, while the IP is stored separately and
			// is what URLs use.
			InstanceServer server = new InstanceServer(info.getHostName(), info.getPort());
			if (info.getStatus().equals(InstanceInfo.InstanceStatus.UP)) {
				server.setAlive(true);
				server.setReadyToServe(true);
			} else {
				// Instances that are not UP stay in the list but are marked not ready to serve,
				// and setAlive is not called for them.
				server.setReadyToServe(false);
			}
			server.setIpAddr(info.getIPAddr());
			server.setAppName(info.getAppName());
			servers.add(server);
		}

		return servers;
	}

	/**
	 * 根据具体负载策略得到一个负载均衡的url
	 * 
	 * @method: getloadBalancedUrl<br>
	 * @description: 根据具体负载策略得到一个负载均衡的url，来自父类的url属性将被忽略
	 * @return 负载均衡后的url，未取到服务时为空串
	 */
	private String getloadBalancedUrl() {
		// The key argument is null. The cast holds because every server in the balancer comes from
		// getServersFromInstances.
		InstanceServer chosenOne = (InstanceServer) rule.choose(null);
		if (null == chosenOne) {
			// 如果没有获取到目标，则重新去取一遍
			initLoadBalancer();
			rule.setLoadBalancer(loadBalancer);
			chosenOne = (InstanceServer) rule.choose(null);
			if (null == chosenOne) {
				// 二次获取仍为空，则返回空
				return "";
			}
		}

		StringBuffer url = new StringBuffer();
		if (isSecured) {
			url.append("https://");
		} else {
			url.append("http://");
		}
		// http://ip:port/appname/action.do
		url.append(chosenOne.getIpAddr()).append(":").append(chosenOne.getPort()).append("/")
				.append(chosenOne.getAppName().toLowerCase()).append("/").append(action)
				.append(uriSuffix);
		return url.toString();
	}

	/**
	 * Releases in finally, so a failed send still frees the connection and wakes waiting threads.
	 */
	@Override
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
	 * In short-URL mode the URL is rebuilt from the inherited url field plus transCode and
	 * uriSuffix, not from the chosen server.
	 */
	@Override
	public Object sendAndReceive(Object message, DataMap headMap) throws Exception {
		HttpConnect conn = (HttpConnect) this.getIdleConnect();
		try {
			// 如果支持精简URL则需要从headMap中获取transCode
			// 然后以父类配置的url为基础按规则构造最终的URL
			// http://ip:port/appname/action.do
			// http://ip:port/appname/
			if (!isFullUrl() && (conn instanceof HttpConnect)) {
				String tranCode = headMap.getElementValue("transCode");
				String url = this.url;
				if (!url.endsWith("/")) {
					url += "/";
				}
				url += tranCode + uriSuffix;
				conn.setUrl(url);
			}
			/** 使用当次请求的headMap作为http请求头 */
			Map<String, String> map = new HashMap<String, String>();
			DataMapChangeUtil.dataMapToMap(headMap, map);
			// Replaces the connection's headers with this call's values.
			conn.setHeadMap(map);
			return conn.sendAndReceive(message);
		} catch (Exception e) {
			throw e;
		} finally {
			releaseConnect(conn);
		}

	}

	/**
	 * Synchronized with releaseConnect. The lock also serializes the lazy init, so only the first
	 * caller builds the rule and balancer.
	 */
	protected synchronized IConnect getIdleConnect() throws Exception {

		// 负载策略尚未初始化时先初始化
		if (null == rule) {
			// An exception from init reaches the caller before any connection is taken or counted.
			this.init();
		}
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
				// A reused connection keeps the URL chosen at creation, so the rule is consulted
				// only when a connection is created.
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
				// The pool grows by one connection per call up to maxSize, and each new connection
				// asks the rule for a server.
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
				// A negative waitIdleTimeOut fails at once instead of waiting.
				throw new GatewayConnectException("All connections are unavailable for [" + url
						+ "]!");
			}

			// 等待
			long currTime = System.currentTimeMillis();
			// Elapsed time counts from the first attempt. wait() returns at the latest when the
			// limit is reached, or earlier when releaseConnect calls notifyAll.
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
			// the next wait is 40000 ms. The check above keeps this value positive.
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

	/**
	 * Read by initLoadBalancer at init and again at each refresh after a null choice.
	 */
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

	/**
	 * Read only by init, so changing it after the first connection does not change the rule in
	 * use.
	 */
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

	public void setCurrSize(int currSize) {
		this.currSize = currSize;
	}

	public int getMaxSize() {
		return maxSize;
	}

	/**
	 * A negative value disables pooling. The value is read on each getIdleConnect call, and
	 * poolList is not trimmed when it shrinks.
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

	public void setPoolList(List<IConnect> poolList) {
		this.poolList = poolList;
	}

	public boolean isFullUrl() {
		return fullUrl;
	}

	/**
	 * Affects only sendAndReceive with a header map, because getloadBalancedUrl always builds the
	 * full form.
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

	/**
	 * Changes the scheme of URLs built later and the VIP lookup at the next balancer build.
	 */
	public void setSecured(boolean isSecured) {
		this.isSecured = isSecured;
	}

}
