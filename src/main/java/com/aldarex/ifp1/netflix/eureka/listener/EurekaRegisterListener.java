/*
 * Registers this application with Eureka after the root Spring context refreshes, but only when
 * eureka.enabled is true. It reuses an existing discovery client or creates one from default
 * configs, marks the instance UP, then hands the configured refresh interval to EurekaClientUtils2
 * before calling init on the injected bean.
 */
package com.aldarex.ifp1.netflix.eureka.listener;

import com.tellelio.netflix.eureka.util.EurekaClientUtils2;
import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.MyDataCenterInstanceConfig;
import com.netflix.discovery.DefaultEurekaClientConfig;
import com.netflix.discovery.DiscoveryManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class EurekaRegisterListener implements ApplicationListener<ContextRefreshedEvent> {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Value("${eureka.clientName:ifp-client}")
    private String clientName;

    @Value("${eureka.cacheRefreshInterval:30000}")
    private long cacheRefreshInterval;

    /**
     * Defaults to false, so no registration happens unless the property is set.
     */
    @Value("${eureka.enabled:false}")
    private boolean eurekaEnabled;

    @Autowired
    private EurekaClientUtils2 eurekaClientUtils2;

    /**
     * Runs on every context refresh, including refreshes of child contexts, which the parent check
     * below filters out.
     */
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // root application context will have no parent
        if (event.getApplicationContext().getParent() == null && eurekaEnabled) {
            logger.info("===================eureka registering==========================");
            // The Eureka client is initialized first, so the instance status can then be set to
            // UP.
            // 已有client时不再初始化：被替换的client会继续心跳，注销后又把实例注册回去
            if (null == DiscoveryManager.getInstance().getDiscoveryClient()) {
                DiscoveryManager.getInstance().initComponent(new MyDataCenterInstanceConfig(), new DefaultEurekaClientConfig());
            }
            ApplicationInfoManager.getInstance().setInstanceStatus(InstanceInfo.InstanceStatus.UP);
            // The static interval is set before init runs; it defaults to 30000 when the property
            // is absent.
            EurekaClientUtils2.set_refreshInterval(cacheRefreshInterval);
            eurekaClientUtils2.init();
        }
    }
}
