/*
 * Keeps a static list of change listeners and calls each one, in the order it was added, when
 * notifyClient reports a changed file.
 */
package com.hc360.config.manager.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * 通知业务系统配置文件已变更
 */
public class ServerNotifyService {
	private static Logger log = Logger.getLogger(ServerNotifyService.class);

	/**
	 * 业务系统实现此接口以接收配置文件变更通知
	 */
	public interface ConfigFileChangeListener {
		void configFileChanged(String projectName, String fileName);
	}

	/**
	 * A copy-on-write list lets listeners be added while a notification is running; that loop
	 * keeps seeing the list as it was when it began.
	 */
	private static final List<ConfigFileChangeListener> listeners = new CopyOnWriteArrayList<ConfigFileChangeListener>();

	/**
	 * 注册配置文件变更的监听器
	 */
	public static void addListener(ConfigFileChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Takes fileName first, the reverse of the listener's order. An exception from one listener is
	 * logged and the others still run; a listener added twice is called twice.
	 */
	public static void notifyClient(String fileName, String projectName) {
		for (ConfigFileChangeListener listener : listeners) {
			try {
				listener.configFileChanged(projectName, fileName);
			} catch (Exception e) {
				log.error("通知业务系统时异常，projectName=" + projectName + ",fileName=" + fileName, e);
			}
		}
	}
}
