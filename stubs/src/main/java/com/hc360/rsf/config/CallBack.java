package com.hc360.rsf.config;

/**
 * Stand-in for the RPC library's callback type: receives an object that the server pushes
 * under the method name it was added with (see ClientConfig.addCallBack).
 */
public interface CallBack {
	void call(Object data);
}
