package com.hc360.config.centre;

import com.hc360.config.service.SecretKeyService;
import com.hc360.secret.SecretHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the configuration centre's key service, over one properties file read at each
 * call: name.password=..., and for each version v of the system's key pairs name.v.public=... and
 * name.v.private=...; the highest v is the newest. Arguments arrive encrypted with SecretHelper.
 */
public class SecretKeyCentre implements SecretKeyService {
	private final File file;

	public SecretKeyCentre(File file) {
		this.file = file;
	}

	public String[] getSecretKey(String systemName, String password, String version) {
		Properties keys = load();
		String name = decrypt(systemName);
		if (!decrypt(password).equals(keys.getProperty(name + ".password"))) {
			return null;
		}
		String v = version == null ? newest(keys, name) : decrypt(version);
		String publicKey = keys.getProperty(name + "." + v + ".public");
		String privateKey = keys.getProperty(name + "." + v + ".private");
		return publicKey == null || privateKey == null ? null : new String[] { publicKey, privateKey, v };
	}

	public String getPublicKey(String systemName, String version) {
		Properties keys = load();
		String name = decrypt(systemName);
		String v = version == null ? newest(keys, name) : decrypt(version);
		return keys.getProperty(name + "." + v + ".public");
	}

	private static String newest(Properties keys, String name) {
		Integer newest = null;
		for (String key : keys.stringPropertyNames()) {
			if (key.startsWith(name + ".") && key.endsWith(".public")) {
				int v = Integer.parseInt(key.substring(name.length() + 1, key.length() - ".public".length()));
				newest = newest == null || v > newest ? v : newest;
			}
		}
		return String.valueOf(newest);
	}

	private Properties load() {
		Properties keys = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				keys.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("cannot read " + file, e);
		}
		return keys;
	}

	private static String decrypt(String text) {
		try {
			return SecretHelper.decrypt(text);
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot decrypt an argument", e);
		}
	}

	public boolean save(String projectName, String publicKey, String privateKey, String keyName) {
		throw new UnsupportedOperationException();
	}

	public String getPublicKey(String projectName) {
		throw new UnsupportedOperationException();
	}

	public boolean startUsing(String projectName, String publickey) {
		throw new UnsupportedOperationException();
	}

	public String selectNewVersion(String projectName) {
		throw new UnsupportedOperationException();
	}
}
