package com.hc360.config.core;

import com.hc360.config.service.ConfigureService;
import com.hc360.config.service.SecretKeyService;
import com.hc360.rsf.config.ClientConfig;

/**
 * 配置服务的客户端
 * 
 */
public class Client {
	private Client() {
	}

	/**
	 * 配置中心地址
	 */
	public static String CONFIG_CENTER_DOMAIN = "configure.example";

	/**
	 * 配置中心端口
	 */
	public static String CONFIG_CENTER_PORT = "63636";

	/**
	 * 设置配置中心地址
	 * 
	 * @param doamin
	 */
	public static void setDoamin(String doamin) {
		// Null is ignored so the current address stays; other values are trimmed, e.g. " host "
		// becomes "host".
		if (doamin != null) {
			CONFIG_CENTER_DOMAIN = doamin.trim();
		}
	}

	/**
	 * 设置配置中心端口
	 * 
	 * @param port
	 */
	public static void setPort(String port) {
		if (port != null) {
			CONFIG_CENTER_PORT = port.trim();
		}
	}

	private static volatile ClientConfig<ConfigureService> configureClient = null;

	/**
	 * 配置服务接口实例化
	 * 
	 * @return 配置服务的接口对象
	 */
	public static ConfigureService getConfigureServiceInstance() {
		if (configureClient == null) {
			synchronized (Client.class) {
				// Second check inside the lock: a thread that waited on the lock finds the client
				// already built and does not build another.
				if (configureClient == null) {
					ClientConfig<ConfigureService> configureClient = new ClientConfig<ConfigureService>();
					// 设置字符集
					configureClient.setCharset("GBK");
					// 设置服务的URL
					configureClient.setUrl(new StringBuilder("rsf://").append(CONFIG_CENTER_DOMAIN).append(":")
							.append(CONFIG_CENTER_PORT).toString());
					// 设置服务接口
					configureClient.setInterfaceClass(ConfigureService.class);
					// 默认的超时时间：10秒，可根据实际调节超时时间
					configureClient.setTimeout(10000);
					// 注册回调
					CallBack_ConfigFileChange callBack_ConfigFileChange = new CallBack_ConfigFileChange();
					configureClient.addCallBack("getConfigFileFromConfigure", callBack_ConfigFileChange);
					configureClient.addCallBack("configFileVersionCompareService", callBack_ConfigFileChange);
					// Assigned to the volatile field only after every setting and callback is in
					// place, so the unlocked first check never sees a half-configured client.
					Client.configureClient = configureClient;
				}
			}
		}
		return configureClient.getInstance();
	}

	private static volatile ClientConfig<SecretKeyService> secretKeyClient = null;

	/**
	 * 密钥服务接口实例化实例化
	 * 
	 * @return 密钥服务接口
	 */
	public static SecretKeyService getSecretKeyServiceInstance() {
		if (secretKeyClient == null) {
			synchronized (Client.class) {
				if (secretKeyClient == null) {
					ClientConfig<SecretKeyService> secretKeyClient = new ClientConfig<SecretKeyService>();
					// 设置字符集
					secretKeyClient.setCharset("GBK");
					// 设置服务的URL
					secretKeyClient.setUrl(new StringBuilder("rsf://").append(CONFIG_CENTER_DOMAIN).append(":")
							.append(CONFIG_CENTER_PORT).toString());
					// 设置服务接口
					secretKeyClient.setInterfaceClass(SecretKeyService.class);
					// 默认的超时时间：10秒，可根据实际调节超时时间
					secretKeyClient.setTimeout(10000);
					// TODO 注册回调 暂未开发
					new CallBack_SecretKeyChange();
					Client.secretKeyClient = secretKeyClient;
				}
			}
		}
		return secretKeyClient.getInstance();
	}
}
