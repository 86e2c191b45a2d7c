/*
 * Picks servers for named services (vips) from the instances one named Ribbon client discovered
 * through Eureka, using round-robin or random choice. init takes that client's load balancer as
 * the single source of instances. For each connector bean it builds a rule keyed "vip&rule" and
 * binds it to a fixed-list balancer that all rules for the same vip share. A daemon task then
 * re-filters the source instances into every pooled balancer at the refresh interval. Lookups
 * reuse a stored rule or create one on first use through addRule, so init must run first to set up
 * the maps and the source balancer.
 */
package com.tellelio.netflix.eureka.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.gateway.ribbon.connector.EurekaRibbonHttpConnector;
import com.netflix.client.ClientFactory;
import com.netflix.client.config.DefaultClientConfigImpl;
import com.netflix.client.config.IClientConfigKey;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public abstract class EurekaClientUtils {
	private static String[] _targetVips;
	/**
	 * Rules keyed by "vip&rule"; different keys for the same vip share one balancer from
	 * _loadBalancerPool.
	 */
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
	/**
	 * Period in milliseconds for the refresh task, read only when the schedule starts, so
	 * set_refreshInterval must be called before init to change it.
	 */
	private static long _refreshInterval = CLASSIFIED_INTERVAL;

	public static void init(String clientName) {
		String vipStr = (String) DefaultClientConfigImpl
				.getClientConfigWithDefaultValues(clientName)
				.getProperty(
						IClientConfigKey.Keys.DeploymentContextBasedVipAddresses);
		// Without the vip property, init stops before creating the maps, the source balancer or
		// the refresh task.
		if (null == vipStr || vipStr.length() == 0) {
			Trace.logWarn("EurekaClientUtil#INIT", "no target vips found!");
			return;
		}
		// Split on commas with no trimming, so "a,b" gives "a" and "b" but "a, b" gives " b".
		_targetVips = vipStr.split("\\,");
		_originLB = (DynamicServerListLoadBalancer<DiscoveryEnabledServer>) ClientFactory
				.getNamedLoadBalancer(clientName);
		_targetMap = new ConcurrentHashMap<String, IRule>();
		_loadBalancerPool = new ConcurrentHashMap<String, ILoadBalancer>();
		Map<String, EurekaRibbonHttpConnector> conns = SpringContextsUtil
				.getBeansOfType(EurekaRibbonHttpConnector.class);
		// Each connector bean adds at most one key; two connectors with the same vip and rule text
		// share the first rule built.
		for (String connId : conns.keySet()) {
			EurekaRibbonHttpConnector conn = conns.get(connId);
			String vip = conn.getVipAddr();
			String rule = conn.getLoadBalanceRule();
			IRule ruler = null;
			// if 存在key
			if (_targetMap.containsKey(vip + "&" + rule)) {
				continue;
			}
			// Any rule text other than roundRobin, in any case, gets RandomRule.
			if ("roundRobin".equalsIgnoreCase(rule)) {
				ruler = new RoundRobinRule();
			} else {
				ruler = new RandomRule();
			}
			// 共享的loadbalancer
			if (_loadBalancerPool.containsKey(vip)) {
				ruler.setLoadBalancer(_loadBalancerPool.get(vip));
			} else {
				Trace.logWarn("EurekaClientUtils#ADD",
						"check your communicate service configuration,vipAddr is not in initial list!");
				// The balancer starts from the instances known right now; the refresh task refills
				// it later.
				BaseLoadBalancer lb = LoadBalancerBuilder.newBuilder()
						.buildFixedServerListLoadBalancer(getServersByVip(vip));
				_loadBalancerPool.put(vip, lb);
				ruler.setLoadBalancer(_loadBalancerPool.get(vip));
			}
			_targetMap.put(vip + "&" + rule, ruler);
		}
		// Runs after the loop so the pool is filled; with no connectors the pool is empty and no
		// task starts.
		initAndStartUpdateSchedule();
		Trace.logInfo("EurekaClientUtil#INIT",
				"initialization finished,target vips:"
						+ Arrays.toString(_targetVips));
	}

	private static void initAndStartUpdateSchedule() {
		// pls DC at least consume one service
		if (_loadBalancerPool.size() == 0) {
			Trace.logInfo("EurekaClientUtil#INIT",
					"found no eureka consumer.Refresh Thread will not run");
			return;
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
					// Iterates the live pool, so vips that addRule adds after init are refreshed
					// too.
					for (String vip : _loadBalancerPool.keySet()) {
						BaseLoadBalancer blb = (BaseLoadBalancer) _loadBalancerPool
								.get(vip);
						List<Server> newSvrLs = findServersInOrigin(vip);
						// Replaces the list on the same balancer object, so every rule already
						// bound to it sees the new servers.
						blb.setServersList(newSvrLs);
						Trace.logDebug("EurekaClientUtils#updateVipServersMap",
								"vip:{},servers:{}", vip,
								Arrays.toString(newSvrLs.toArray()));
					}
				}
			} catch (RuntimeException e) {
				Trace.logError("EurekaClientUtils#updateVipServersMap", "refresh failed", e);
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
		// Only the first two &-separated parts are used. "svc&roundRobin" gives RoundRobinRule,
		// and "svc" gives RandomRule, stored under the key as given. Any rule text other than
		// roundRobin, in any case, falls back to RandomRule.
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
		// Only affects a schedule started after this call.
		EurekaClientUtils._refreshInterval = _refreshInterval;
	}
}
