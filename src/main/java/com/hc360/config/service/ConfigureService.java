package com.hc360.config.service;

import com.hc360.config.manager.bo.ConfigFileObj;

import java.util.Map;

/**
 * 配置服务接口
 */
public interface ConfigureService {
	/**
	 * 下载配置文件
	 * @param projectName		项目名称
	 * @param configFileName	配置文件名称
	 * @return 配置文件对象
	 */
	ConfigFileObj getConfigFileFromConfigure(String projectName, String configFileName);

	/**
	 * 配置文件版本比较
	 * @param versionMap	key: projectName|configFileName, value: 本地版本号
	 * @return 配置中心版本号不同的key集合
	 */
	String[] configFileVersionCompareService(Map<String, String> versionMap);
}
