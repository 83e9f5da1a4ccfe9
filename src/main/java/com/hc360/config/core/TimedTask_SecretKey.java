/*
 * Each run refreshes every cached key set and public key. It splits each "systemName|version"
 * cache key, turns "new" back into null, and calls SecretKeyWorker with readCache false so the
 * network reply overwrites the cache. Key-set refreshes need the system's password, which is read
 * again on each run through AuthHelper.getSysCommond.
 */
package com.hc360.config.core;

import com.hc360.secret.AuthHelper;

import org.apache.log4j.Logger;

/**
 * 密钥定时下载任务
 * 
 */
public class TimedTask_SecretKey implements Runnable {

	/**
	 * 日志
	 */
	private final Logger log = Logger.getLogger(TimedTask_SecretKey.class);

	/**
	 * 线程锁住时间.=60秒=1分钟
	 */
	public static final long THREAD_SLEEP_TIME = 1 * 60 * 1000;

	/**
	 * 将任务包装在一个Runnable中
	 */
	public void run() {
		log.debug("TimedTask_SecretKey is runing.");
		try {
			// The key set of a ConcurrentHashMap is weakly consistent, so entries added during the
			// refresh raise no error.
			for (String key : SecretKeyWorker.secretKeyMap.keySet()) {
				String[] arr = key.split("\\|");
				String systemName = arr[0];
				String version = arr[1];
				if ("new".equals(version)) {
					version = null;
				}
				String pwd = null;
				try {
					// If reading the password fails, pwd stays null and getSecretKey returns null
					// without a network call, so that entry is not refreshed this run.
					pwd = AuthHelper.getSysCommond(systemName);
				} catch (Exception e) {
					log.error(systemName + "获取口令时，调用AuthHelper.getSysCommond()读本地PRIVATEKEY文件异常", e);
				}
				try {
					SecretKeyWorker.getSecretKey(systemName, pwd, version, false);
				} catch (Exception e) {
					log.info("定时任务：" + systemName + "业务系统向配置中心下载密钥(公钥+私钥)异常,version=" + (version == null ? "最新版本" : version) + "," + e.toString());
				}
			}
			for (String key : SecretKeyWorker.publicKeyMap.keySet()) {
				String[] arr = key.split("\\|");
				String systemName = arr[0];
				String version = arr[1];
				if ("new".equals(version)) {
					version = null;
				}
				try {
					SecretKeyWorker.getPublicKey(systemName, version, false);
				} catch (Exception e) {
					log.info("定时任务：" + systemName + "业务系统向配置中心下载公钥异常,version=" + version + "," + e.toString());
				}
			}
			log.debug("TimedTask_SecretKey is over.");
		} catch (Exception e) {
			log.error("TimedTask_SecretKey.run() is throws Exception.", e);
		}
	}

}
