/*
 * Records remote calls per thread. Each call gets a record with a fresh UUID, which is kept in the
 * calling thread's LogThread and also logged at info level with the call type, ids and time.
 */
package com.tellelio.core.log;

import java.net.InetAddress;
import java.util.List;
import java.util.UUID;

/**
 * 远程调用日志，记录到当前线程的LogThread并输出到日志
 */
public class LogHandle {
	/**
	 * A ThreadLocal lets each thread fill its own list without locking.
	 */
	private final ThreadLocal<LogThread> logThread = new ThreadLocal<LogThread>() {
		@Override
		protected LogThread initialValue() {
			return new LogThread();
		}
	};
	private String reqIP;

	public LogHandle() {
		try {
			reqIP = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			reqIP = "127.0.0.1";
		}
	}

	public void logFlumeRemote(RemoteCallInfo rc) {
		FlumeLogInf inf = new FlumeLogInf(reqIP, UUID.randomUUID().toString(),
				rc.getLogicId() + "-" + rc.getStep() + "-");
		List<FlumeLogInf> ls = getLogThread().getFlumeLogInfList();
		// The oldest entry is dropped once MAX_SIZE is reached, so a thread keeps at most 100
		// records.
		if (ls.size() >= LogThread.MAX_SIZE) {
			ls.remove(0);
		}
		ls.add(inf);
		Trace.logInfo("FLUME", "{} logicId:{} step:{} reqId:{} time:{}", rc.getType(),
				rc.getLogicId(), rc.getStep(), inf.getFlumeReqid(), rc.getMarkTime());
	}

	public LogThread getLogThread() {
		return logThread.get();
	}
}
