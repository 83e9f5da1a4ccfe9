/*
 * Splits keys of the form projectName|fileName and finds each project's local copy of its
 * configuration files under a root folder that a system property can set.
 */
package com.hc360.config.manager.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 配置文件工具: key=projectName|fileName 的拆分，本地配置文件目录及读取
 */
public class ConfigUtils {
	/**
	 * 本地配置文件根目录的系统属性名，默认为 ${user.home}/configcentre
	 */
	public static final String LOCAL_DIR_PROPERTY = "configcentre.dir";

	/**
	 * Takes everything before the first bar, so "demo|app.xml" gives "demo"; a key without a bar
	 * makes indexOf return -1 and substring throw.
	 */
	public static String getProjectName(String key) {
		return key.substring(0, key.indexOf('|'));
	}

	/**
	 * Takes everything after the first bar, so "demo|a|b" gives "a|b"; a key without a bar gives
	 * the whole key, since -1 + 1 is 0.
	 */
	public static String getFileName(String key) {
		return key.substring(key.indexOf('|') + 1);
	}

	/**
	 * @return 该项目配置文件的本地存放目录
	 */
	public static String getFilePath(String projectName) {
		// The property is read on every call, so it must be set before the first lookup to move
		// the folder.
		String base = System.getProperty(LOCAL_DIR_PROPERTY, System.getProperty("user.home") + File.separator + "configcentre");
		return new File(base, projectName).getPath();
	}

	/**
	 * 读取本地配置文件
	 * @throws IOException 本地没有该配置文件
	 */
	public static byte[] getConfigFileByte(String projectName, String fileName) throws IOException {
		// Reads the whole file into memory; a missing file throws NoSuchFileException, which is an
		// IOException.
		return Files.readAllBytes(new File(getFilePath(projectName), fileName).toPath());
	}
}
