/*
 * Runs ServerInvokerHelper's config-file path end to end against the test centre: download, local
 * copy and cache, fallback to the local copy, XML parsing, pushes and the timed download. A
 * listener added once for the class puts each change notice, as projectName|fileName, into a queue
 * that tests clear and read. All tests share one local folder and each uses a different file name.
 */
package com.hc360.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hc360.config.core.TimedTask_ConfigFile;
import com.hc360.config.manager.util.ConfigUtils;
import com.hc360.config.manager.util.ServerInvokerHelper;
import com.hc360.config.manager.util.ServerNotifyService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** Jobs 1 to 7: config files from the stand-in centre. */
public class ConfigFileTest {
	/**
	 * A blocking queue, because a notice may come from another thread and the push test waits up
	 * to ten seconds for it.
	 */
	private static final BlockingQueue<String> told = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void listen() {
		// Touching TestCentre.CENTRE first runs its static setup, which points the library at the
		// centre and at a temporary local folder before the helper is first used.
		assertTrue(TestCentre.CENTRE.getPort() > 0);
		ServerNotifyService.addListener(new ServerNotifyService.ConfigFileChangeListener() {
			public void configFileChanged(String projectName, String fileName) {
				told.add(projectName + "|" + fileName);
			}
		});
	}

	private static String text(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * Reads what the helper wrote for project demo straight from the local folder, without its
	 * cache.
	 */
	private static byte[] local(String fileName) throws Exception {
		return Files.readAllBytes(new File(ConfigUtils.getFilePath("demo"), fileName).toPath());
	}

	/** Jobs 1 and 2: the centre that was set gives the bytes; they are written locally, then cached. */
	@Test
	public void downloadsFromTheCentreThenServesTheCache() throws Exception {
		// The first call must fetch <a>1</a> from the centre and leave an identical copy on disk.
		TestCentre.write("demo/download.xml", "<a>1</a>");
		byte[] data = ServerInvokerHelper.getSysConfigFileByte("demo", "download.xml");
		assertEquals("<a>1</a>", text(data));
		assertArrayEquals(data, local("download.xml"));
		// After the centre's copy changes, padded names still return the old content, which shows
		// that names are trimmed and the cached bytes are used.
		TestCentre.write("demo/download.xml", "<a>2</a>");
		assertEquals("<a>1</a>", text(ServerInvokerHelper.getSysConfigFileByte(" demo ", " download.xml ")));
		try {
			// A null file name is expected to throw a RuntimeException instead of returning null.
			ServerInvokerHelper.getSysConfigFileByte("demo", null);
			fail("a null file name must throw");
		} catch (RuntimeException expected) {
		}
	}

	/** Job 3 */
	@Test
	public void fallsBackToTheLocalCopy() throws Exception {
		// The file is written only to the local folder, so the centre has no such file and the
		// helper must read it from disk.
		File file = new File(ConfigUtils.getFilePath("demo"), "local-only.xml");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "<local/>".getBytes(StandardCharsets.UTF_8));
		assertEquals("<local/>", text(ServerInvokerHelper.getSysConfigFileByte("demo", "local-only.xml")));
		assertEquals("", ServerInvokerHelper.getConfigFileVersionMap().get("demo|local-only.xml"));
		try {
			ServerInvokerHelper.getSysConfigFileByte("demo", "nowhere.xml");
			fail("a file that neither the centre nor the local folder has must throw");
		} catch (RuntimeException expected) {
			// The failure is expected to wrap the IOException from the local read.
			assertTrue(expected.getCause() instanceof IOException);
		}
	}

	/** Job 4, with padded names */
	@Test
	public void givesTheFileAsADocument() {
		// Padded names are expected to be trimmed, and the result is a DOM whose root element is
		// config.
		Document document = (Document) ServerInvokerHelper.getSysConfigFile(" demo ", "app.xml ");
		assertEquals("config", document.getDocumentElement().getTagName());
	}

	/** Jobs 5 and 7 */
	@Test
	public void takesAPushedVersionAndRefusesTheSameOne() throws Exception {
		// Downloading version 1 first makes the centre record this client's connection, so that
		// pushChanges has somewhere to send the new version.
		TestCentre.write("demo/pushed.xml", "<v>1</v>");
		ServerInvokerHelper.getSysConfigFileByte("demo", "pushed.xml");
		told.clear();
		TestCentre.write("demo/pushed.xml", "<v>2</v>");
		// The push goes only to connections whose recorded version differs; the queued notice
		// shows that the push reached the helper.
		TestCentre.CENTRE.pushChanges();
		assertEquals("demo|pushed.xml", told.poll(10, TimeUnit.SECONDS));
		assertEquals("<v>2</v>", text(ServerInvokerHelper.getSysConfigFileByte("demo", "pushed.xml")));
		assertEquals("<v>2</v>", text(local("pushed.xml")));
		// Offering the same version again is expected to be refused with false.
		assertFalse(ServerInvokerHelper.receiveServerPushData(TestCentre.CENTRE.getConfigFileFromConfigure("demo", "pushed.xml")));
	}

	/** Jobs 6 and 7 */
	@Test
	public void timedTaskDownloadsChangedFilesAgain() throws Exception {
		// The file changes at the centre after it is downloaded, and no push follows, so only the
		// timed task can notice the change.
		TestCentre.write("demo/timed.xml", "<t>1</t>");
		ServerInvokerHelper.getSysConfigFileByte("demo", "timed.xml");
		TestCentre.write("demo/timed.xml", "<t>2</t>");
		told.clear();
		// Running the task directly on this thread avoids waiting for its schedule; it is expected
		// to compare versions, download again and notify.
		new TimedTask_ConfigFile().run();
		assertEquals("<t>2</t>", text(ServerInvokerHelper.getSysConfigFileByte("demo", "timed.xml")));
		assertTrue(told.contains("demo|timed.xml"));
	}
}
