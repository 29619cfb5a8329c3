/*
 * Command-line entry point. It builds an EmbeddedConfig from the war's web.xml plus four extra
 * context-params, initializes EmbeddedSystemCache with it and starts SystemService. The service
 * stops when standard input ends, or through a shutdown hook if the JVM exits first.
 */
package com.peldelia.ext.system.service;

import com.peldelia.ext.system.embedded.EmbeddedConfig;
import com.peldelia.ext.system.embedded.EmbeddedContributionDeployerHelper;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.system.impl.helper.XmlHelper;

import java.io.File;

import org.w3c.dom.Element;

/**
 * Starts the embedded system service of the web application in a war dir, as its host does: the
 * settings are the context-params of WEB-INF/web.xml (those EmbeddedContributionDeployerHelper
 * reads, and appName, httpPort, startUpMode and externalConfigDir). The service runs until the end
 * of standard input or the shutdown of the JVM.
 * 
 * Usage: SystemServiceMain &lt;war dir&gt;
 */
public class SystemServiceMain {

	public static void main(String[] args) throws Exception {
		// Exit status 2 marks wrong usage; status 1 marks a service that did not start.
		if (args.length != 1) {
			System.err.println("Usage: SystemServiceMain <war dir>");
			System.exit(2);
		}
		String warDir = new File(args[0]).getAbsolutePath();
		String webXml = warDir + "/WEB-INF/web.xml";
		EmbeddedConfig config = EmbeddedContributionDeployerHelper.parseConfig(webXml);
		config.setWarDir(warDir);
		// These four params are applied after parseConfig, so their values take effect over
		// anything it set; a non-numeric httpPort or startUpMode throws NumberFormatException and
		// main ends before starting anything.
		for (Element param : XmlHelper.findElements(XmlHelper.parsseDocument(webXml).getDocumentElement(), "context-param")) {
			String name = XmlHelper.getNodeValue(param, "param-name");
			String value = XmlHelper.getNodeValue(param, "param-value").trim();
			if (name.equals("appName")) {
				config.setAppName(value);
			} else if (name.equals("httpPort")) {
				config.setHttpPort(Integer.parseInt(value));
			} else if (name.equals("startUpMode")) {
				config.setStartUpMode(Integer.parseInt(value));
			} else if (name.equals("externalConfigDir")) {
				config.setExternalConfigDir(value);
			}
		}
		EmbeddedSystemCache.initOnlyOnce(true, config);

		final SystemService service = SystemService.getInstance();
		service.start();
		// A licence failure returns without starting; the reason is printed above.
		if (!service.isStarted()) {
			System.err.println("The system service did not start.");
			System.exit(1);
		}
		// Stops the service when the JVM exits another way, such as Ctrl-C.
		Thread hook = new Thread("SystemServiceStop") {
			public void run() {
				try {
					service.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Runtime.getRuntime().addShutdownHook(hook);
		System.out.println("System service started; end the input (Ctrl-D) to stop it.");
		// read blocks until input ends, and any characters typed are ignored.
		while (System.in.read() != -1) {
			// wait
		}
		// The hook is removed first so that stop is not called a second time during JVM exit.
		Runtime.getRuntime().removeShutdownHook(hook);
		service.stop();
	}
}
