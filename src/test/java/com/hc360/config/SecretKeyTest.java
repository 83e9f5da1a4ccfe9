/*
 * Checks SecretKeyHelper's key-pair and public-key lookups for system demo against the key data,
 * and that the timed key task reloads cached keys. Methods run in name order because job10 adds a
 * third version at the centre and relies on job08 having cached the keys.
 */
package com.hc360.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hc360.config.core.TimedTask_SecretKey;

import java.io.FileInputStream;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8 to 10: the key pairs of system demo on the stand-in centre, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecretKeyTest {
	private static final String PASSWORD = "demo-pass";
	private static final Properties keys = new Properties();

	@BeforeClass
	public static void keys() throws Exception {
		// This reads the original data folder, not the centre's copy, so the expected pairs stay
		// those of versions 1 and 2 even after job10 appends.
		FileInputStream in = new FileInputStream("stubs/data/secretkeys.properties");
		keys.load(in);
		in.close();
		// Touching CENTRE runs its setup before the helper is first used.
		TestCentre.CENTRE.getPort();
	}

	private static String[] pair(String version) {
		// Builds the expected result: public key, private key, then the version string.
		return new String[] { keys.getProperty("demo." + version + ".public"), keys.getProperty("demo." + version + ".private"), version };
	}

	@Test
	public void job08_keyPairNewestOrByVersion() {
		// A wrong or missing password, or a missing system name, is expected to give null.
		assertNull(SecretKeyHelper.getSecretKey("demo", "wrong", null));
		assertNull(SecretKeyHelper.getSecretKey(null, PASSWORD, null));
		assertNull(SecretKeyHelper.getSecretKey("demo", null, null));
		assertArrayEquals(pair("2"), SecretKeyHelper.getSecretKey("demo", PASSWORD, null));
		assertArrayEquals(pair("1"), SecretKeyHelper.getSecretKey("demo", PASSWORD, "1"));
	}

	@Test
	public void job09_publicKeyNewestOrByVersion() {
		assertEquals(pair("2")[0], SecretKeyHelper.getPublicKey("demo"));
		assertEquals(pair("1")[0], SecretKeyHelper.getPublicKey("demo", "1"));
	}

	/** Job 10, after job 8's cache is shown to hold */
	@Test
	public void job10_timedTaskDownloadsCachedKeysAgain() throws Exception {
		// Appending to the centre's copy adds version 3, which becomes the newest because the
		// highest number wins.
		TestCentre.write("secretkeys.properties", "\ndemo.3.public=P3\ndemo.3.private=Q3\n", StandardOpenOption.APPEND);
		// Version 3 already exists at the centre, but version 2 still comes back, which shows the
		// helper serves its cache until the task runs.
		assertArrayEquals(pair("2"), SecretKeyHelper.getSecretKey("demo", PASSWORD, null));
		assertEquals(pair("2")[0], SecretKeyHelper.getPublicKey("demo"));
		new TimedTask_SecretKey().run();
		assertArrayEquals(new String[] { "P3", "Q3", "3" }, SecretKeyHelper.getSecretKey("demo", PASSWORD, null));
		assertEquals("P3", SecretKeyHelper.getPublicKey("demo"));
	}
}
