package com.hc360.config;

import com.hc360.config.manager.util.ServerInvokerHelper;

import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.w3c.dom.Document;

/**
 * The library's example: a web application in embedded Jetty whose context names
 * ConfigureCentreListener, as its web.xml would, reads a config file and keys, then stops.
 * Arguments: domain port projectName fileName systemName password
 */
public class Example {
	/** Starts a web application whose listener is ConfigureCentreListener. */
	static Server startWebApplication() throws Exception {
		// Port 0 takes any free port.
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		// Added in code, in place of a web.xml entry.
		context.addEventListener(new ConfigureCentreListener());
		server.setHandler(context);
		server.start();
		return server;
	}

	/**
	 * Arguments: 0 domain, 1 port, 2 projectName, 3 fileName, 4 systemName, 5 password. With
	 * fewer, an array index throws.
	 */
	public static void main(String[] args) throws Exception {
		ServerInvokerHelper.setConfigureCentreDoamin(args[0]);
		ServerInvokerHelper.setConfigureCentrePort(args[1]);
		Server server = startWebApplication();
		System.out.println("config file: " + new String(ServerInvokerHelper.getSysConfigFileByte(args[2], args[3]), "UTF-8"));
		Document document = (Document) ServerInvokerHelper.getSysConfigFile(args[2], args[3]);
		System.out.println("document root: " + document.getDocumentElement().getTagName());
		// A null version asks for the newest pair.
		System.out.println("key pair: " + Arrays.toString(SecretKeyHelper.getSecretKey(args[4], args[5], null)));
		System.out.println("public key: " + SecretKeyHelper.getPublicKey(args[4]));
		server.stop();
	}
}
