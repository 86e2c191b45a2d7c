/*
 * Holds the state of one flow run: the logic code, the monitor id set by FlowServiceImpl, and a
 * DataMap created with the context that every action of the run reads and writes.
 */
package com.tellelio.core.context;

import com.tellelio.core.data.DataMap;

/**
 * 一次逻辑(flow)执行的上下文
 */
public class BlogicContext {
	private String logicCode;
	private String monitorId;
	private DataMap dataMap = new DataMap();

	public String getLogicCode() {
		return logicCode;
	}

	public void setLogicCode(String logicCode) {
		this.logicCode = logicCode;
	}

	public String getMonitorId() {
		return monitorId;
	}

	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}

	public DataMap getDataMap() {
		return dataMap;
	}
}
