/*
 * Servlet listener that shuts down the Eureka discovery client when the web application stops and
 * does nothing at startup. Unlike the context-loader variant, it leaves the Spring context alone.
 */
package com.tellelio.web.listener.eureka;

import com.netflix.discovery.DiscoveryManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

//应用停止时注销Eureka客户端
public class EurekaCancelListener implements ServletContextListener {

	@Override
	public void contextDestroyed(ServletContextEvent event){
		//client取消
		DiscoveryManager client = DiscoveryManager.getInstance();
        if(client != null){
        	client.shutdownComponent();
        }
	}
	@Override
	public void contextInitialized(ServletContextEvent sce) {
		//不做操作
	}

}
