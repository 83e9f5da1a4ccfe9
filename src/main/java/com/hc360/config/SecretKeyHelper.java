package com.hc360.config;

import com.hc360.config.core.SecretKeyWorker;

public class SecretKeyHelper {
	/**
	 * 根据systemName 系统名、password 密码、指定公钥、私钥、版本。
	 * 
	 * @param systemName
	 *            系统名
	 * @param password
	 *            密码
	 * @param version
	 *            版本
	 * @return 公钥、私钥、版本
	 */
	public static String[] getSecretKey(String systemName, String password, String version) {
		// Always reads the cache first; a cached entry is returned as a copy of {public key,
		// private key, version}.
		return SecretKeyWorker.getSecretKey(systemName, password, version, true);
	}

	/**
	 * 获取该系统最新的公钥
	 * 
	 * @param systemName
	 *            系统名
	 * @return 公钥
	 */
	public static String getPublicKey(String systemName) {
		// A null version means latest, cached under "systemName|new" and refreshed by the timed
		// task.
		return SecretKeyWorker.getPublicKey(systemName, null, true);
	}

	/**
	 * @param systemName
	 *            系统名
	 * @param version
	 *            版本
	 * @return 公钥
	 */
	public static String getPublicKey(String systemName, String version) {
		return SecretKeyWorker.getPublicKey(systemName, version, true);
	}
}
