/*
 * When the root XML web application context is refreshed, registers this instance with Eureka,
 * marks it UP, and configures the shared Eureka client utilities with this listener's refresh
 * interval and client name. The properties take effect only if they are set before that refresh.
 * When Eureka is disabled, only the parent listener's handling runs.
 */
package com.tellelio.web.listener.eureka;

import com.tellelio.netflix.eureka.util.EurekaClientUtils;
import com.tellelio.web.listener.ServletLoadedListener;
import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.MyDataCenterInstanceConfig;
import com.netflix.discovery.DefaultEurekaClientConfig;
import com.netflix.discovery.DiscoveryManager;

import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Eureka初始化的监听器<br>
 * 用户配置数据中心的化名<br>
 * 用户配置缓存的时间<br>
 * 用户设置是否将EurekaClient相关内容加载到内存<br>
 */
public class EurekaServletLoadedListener extends ServletLoadedListener {
	private String clientName = "";
	/**
	 * In milliseconds, 30 seconds by default.
	 */
	private long cacheRefreshInterval = EurekaClientUtils.CLASSIFIED_INTERVAL;
	/**
	 * When false, Eureka is neither initialised nor marked UP, but super.onApplicationEvent still
	 * runs for the root context.
	 */
	private boolean eurekaEnabled = true;
	
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		// Child contexts also publish ContextRefreshedEvent. Matching the root context's display
		// name keeps Eureka setup and the parent's handling to a single run.
		if (event.getSource() instanceof XmlWebApplicationContext) {
			if ("Root WebApplicationContext".equals(((XmlWebApplicationContext) event
					.getSource()).getDisplayName())) {
				
				if (eurekaEnabled) {
					// 将当前instance加到Eureka，配置管理
					DiscoveryManager.getInstance().initComponent(
							new MyDataCenterInstanceConfig(),
							new DefaultEurekaClientConfig());
					// The status becomes UP only after initComponent has returned.
					ApplicationInfoManager.getInstance().setInstanceStatus(
							InstanceInfo.InstanceStatus.UP);
					// The refresh interval is stored before EurekaClientUtils.init is called with
					// the client name.
					EurekaClientUtils
							.set_refreshInterval(cacheRefreshInterval);
					EurekaClientUtils.init(clientName);
				}
				super.onApplicationEvent(event);
			}
		}
	}

	/**
	 * 获取数据中心别名
	 */
	public String getClientName() {
		return clientName;
	}

	/**
	 * 用户设置数据中心别名
	 */
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	/**
	 * 获取缓存刷新间隔，以毫秒为基准
	 */
	public long getCacheRefreshInterval() {
		return cacheRefreshInterval;
	}

	/**
	 * 用户设置缓存刷新间隔，以毫秒为基准
	 */
	public void setCacheRefreshInterval(long cacheRefreshInterval) {
		this.cacheRefreshInterval = cacheRefreshInterval;
	}
	
	/**
	 * 返回Eureka是否有效
	 */
	public boolean isEurekaEnabled() {
		return eurekaEnabled;
	}
	
	/**
	 * 用户设置Eureka是否有效
	 */
	public void setEurekaEnabled(boolean eurekaEnabled) {
		this.eurekaEnabled = eurekaEnabled;
	}
	
}
