/*
 * Detects a WebLogic runtime by reflection and reports its version and listening port. inspect()
 * stores the major and minor version from WebLogic's VersionInfo singleton, and
 * getCurrentVersion() formats them. getCurrentVersion() therefore returns null until inspect() has
 * read both values. getHttpPort() finds this server's entry in config/config.xml under the working
 * directory, and getJndiPort() reuses that same port.
 */
package com.peldelia.system.config.impl;

import com.allavan.internal.system.AbstractServerTypeAware;

import java.io.File;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WeblogicAware extends AbstractServerTypeAware {

	/**
	 * -1 marks a value not yet read; getCurrentVersion() treats either field at -1 as an unknown
	 * version.
	 */
	private int majorVersion = -1;

	private int minorVersion = -1;

	public WeblogicAware() {
		super();
		setEarSupported(true);
		setEjbSupported(true);
		setJmsSupported(true);
	}

	
	public boolean inspect() {
		try {
			Class weblogicInfo = Class.forName("weblogic.common.internal.VersionInfo");

			Method theOne = weblogicInfo.getMethod("theOne");

			Method getMajor = weblogicInfo.getMethod("getMajor");

			Method getMinor = weblogicInfo.getMethod("getMinor");

			Object weblogic = theOne.invoke(null);

			majorVersion = (Integer)getMajor.invoke(weblogic);
			minorVersion = (Integer)getMinor.invoke(weblogic);
			return true;
		} catch (Exception th) {
			return false;
		}
	}

	
	public String getServerType() {
		return "weblogic";
	}

	
	public String getCurrentVersion() {
		// Example: major 10 and minor 3 give "10.3".
		if (majorVersion != -1 && minorVersion != -1) {
			return majorVersion + "." + minorVersion;
		} else {
			return null;
		}
	}

	
	public String[] getSupportedVersions() {
		return new String[] {"9.2","10.0","10.3"};
	}

	
	public Object getExtValue(Object key) {
		return null;
	}

	
	public String getJNDIPrefix() {
		return null;
	}

	
	public int getHttpPort() {
		// weblogic.Name identifies this server among the server entries of the domain config, and
		// the working directory is taken as the domain root.
		String serverName = System.getProperty("weblogic.Name");

		String home = AccessController.doPrivileged(
				new PrivilegedAction<String>() {
					public String run() {
						return System.getProperty("user.dir");
					}
				}
				);

		if (home == null || "".equals(home.trim())) {
			return 0;
		}
		File configFile = new File(home, "config/config.xml");

		if (!configFile.exists()) {
			return 0; 
		}
		try {
			Document doc = ConfigFileBuilder.parsseDocument(configFile.getAbsolutePath());
			List<Element> servers = ConfigFileBuilder.findElements(doc.getDocumentElement(), "server");
			for (Element server : servers) {
				String name = ConfigFileBuilder.getNodeValue(server, "name");
				// Only the entry whose name matches is used; if no entry matches, the loop ends
				// and the method reports 0.
				if (serverName.equals(name)) {
					String portStr = ConfigFileBuilder.getNodeValue(server, "listen-port");
					if (portStr != null) {
						return Integer.parseInt(portStr.trim());
					} else {
						// no explicit listen-port means the WebLogic default
						return 7001;
					}
				}
			}
			return 0;
		} catch (Exception e) {
			// Any parse or lookup failure is printed and reported as port 0.
			e.printStackTrace();
			return 0;
		}
	}

	
	public int getJndiPort() {
		return getHttpPort();
	}

}
