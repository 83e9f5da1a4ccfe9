/*
 * Implements CallBack by logging a warning for every push and ignoring the pushed data.
 */
package com.hc360.config.core;

import com.hc360.rsf.config.CallBack;

import org.apache.log4j.Logger;

/**
 * 配置中心推送密钥的回调，密钥推送暂未开发
 */
public class CallBack_SecretKeyChange implements CallBack {
	private static Logger log = Logger.getLogger(CallBack_SecretKeyChange.class);

	public void call(Object data) {
		log.warn("密钥推送暂未开发，忽略推送数据");
	}
}
