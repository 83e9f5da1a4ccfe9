package com.hc360.config.service;

/**
 * 密钥接口
 */
public interface SecretKeyService {
	/**
	 * 保存公钥对
	 * @param publicKey		公钥
	 * @param privateKey	私钥
	 * @param keyName		密钥名称
	 */
	boolean save(String projectName, String publicKey, String privateKey, String keyName);
	
	/**
	 * 取刚好可使用的一对秘钥
	 * @param password					密码
	 * @param version					版本, 为null表示最新版本
	 */
	String[] getSecretKey(String projectName, String password, String version);
	
	/**
	 * 获取最新的一对有效公钥
	 */
	String getPublicKey(String projectName);
	
	/**
	 * 获取某一个公钥
	 * @param version 版本, 为null表示最新版本
	 */
	String getPublicKey(String projectName, String version);
	
	/**
	 * 标记某一对公钥被使用了,异或变量 projectName+publickey
	 * @param publickey 产品线or服务配的公钥
	 * @return 是否标记成功
	 */
	boolean startUsing(String projectName, String publickey);
	
	/**
	 * 选择新一对秘钥
	 */
	String selectNewVersion(String projectName);
}
