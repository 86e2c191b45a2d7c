/*
 * Picks servers for named services (vips) from Eureka-discovered instances and builds HTTP root
 * URLs from them, configured through Spring properties. init copies the refresh interval, stops if
 * Eureka is disabled, starts the discovery client if none exists, marks this instance UP, then
 * builds one shared fixed-list balancer per configured vip from the named client's load balancer.
 * A daemon task refills those balancers at the refresh interval. Rules keyed "vip&rule" are
 * created on first lookup through addRule. getHttpUrl turns a chosen server into a root URL, and
 * getUrlExpress wraps a key in a SpEL expression that calls getHttpUrl on the bean named
 * eurekaClientUtils2.
 */
package com.tellelio.netflix.eureka.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.MyDataCenterInstanceConfig;
import com.netflix.client.ClientFactory;
import com.netflix.client.config.DefaultClientConfigImpl;
import com.netflix.client.config.IClientConfigKey;
import com.netflix.discovery.DefaultEurekaClientConfig;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.DynamicServerListLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.LoadBalancerBuilder;
import com.netflix.loadbalancer.RandomRule;
import com.netflix.loadbalancer.RoundRobinRule;
import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class EurekaClientUtils2 {
	private final static Logger mLogger = LoggerFactory
			.getLogger(EurekaClientUtils2.class);

    /**
     * Ribbon client whose vip property and load balancer init reads.
     */
    @Value("${eureka.clientName:ifp-client}")
	private String clientName;

	/**
	 * Copied into the static _refreshInterval at the start of init, even when Eureka is disabled.
	 */
	@Value("${eureka.cacheRefreshInterval:30000}")
	private long cacheRefreshInterval;

	/**
	 * With the default false, init only sets the interval and returns.
	 */
	@Value("${eureka.enabled:false}")
	private boolean eurekaEnabled;

	private static String[] _targetVips;
	private static ConcurrentHashMap<String, IRule> _targetMap;
	/**
	 * Source of all instances: each vip balancer is filled by filtering this balancer's list by
	 * VIP address.
	 */
	private static DynamicServerListLoadBalancer<DiscoveryEnabledServer> _originLB;
	/**
	 * One fixed-list balancer per vip, kept as the same object and refilled in place by the
	 * refresh task.
	 */
	private static ConcurrentHashMap<String, ILoadBalancer> _loadBalancerPool;
	private static ScheduledThreadPoolExecutor _classifiedServersExecutor;
	public final static long CLASSIFIED_INTERVAL = 30 * 1000l;
	public final static int CLASSIFIED_CORE = 1;
	private static long _refreshInterval = CLASSIFIED_INTERVAL;

	public  void init() {
		// Runs before the enabled check, so the interval is set either way and is used when the
		// schedule starts.
		set_refreshInterval(cacheRefreshInterval);
		if (!eurekaEnabled) {
			mLogger.warn("eureka is disabled!");
			return;
		}

		mLogger.info("===================eureka registering==========================");

		// This instance is registered and marked UP before the vip lookup, so it is advertised
		// even when no target vips are configured.
		// 已有client时不再初始化：被替换的client会继续心跳，注销后又把实例注册回去
		if (null == DiscoveryManager.getInstance().getDiscoveryClient()) {
			DiscoveryManager.getInstance().initComponent(
					new MyDataCenterInstanceConfig(), new DefaultEurekaClientConfig());
		}
		// Marked UP before the vip check, so the instance is advertised even when init returns
		// early below.
		ApplicationInfoManager.getInstance().setInstanceStatus(
				InstanceInfo.InstanceStatus.UP);
		String vipStr = (String) DefaultClientConfigImpl
				.getClientConfigWithDefaultValues(clientName)
				.getProperty(
						IClientConfigKey.Keys.DeploymentContextBasedVipAddresses);
		if (null == vipStr || vipStr.length() == 0) {
			mLogger.warn("no target vips found!");
			return;
		}
		// Split on commas with no trimming, so "a, b" gives "a" and " b".
		_targetVips = vipStr.split("\\,");
		_originLB = (DynamicServerListLoadBalancer<DiscoveryEnabledServer>) ClientFactory
				.getNamedLoadBalancer(clientName);
		_targetMap = new ConcurrentHashMap<String, IRule>();
		_loadBalancerPool = new ConcurrentHashMap<String, ILoadBalancer>();
		// Every listed vip gets a balancer up front; a repeated vip such as "a,a" builds only one.
		for(String vip:_targetVips){
			if (!_loadBalancerPool.containsKey(vip)) {
				BaseLoadBalancer lb = LoadBalancerBuilder.newBuilder()
						.buildFixedServerListLoadBalancer(getServersByVip(vip));
				_loadBalancerPool.put(vip, lb);
			}
		}

		initAndStartUpdateSchedule();
		mLogger.info(
				"initialization finished,target vips:"
						+ Arrays.toString(_targetVips));
	}

	private static void initAndStartUpdateSchedule() {
		// pls dc at least consume one service
		if (_loadBalancerPool.size() == 0) {
			mLogger.info("found no eureka consumer.");
		}
		// Daemon threads keep the executor from holding the JVM open; the hook also shuts it down
		// on exit.
		ThreadFactory threadFactory = new ThreadFactoryBuilder()
				.setDaemon(true).build();
		_classifiedServersExecutor = new ScheduledThreadPoolExecutor(
				CLASSIFIED_CORE, threadFactory);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				_classifiedServersExecutor.shutdown();
			}
		});
		// With the default 30000 ms, the first refresh runs 30 s after init and then every 30 s.
		_classifiedServersExecutor.scheduleAtFixedRate(
				new ClassifiedServersThread(), _refreshInterval,
				_refreshInterval, TimeUnit.MILLISECONDS);
	}

	/**
	 * Refresh task: rebuilds each vip's server list from the source balancer's current instances.
	 */
	private static class ClassifiedServersThread implements Runnable {
		@Override
		public void run() {
			// 异常不能抛出：定时任务抛出异常后不会再执行
			try {
				// when originLB can't get servers,loadBalancers will not refresh
				if (_originLB.getServerList(true).size() != 0) {
					for (String vip : _loadBalancerPool.keySet()) {
						BaseLoadBalancer blb = (BaseLoadBalancer) _loadBalancerPool
								.get(vip);
						List<Server> newSvrLs = findServersInOrigin(vip);
						// Replaces the list on the same balancer object, so every rule already
						// bound to it sees the new servers.
						blb.setServersList(newSvrLs);
						mLogger.debug(
								"vip:{},servers:{}", vip,
								Arrays.toString(newSvrLs.toArray()));
					}
				}
			} catch (RuntimeException e) {
				mLogger.error("refresh failed", e);
			}
		}
	}

	/**
	 * get vip servers
	 * 
	 */
	public static List<Server> getServersByVip(String vip) {
		if (null == vip || vip.length() == 0) {
			return Collections.EMPTY_LIST;
		}
		List<Server> ls = new ArrayList<Server>();
		// Passing true asks the source balancer for its available servers only.
		for (Server svr : _originLB.getServerList(true)) {
			DiscoveryEnabledServer deSvr = (DiscoveryEnabledServer) svr;
			// Exact, case-sensitive match against the instance's VIP address.
			if (deSvr.getInstanceInfo().getVIPAddress().equals(vip)) {
				ls.add(deSvr);
			}
		}
		return ls;
	}

	/**
	 * key like vipAdd&rule
	 */
	public static Server getServerByVipAndRule(String vipRule) {
		if (null == vipRule || vipRule.length() == 0) {
			return null;
		}
		if (_targetMap.containsKey(vipRule)) {
			return _targetMap.get(vipRule).choose(null);
		}
		// An unknown key builds and stores a rule on first use.
		return addRule(vipRule).choose(null);
	}

	private static IRule addRule(String vipRule) {
		if (_targetMap.containsKey(vipRule)) {
			return _targetMap.get(vipRule);
		}
		// Only the first two &-separated parts are used. "svc" gives RandomRule, stored under
		// the key as given. Any rule text other than roundRobin, in any case, falls back to
		// RandomRule.
		String[] infos = vipRule.split("&");
		String vip = "";
		String rule = "";
		if (infos.length < 2) {
			vip = infos[0];
			rule = "random";
		} else {
			vip = infos[0];
			rule = infos[1];
		}
		IRule ruler = null;
		if ("roundRobin".equalsIgnoreCase(rule)) {
			ruler = new RoundRobinRule();
		} else {
			ruler = new RandomRule();
		}
		// 共享的loadbalancer
		if (_loadBalancerPool.containsKey(vip)) {
			ruler.setLoadBalancer(_loadBalancerPool.get(vip));
		} else {
			BaseLoadBalancer lb = LoadBalancerBuilder.newBuilder()
					.buildFixedServerListLoadBalancer(getServersByVip(vip));
			// 并发时保留先放入池中的loadbalancer，规则总是绑定池中的那个
			_loadBalancerPool.putIfAbsent(vip, lb);
			ruler.setLoadBalancer(_loadBalancerPool.get(vip));
		}
		// Later lookups with this exact key reuse this rule; "svc" and "svc&random" are separate
		// keys that share one balancer.
		_targetMap.put(vipRule, ruler);
		return ruler;
	}

	/**
	 * Same lookup as getServerByVipAndRule, without the empty-key check.
	 */
	public static Server getServer(String key) {
		if (_targetMap.containsKey(key)) {
			return _targetMap.get(key).choose(null);
		}
		return addRule(key).choose(null);
	}

	/**
	 * Same filter as getServersByVip, used by the refresh task to refill balancers.
	 */
	private static List<Server> findServersInOrigin(String vip) {
		List<Server> svrLs = new ArrayList<Server>();
		for (Server svr : _originLB.getServerList(true)) {
			if (((DiscoveryEnabledServer) svr).getInstanceInfo()
					.getVIPAddress().equals(vip)) {
				svrLs.add(svr);
			}
		}
		return svrLs;
	}

	/**
	 * @return the _refreshInterval
	 */
	public static long get_refreshInterval() {
		return _refreshInterval;
	}

	/**
	 * @param _refreshInterval
	 *            the _refreshInterval to set
	 */
	public static void set_refreshInterval(long _refreshInterval) {
		// Also called by init with the injected value; it only affects a schedule started after
		// the call.
		EurekaClientUtils2._refreshInterval = _refreshInterval;
	}

	/**
	 * @param vipKey 服务vip信息,用于查询注册中心服务地址
	 * @return root 形如 http://ip:port/appname，未取到服务时为空串
	 */
	public static String getHttpUrl(String vipKey) {
		// The key goes through the vip&rule lookup, so "svc&roundRobin" picks round-robin among
		// svc instances and an empty key returns an empty string.
		DiscoveryEnabledServer srv = (DiscoveryEnabledServer) getServerByVipAndRule(vipKey);
		if (null == srv) {
			mLogger.warn("no available service for vip:{}", vipKey);
			return "";
		}
		// Built from the instance's IP, port and lower-cased app name, so an app named ORDERS
		// gives a root ending in "/orders".
		StringBuilder url = new StringBuilder("http://");
		url.append(srv.getInstanceInfo().getIPAddr()).append(":")
				.append(srv.getInstanceInfo().getPort()).append("/")
				.append(srv.getInstanceInfo().getAppName().toLowerCase());

		mLogger.debug("request root path:" + url.toString());

		return url.toString();
	}
	/**
	 * SpEL expression that calls getHttpUrl with the given vipKey
	 */
	public static String getUrlExpress(String vipKey) {
		// A vipKey of o'x gives #{@eurekaClientUtils2.getHttpUrl('o''x')}; a null vipKey becomes
		// the literal text 'null'.
		StringBuilder spel = new StringBuilder("#{@eurekaClientUtils2.getHttpUrl(");
		// single quotes are doubled so vipKey stays inside the SpEL string literal
		spel.append("'").append(String.valueOf(vipKey).replace("'", "''")).append("'").append(")}");
		return spel.toString();
	}
}
