/*
 * A Ribbon load-balancer Server that adds an IP address and an application name to the host and
 * port passed to the constructor.
 */
package com.tellelio.gateway.connector.domain;

import com.netflix.loadbalancer.Server;

/**
 * 注册中心中的一个服务实例
 */
public class InstanceServer extends Server {
	private String ipAddr;
	private String appName;

	public InstanceServer(String host, int port) {
		super(host, port);
	}

	public String getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
}
