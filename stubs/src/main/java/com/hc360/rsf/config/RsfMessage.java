package com.hc360.rsf.config;

import java.io.Serializable;

/**
 * Stand-in RPC: what crosses the wire between ClientConfig and RsfServer, Java-serialized.
 * A call carries id > 0, service, method, parameterTypes and arguments; its reply the same id
 * with result or error; a push id 0, method and result.
 */
public class RsfMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	long id;
	Class<?> service;
	String method;
	Class<?>[] parameterTypes;
	Object[] arguments;
	Object result;
	Throwable error;
}
