package com.hc360.rsf.common.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the RPC library's thread factory: names its threads name-1, name-2, ... and sets
 * daemon.
 */
public class NamedThreadFactory implements ThreadFactory {
	private final AtomicInteger count = new AtomicInteger();
	private final String name;
	private final boolean daemon;

	public NamedThreadFactory(String name, boolean daemon) {
		this.name = name;
		this.daemon = daemon;
	}

	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
		thread.setDaemon(daemon);
		return thread;
	}
}
