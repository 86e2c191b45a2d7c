/*
 * Progress of one flow run under a UUID id; the step starts at 0 and FlowServiceImpl raises it by
 * one before each action.
 */
package com.tellelio.core.monitor;

/**
 * 一次逻辑执行的监视，记录当前执行到的步骤
 */
public class Monitor {
	private String id;
	private int currentMonitorStep;

	public Monitor(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public int getCurrentMonitorStep() {
		return currentMonitorStep;
	}

	public void setCurrentMonitorStep(int currentMonitorStep) {
		this.currentMonitorStep = currentMonitorStep;
	}
}
