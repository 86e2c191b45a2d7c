/*
 * Describes one remote call for LogHandle: its step, logic id, type, and a timestamp taken when
 * the object is created, which setMarkTime may replace.
 */
package com.tellelio.core.log;

/**
 * 一次远程调用的日志信息
 */
public class RemoteCallInfo {
	private Object step;
	private String logicId;
	private String type;
	private long markTime = System.currentTimeMillis();

	public RemoteCallInfo(Object step, String logicId, String type, Object info) {
		this.step = step;
		this.logicId = logicId;
		this.type = type;
	}

	public Object getStep() {
		return step;
	}

	public String getLogicId() {
		return logicId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getMarkTime() {
		return markTime;
	}

	public void setMarkTime(long markTime) {
		this.markTime = markTime;
	}
}
