/*
 * Immutable record of one logged remote call, created by LogHandle with the local host address, a
 * random UUID request id and a "logicId-step-" call id.
 */
package com.tellelio.core.log;

/**
 * 一条远程调用跟踪记录：请求IP、请求id、调用id
 */
public class FlumeLogInf {
	private String flumeReqIP;
	private String flumeReqid;
	private String flumeCid;

	public FlumeLogInf(String flumeReqIP, String flumeReqid, String flumeCid) {
		this.flumeReqIP = flumeReqIP;
		this.flumeReqid = flumeReqid;
		this.flumeCid = flumeCid;
	}

	public String getFlumeReqIP() {
		return flumeReqIP;
	}

	public String getFlumeReqid() {
		return flumeReqid;
	}

	public String getFlumeCid() {
		return flumeCid;
	}
}
