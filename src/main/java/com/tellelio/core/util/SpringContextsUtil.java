/*
 * Keeps the Spring ApplicationContext in a static field once Spring calls setApplicationContext,
 * so code outside Spring can fetch beans by name or type. Calls made before that find the field
 * null.
 */
package com.tellelio.core.util;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 静态访问Spring根上下文，由上下文自己设置
 */
public class SpringContextsUtil implements ApplicationContextAware {
	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		applicationContext = context;
	}

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public static Object getBean(String name) {
		return applicationContext.getBean(name);
	}

	/**
	 * 远程flow服务bean，名为"logicId+Flow"；远程引用的bean与本地flow同名
	 */
	public static Object getRemoteBean(String name) {
		// Resolves exactly as getBean does, against the same context.
		return applicationContext.getBean(name);
	}

	public static <T> Map<String, T> getBeansOfType(Class<T> clazz) {
		return applicationContext.getBeansOfType(clazz);
	}
}
