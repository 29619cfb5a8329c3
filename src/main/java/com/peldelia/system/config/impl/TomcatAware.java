/*
 * Detects a Tomcat runtime and reports its version, JNDI prefix and HTTP port. Only inspect()
 * fills currentVersion, so inspect() must run before getCurrentVersion(). inspect() tries a JBoss
 * probe first, then Tomcat's ServerInfo class by reflection, then the catalina.base and
 * catalina.home properties. getHttpPort() does not depend on inspect(); it reads conf/server.xml
 * under catalina.home on its own.
 */
package com.peldelia.system.config.impl;

import com.allavan.internal.system.AbstractServerTypeAware;
import com.allavan.system.utility.XmlUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TomcatAware extends AbstractServerTypeAware {

	private String currentVersion = null;
	public TomcatAware() {
		super();
		setEarSupported(false);
		setEjbSupported(false);
		setJmsSupported(false);
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	
	public boolean inspect() {
		try {
			// JBoss embeds Tomcat classes, so it must not be reported as Tomcat
			Class.forName("org.jboss.Version");
			
			return false;
		} catch (Exception th) {
		}
		try {
			Class tomcatInfo = Class.forName("org.apache.catalina.util.ServerInfo");

			Method getServerInfo = tomcatInfo.getMethod("getServerInfo");

			String info = (String)getServerInfo.invoke(null);
			// ServerInfo returns text such as "Apache Tomcat/9.0.1", and the part after the first
			// '/' becomes the version, "9.0.1"; with no slash, or a slash at index 0, the whole
			// string is kept.
			int pos = info.indexOf('/');

			if (pos > 0) {
				currentVersion = info.substring(pos + 1);
			} else {
				currentVersion = info;
			}
			return true;
		} catch (Exception th) {
		}
		try {
			// fall back to the catalina system properties
			String home = AccessController.doPrivileged(
					new PrivilegedAction<String>() {
						public String run() {
							String home = System.getProperty("catalina.base");
							if (home == null) {
								home = System.getProperty("catalina.home");
							}
							return home;
						}
					}
					);

			// Either property set to a non-blank path counts as Tomcat, and the version is then
			// recorded as the fixed string "5.5".
			if (home == null || "".equals(home.trim())) {
				return false;
			} else {
				currentVersion = "5.5";
				return true;
			}
		} catch (Exception th) {
		}
		return false;
	}

	
	public String getServerType() {
		return "tomcat";
	}

	
	public Object getExtValue(Object key) {
		return null;
	}

	
	public String getJNDIPrefix() {
		return "java:comp/env/";
	}

	
	public int getHttpPort() {
		try {
			String home = AccessController.doPrivileged(
					new PrivilegedAction<String>() {
						public String run() {
							return System.getProperty("catalina.home");
						}
					}
					);

			if (home == null || "".equals(home.trim())) {
				return 0; 
			}
			File configFile = new File(home, "conf/server.xml");

			if (!configFile.exists()) {
				return 0; 
			}
			Document doc = XmlUtil.parseFileThrowsException(configFile);
			NodeList nodeList = XmlUtil.findNodes(doc, "Server/Service/Connector");

			for (int i = 0; i < nodeList.getLength(); i++) {
				Element elem = (Element)nodeList.item(i);
				String protocol = elem.getAttribute("protocol");

				// Returns the port of the first Connector whose protocol does not contain "AJP".
				// Under DOM a missing protocol attribute reads as an empty string, so such a
				// connector also qualifies. Example: an HTTP connector on 8080 listed before an
				// AJP connector on 8009 gives 8080, and an AJP connector listed first is skipped.
				if (protocol == null ||
				protocol.indexOf("AJP") == -1) {
					return Integer.parseInt(elem.getAttribute("port"));
				}
			}
			return 0;
		} catch (Exception e) {
			// A parse failure, a non-numeric port attribute or any other exception reports 0, the
			// same value as an unknown port.
			return 0;
		}
	}

	
	public int getJndiPort() {
		return 0;
	}

}
