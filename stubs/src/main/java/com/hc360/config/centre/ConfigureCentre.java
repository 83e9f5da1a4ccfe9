package com.hc360.config.centre;

import com.hc360.config.manager.bo.ConfigFileObj;
import com.hc360.config.service.ConfigureService;
import com.hc360.config.service.SecretKeyService;
import com.hc360.rsf.config.RsfServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the configuration centre. It serves ConfigureService over a data folder
 * (folder/projectName/fileName, versioned by the MD5 of the content) and SecretKeyService over
 * folder/secretkeys.properties, and pushes a new version of a file to each client that
 * downloaded it. Start: ConfigureCentre folder port.
 */
public class ConfigureCentre implements ConfigureService {
	private final File folder;
	private final RsfServer server;

	/** projectName|fileName → the connections that downloaded it, with the version each has */
	private final Map<String, Map<RsfServer.Connection, String>> downloads = new ConcurrentHashMap<String, Map<RsfServer.Connection, String>>();

	public ConfigureCentre(File folder, int port) throws IOException {
		this.folder = folder;
		server = new RsfServer(port);
		server.register(ConfigureService.class, this);
		server.register(SecretKeyService.class, new SecretKeyCentre(new File(folder, "secretkeys.properties")));
	}

	public int getPort() {
		return server.getPort();
	}

	public ConfigFileObj getConfigFileFromConfigure(String projectName, String configFileName) {
		ConfigFileObj configFileObj = read(projectName, configFileName);
		RsfServer.Connection connection = RsfServer.currentConnection();
		if (configFileObj != null && connection != null) {
			String key = projectName + "|" + configFileName;
			downloads.putIfAbsent(key, new ConcurrentHashMap<RsfServer.Connection, String>());
			downloads.get(key).put(connection, configFileObj.getFileVer());
		}
		return configFileObj;
	}

	public String[] configFileVersionCompareService(Map<String, String> versionMap) {
		List<String> keys = new ArrayList<String>();
		for (Map.Entry<String, String> entry : versionMap.entrySet()) {
			ConfigFileObj configFileObj = read(entry.getKey());
			if (configFileObj != null && !configFileObj.getFileVer().equals(entry.getValue())) {
				keys.add(entry.getKey());
			}
		}
		return keys.toArray(new String[keys.size()]);
	}

	/** Pushes each downloaded file whose version changed to the clients that have an older one. */
	public void pushChanges() {
		for (Map.Entry<String, Map<RsfServer.Connection, String>> entry : downloads.entrySet()) {
			ConfigFileObj configFileObj = read(entry.getKey());
			if (configFileObj == null) {
				continue;
			}
			for (Map.Entry<RsfServer.Connection, String> client : entry.getValue().entrySet()) {
				if (!configFileObj.getFileVer().equals(client.getValue())) {
					try {
						client.getKey().push("getConfigFileFromConfigure", configFileObj);
						client.setValue(configFileObj.getFileVer());
					} catch (IOException e) {
						entry.getValue().remove(client.getKey());
					}
				}
			}
		}
	}

	private ConfigFileObj read(String key) {
		int bar = key.indexOf('|');
		return read(key.substring(0, bar), key.substring(bar + 1));
	}

	private ConfigFileObj read(String projectName, String fileName) {
		File file = new File(new File(folder, projectName), fileName);
		if (!file.isFile()) {
			return null;
		}
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			ConfigFileObj configFileObj = new ConfigFileObj();
			configFileObj.setProjectName(projectName);
			configFileObj.setFileName(fileName);
			configFileObj.setConfigFileData(data);
			configFileObj.setFileVer(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))));
			return configFileObj;
		} catch (Exception e) {
			throw new RuntimeException("cannot read " + file, e);
		}
	}

	public static void main(String[] args) throws Exception {
		ConfigureCentre centre = new ConfigureCentre(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("stand-in configuration centre on rsf://localhost:" + centre.getPort() + ", data in " + args[0]);
		while (true) {
			Thread.sleep(1000);
			centre.pushChanges();
		}
	}
}
