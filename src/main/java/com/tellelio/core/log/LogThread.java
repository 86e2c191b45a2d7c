/*
 * Per-thread list of trace records; LogHandle caps it at MAX_SIZE by removing the oldest first.
 */
package com.tellelio.core.log;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个线程的跟踪记录，最新的在最后
 */
public class LogThread {
	/** 每个线程保留的记录数 */
	public final static int MAX_SIZE = 100;
	private List<FlumeLogInf> flumeLogInfList = new ArrayList<FlumeLogInf>();

	public List<FlumeLogInf> getFlumeLogInfList() {
		return flumeLogInfList;
	}
}
