package com.hc360.secret;

import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the secret library's AuthHelper: a system's password from the local PRIVATEKEY
 * file, properties systemName=password, found on the classpath.
 */
public class AuthHelper {
	public static String getSysCommond(String systemName) throws Exception {
		Properties properties = new Properties();
		InputStream in = AuthHelper.class.getClassLoader().getResourceAsStream("PRIVATEKEY");
		if (in == null) {
			throw new Exception("PRIVATEKEY not found on the classpath");
		}
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		String password = properties.getProperty(systemName);
		if (password == null) {
			throw new Exception("no password for " + systemName + " in PRIVATEKEY");
		}
		return password;
	}
}
