/*
 * Keeps the ApplicationContext that Spring passes to setApplicationContext in a static field, so
 * static code can fetch beans by name once that call has happened.
 */
package com.zenmetec.redis;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 保存Spring容器，按bean名取bean
 */
public class ApplicationContextBeans implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		ApplicationContextBeans.applicationContext = applicationContext;
	}

	public static Object getBean(String name) {
		return applicationContext.getBean(name);
	}
}
