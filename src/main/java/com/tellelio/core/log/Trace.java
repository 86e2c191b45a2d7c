/*
 * Static logging front end over SLF4J. A logger is fetched by tag on each call, and the level
 * number picks the logging method.
 */
package com.tellelio.core.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志门面，按tag取slf4j的logger<br>
 * level: 0 debug, 1 info, 2 warn, 其它 error；消息用{}占位，最后一个参数为Throwable时按异常输出
 */
public abstract class Trace {

	public static void log(String tag, int level, String msg, Object... args) {
		Logger logger = LoggerFactory.getLogger(tag);
		switch (level) {
		case 0:
			logger.debug(msg, args);
			break;
		case 1:
			logger.info(msg, args);
			break;
		case 2:
			logger.warn(msg, args);
			break;
		// Any other level, such as -1 or 5, logs as error.
		default:
			logger.error(msg, args);
		}
	}

	public static void logDebug(String tag, String msg, Object... args) {
		log(tag, 0, msg, args);
	}

	public static void logInfo(String tag, String msg, Object... args) {
		log(tag, 1, msg, args);
	}

	public static void logWarn(String tag, String msg, Object... args) {
		log(tag, 2, msg, args);
	}

	/**
	 * The Throwable is passed directly, so its stack trace is logged without relying on the
	 * last-argument rule.
	 */
	public static void logError(String tag, String msg, Throwable e) {
		LoggerFactory.getLogger(tag).error(msg, e);
	}
}
