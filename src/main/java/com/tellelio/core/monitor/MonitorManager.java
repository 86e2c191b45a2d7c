/*
 * Registry of running flows keyed by monitor id, held in a ConcurrentHashMap so that threads can
 * create, look up and remove monitors concurrently.
 */
package com.tellelio.core.monitor;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理运行中逻辑的Monitor
 */
public class MonitorManager {
	private ConcurrentHashMap<String, Monitor> monitors = new ConcurrentHashMap<String, Monitor>();

	/**
	 * 没有时返回null
	 */
	public Monitor getMonitor(String monitorId) {
		// ConcurrentHashMap rejects null keys, so a null id is answered here instead.
		return null == monitorId ? null : monitors.get(monitorId);
	}

	public Monitor createMonitor() {
		Monitor monitor = new Monitor(UUID.randomUUID().toString());
		monitors.put(monitor.getId(), monitor);
		return monitor;
	}

	public void removeMonitor(String monitorId) {
		monitors.remove(monitorId);
	}
}
