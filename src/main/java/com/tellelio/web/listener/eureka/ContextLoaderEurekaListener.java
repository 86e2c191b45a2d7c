/*
 * Extends Spring's context loader so that, on shutdown, the Eureka discovery client, if one
 * exists, is shut down before the root application context is closed.
 */
package com.tellelio.web.listener.eureka;

import com.netflix.discovery.DiscoveryManager;

import javax.servlet.ServletContextEvent;

import org.springframework.web.context.ContextLoaderListener;

@Deprecated
public class ContextLoaderEurekaListener extends ContextLoaderListener {
	@Override
	public void contextDestroyed(ServletContextEvent event){
		//client取消
		DiscoveryManager client = DiscoveryManager.getInstance();
        if(client != null){
        	client.shutdownComponent();
        }
		//super的动作
		super.contextDestroyed(event);
	}
}
