/*
 * Checks that a web application whose listener is ConfigureCentreListener, started and stopped in
 * embedded Jetty, logs its start and the stop of both timed tasks, and that helper calls after the
 * stop start the tasks again. Log messages are captured by an appender on the root logger, which
 * is removed in finally.
 */
package com.hc360.config;

import static org.junit.Assert.assertTrue;

import com.hc360.config.manager.util.ServerInvokerHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/** Job 11: the listener in Jetty, told by the log lines of the start and of each task's stop. */
public class ConfigureCentreListenerTest {
	private static final String KEY_TASK_STOPPED = "关闭配置中心客户端定时任务-密钥下载";
	private static final String FILE_TASK_STOPPED = "关闭配置中心客户端定时任务-配置文件下载";

	private final List<String> lines = new CopyOnWriteArrayList<String>();

	private final AppenderSkeleton appender = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			lines.add(event.getRenderedMessage());
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	/**
	 * Calls each helper once with null arguments so that its timed task starts; the exception from
	 * the file helper is ignored.
	 */
	private static void callHelpers() {
		assertTrue(TestCentre.CENTRE.getPort() > 0);
		SecretKeyHelper.getSecretKey(null, null, null);
		try {
			ServerInvokerHelper.getSysConfigFileByte(null, null);
		} catch (RuntimeException expected) {
		}
	}

	/**
	 * Checks up to 100 times, 50 ms apart (about five seconds), for any thread whose name starts
	 * with either timer prefix.
	 */
	private static boolean timerThreadsEnd() throws InterruptedException {
		for (int tries = 0; tries < 100; tries++) {
			boolean alive = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				alive |= thread.getName().startsWith("cc-SecretKey-timer") || thread.getName().startsWith("cc-ConfigFile-timer");
			}
			if (!alive) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void stopsBothTimedTasksThatTheNextHelperCallStartsAgain() throws Exception {
		Logger.getRootLogger().addAppender(appender);
		try {
			callHelpers();
			// Starting and stopping the application should log the listener's start and the stop
			// message of each task.
			Example.startWebApplication().stop();
			assertTrue(lines.contains("ConfigureCentreListener 启动"));
			assertTrue(lines.contains(KEY_TASK_STOPPED) && lines.contains(FILE_TASK_STOPPED));
			assertTrue("the timer threads must end with the application", timerThreadsEnd());
			// Cleared so that the second round's checks see only messages logged after this point.
			lines.clear();
			callHelpers();
			Example.startWebApplication().stop();
			assertTrue(lines.contains(KEY_TASK_STOPPED) && lines.contains(FILE_TASK_STOPPED));
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
	}
}
