/*
 * Logs at info level, under tag LISTENER, the display name of each Spring context that finishes
 * refreshing, which can happen more than once.
 */
package com.tellelio.web.listener;

import com.tellelio.core.log.Trace;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Web应用的根上下文加载完成时调用
 */
public class ServletLoadedListener implements ApplicationListener<ContextRefreshedEvent> {

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		Trace.logInfo("LISTENER", "context loaded: {}", event.getApplicationContext()
				.getDisplayName());
	}
}
