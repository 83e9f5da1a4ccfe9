/*
 * Serializable holder for one configuration file: its project, file name, version string and raw
 * content bytes. ConfigureService returns it and OldUtils parses its bytes.
 */
package com.hc360.config.manager.bo;

import java.io.Serializable;

/**
 * 配置文件对象
 */
public class ConfigFileObj implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 项目名称 */
	private String projectName;

	/** 配置文件名称 */
	private String fileName;

	/** 配置文件版本 */
	private String fileVer;

	/** 配置文件内容 */
	private byte[] configFileData;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileVer() {
		return fileVer;
	}

	public void setFileVer(String fileVer) {
		this.fileVer = fileVer;
	}

	/**
	 * Returns the stored array itself, not a copy, so a caller that changes it changes this
	 * object's content.
	 */
	public byte[] getConfigFileData() {
		return configFileData;
	}

	public void setConfigFileData(byte[] configFileData) {
		this.configFileData = configFileData;
	}
}
