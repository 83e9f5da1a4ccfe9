/*
 * Receives objects pushed over RPC and hands each ConfigFileObj to
 * ServerInvokerHelper.receiveServerPushData; any other object is ignored.
 */
package com.hc360.config.core;

import com.hc360.config.manager.bo.ConfigFileObj;
import com.hc360.config.manager.util.ServerInvokerHelper;
import com.hc360.rsf.config.CallBack;

/**
 * 配置中心推送配置文件的回调
 */
public class CallBack_ConfigFileChange implements CallBack {
	public void call(Object data) {
		if (data instanceof ConfigFileObj) {
			ServerInvokerHelper.receiveServerPushData((ConfigFileObj) data);
		}
	}
}
