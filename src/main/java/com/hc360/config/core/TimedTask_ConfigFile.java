/*
 * Each run asks the config centre which of the locally tracked config files have a changed
 * version. For each changed key it removes the key from the local version map, downloads the file
 * again and notifies the business system. Download and notification failures are caught per file,
 * so one bad file does not stop the rest. Any other failure ends only the current run and is
 * logged.
 */
package com.hc360.config.core;

import com.hc360.config.manager.util.ConfigUtils;
import com.hc360.config.manager.util.ServerInvokerHelper;
import com.hc360.config.manager.util.ServerNotifyService;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 主动方式获取配置文件
 * 
 */
public class TimedTask_ConfigFile implements Runnable {

	/**
	 * 日志
	 */
	private static final Logger log = Logger.getLogger(TimedTask_ConfigFile.class);

	/**
	 * 线程锁住时间.=60秒=1分钟
	 */
	public static final long THREAD_SLEEP_TIME = 1 * 60 * 1000;

	/**
	 * 将任务包装在一个Runnable中
	 */
	public void run() {
		log.debug("TimedTask_ConfigFile is starts.");
		try {
			Map<String, String> versionMap = ServerInvokerHelper.getConfigFileVersionMap();
			if (versionMap.size() > 0) {
				String[] keys = ServerInvokerHelper.configFileVersionCompare(versionMap);
				if (keys != null && keys.length > 0) {
					String key, projectName, fileName;
					for (int i = 0; i < keys.length; i++) {
						key = keys[i];
						if (key != null && !"".equals(key)) {
							projectName = ConfigUtils.getProjectName(key);
							fileName = ConfigUtils.getFileName(key);
							// The key is removed before the download is tried, and the removal is
							// not undone if the download fails.
							ServerInvokerHelper.removeMapElement(key);
							try {
								// 下载配置文件
								ServerInvokerHelper.getSysConfigFileByte(projectName, fileName);
							} catch (Exception e) {
								log.info("定时任务：向配置中心下载配置文件异常，projectName=" + projectName + ",fileName=" + fileName + "," + e.toString());
							}
							// Notification runs even when the download above failed.
							try {
								// 通知业务系统
								ServerNotifyService.notifyClient(fileName, projectName);
							} catch (Exception e) {
								// 不影响配置文件定时下载
								log.error("通知业务系统时异常，projectName=" + projectName + ",fileName=" + fileName, e);
							}

						}
					}
				}
			}
			log.debug("TimedTask_ConfigFile is over.");
		} catch (Exception e) {
			log.error("TimedTask_ConfigFile throws Exception.", e);
		}
	}

}
