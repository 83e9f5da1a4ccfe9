/*
 * Stops the two scheduled download tasks when the web application shuts down, secret keys first
 * and then config files; startup only writes a log line.
 */
package com.hc360.config;

import com.hc360.config.core.SecretKeyWorker;
import com.hc360.config.manager.util.ServerInvokerHelper;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置文件下载器的监听器
 */
public class ConfigureCentreListener implements ServletContextListener {

	private static Logger logger = LoggerFactory.getLogger(ConfigureCentreListener.class);

	/**
	 * 监听处理：停止线程；
	 */
	public void contextDestroyed(ServletContextEvent event) {
		// Each stop call has its own try, so a failure while stopping the key task still lets the
		// config-file task be stopped.
		try {
			// 停止定时下载密钥的任务
			SecretKeyWorker.stop();
		} catch (Exception e) {
			logger.error("停止定时下载密钥的任务", e);
		}
		try {
			// 停止定时下载配置文件的任务
			ServerInvokerHelper.stop();
		} catch (Exception e) {
			logger.error("停止定时下载配置文件的任务", e);
		}
	}

	/**
	 * 监听初始化：记录启动日志
	 */
	public void contextInitialized(ServletContextEvent event) {
		logger.info("ConfigureCentreListener 启动");
	}

}
