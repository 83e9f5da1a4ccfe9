/*
 * Parses a ConfigFileObj's bytes into an XML DOM document with a default DocumentBuilderFactory,
 * and turns any setup or parse failure into a RuntimeException.
 */
package com.hc360.config.manager.util;

import com.hc360.config.manager.bo.ConfigFileObj;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * 旧版本的配置文件形式：XML文档
 */
public class OldUtils {
	/**
	 * projectName and fileName only go into the error message; the object's own names are not
	 * read.
	 */
	public static Document configFileObj2Document(ConfigFileObj configFileObj, String projectName, String fileName) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(configFileObj.getConfigFileData()));
		} catch (Exception e) {
			throw new RuntimeException("配置文件解析为XML文档失败，projectName=" + projectName + ",fileName=" + fileName, e);
		}
	}
}
