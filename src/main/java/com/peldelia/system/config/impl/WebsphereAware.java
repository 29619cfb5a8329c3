/*
 * Detects a WebSphere profile from the was.repository.root property and reports its version and
 * its HTTP and bootstrap ports. inspect() fills the version from the profile.version XML file,
 * which getCurrentVersion() then returns. Both port getters go through getPort(). getPort() first
 * asks the first registered MBean server for this server's cell, node and name, to pick the exact
 * entry in that node's serverindex.xml. Otherwise it scans the repository for a serverindex.xml
 * and reads an application-server entry.
 */
package com.peldelia.system.config.impl;

import com.allavan.internal.system.AbstractServerTypeAware;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.XmlUtil;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class WebsphereAware extends AbstractServerTypeAware {

	private String version = null;
	private static Logger log = LogFactory.getLogger(WebsphereAware.class);

	public WebsphereAware() {
		super();
		setEarSupported(true);
		setEjbSupported(true);
		setJmsSupported(true);
	}


	
	public boolean inspect() {
		String home = AccessController.doPrivileged(
				new PrivilegedAction<String>() {
					public String run() {
						return System.getProperty("was.repository.root");
					}
				}
				);

		if (home == null || "".equals(home.trim())) {
			return false;
		}
		// The version file is resolved relative to the repository root, under
		// ../properties/version.
		File configFile = new File(home, "../properties/version/profile.version");

		if (!configFile.exists()) {
			return false;
		}
		Document doc = XmlUtil.parseFileThrowsException(configFile);

		try {
			// A missing node or value is caught and ends in false.
			Node node = XmlUtil.findNode(doc, "profile/version");
			version = XmlUtil.getNodeValue(node);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	
	public String getServerType() {
		return "websphere";
	}

	
	public String getCurrentVersion() {
		return version;
	}

	
	public Object getExtValue(Object key) {
		return null;
	}

	
	public String getJNDIPrefix() {

		return null;
	}

	
	public int getHttpPort() {
		// Reads the WC_defaulthost endpoint; 9080 is returned only when the repository scan finds
		// a serverindex.xml but cannot read that endpoint from it.
		return getPort("WC_defaulthost", 9080);
	}


	
	public int getJndiPort() {
		// Reads the BOOTSTRAP_ADDRESS endpoint, falling back to 2809 under the same rule as
		// getHttpPort().
		return getPort("BOOTSTRAP_ADDRESS", 2809);
	}

	private MBeanServer findMBeanServer() throws Exception {
		MBeanServer mBeanServer = null;
		// Uses the first MBean server registered in this JVM and returns null with a warning when
		// none exists, which makes getPort() go straight to the repository scan.
		if (MBeanServerFactory.findMBeanServer(null).size() > 0) {
			mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
		} else {
			log.warn("Can not found MBean server");
		}
		return mBeanServer;
	}

	private ObjectName findMBean(MBeanServer mBeanServe, String objectName) throws Exception {
		Set names = null;
		try {
			names = mBeanServe.queryNames(new ObjectName(objectName), null);
		} catch (Exception e) {
			throw e;
		}
		// Returns null with a warning when no MBean matches the pattern; otherwise it returns
		// whichever name the set's iterator yields first, so with several matches the choice is
		// not fixed.
		if (names == null || names.size() == 0) {
			log.warn("can't find " + objectName + " mbean!");
			return null;
		}
		ObjectName oname = null;
		for (Iterator it = names.iterator(); it.hasNext();) {
			oname = (ObjectName)it.next();
			break;
		}
		return oname;
	}

	private int getPort(final String portName, final int defaultPort) {
		try {
			final String home = AccessController.doPrivileged(
					new PrivilegedAction<String>() {
						public String run() {
							return System.getProperty("was.repository.root");
						}
					}
					);

			boolean found = false;

			MBeanServer mbeanServer = findMBeanServer();

			if (mbeanServer != null) {
				try {
					ObjectName oname = findMBean(mbeanServer, "WebSphere:j2eeType=J2EEServer,type=Server,*");
					String cellName = null;
					String nodeName = null;
					String serverName = null;

					try {
						// If oname is null or an attribute cannot be read, the failure is logged
						// at debug level and the missing names send getPort() on to the repository
						// scan.
						cellName = (String)mbeanServer.getAttribute(oname, "cellName");
						nodeName = (String)mbeanServer.getAttribute(oname, "nodeName");
						serverName = (String)mbeanServer.getAttribute(oname, "name");
					} catch (Exception e) {
						log.debug(e);
					}
					if (cellName != null && nodeName != null && serverName != null) {
						File configFile = new File(home + File.separator + "cells" + File.separator + cellName
								+ File.separator + "nodes" + File.separator + nodeName + File.separator + "serverindex.xml");
						if (configFile.exists()) {
							Document doc = XmlUtil.parseFileThrowsException(configFile);

							try {
								// The query picks this server's APPLICATION_SERVER entry and its
								// special endpoint named portName, then reads the port attribute;
								// a failure here falls through to the scan, not to defaultPort.
								Node node = XmlUtil.findNode(doc,
										"serverindex:ServerIndex/serverEntries[@serverName='" + serverName
										+ "'][@serverType='APPLICATION_SERVER']/specialEndpoints[@endPointName='" + portName
										+ "']/endPoint");

								return Integer.parseInt(XmlUtil.getAttributeValue(node, "port"));
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {
					log.debug(e);
				}
			}
			if (found || home == null || "".equals(home.trim())) {
				return 0; 
			}
			// no running server info: scan the repository for the first node's serverindex.xml
			File configFile = new File(home, "cells");
			// Takes the first cell directory that has a nodes subdirectory, so configFile then
			// points at that cell's nodes directory.
			File[] lists = configFile.listFiles();
			for (File file : lists) {
				File tempFile = new File(file, "nodes");
				if (tempFile.exists()) {
					configFile = tempFile;
					break;
				}
			}
			lists = configFile.listFiles();
			// Among the node directories, picks the first that has both a servers subdirectory and
			// a serverindex.xml; with several cells or nodes, the listing order decides which one
			// is read.
			for (File file : lists) {
				File tempFile = new File(file, "servers");
				if (tempFile.exists()) {
					tempFile = new File(file, "serverindex.xml");
					if (tempFile.exists()) {
						configFile = tempFile;
						break;
					}
				}
			}
			if (!configFile.exists()) {
				return 0;
			}
			Document doc = XmlUtil.parseFileThrowsException(configFile);

			try {
				// Unlike the MBean path, this query has no serverName filter and reads an
				// APPLICATION_SERVER entry carrying portName; only a failure at this step returns
				// defaultPort.
				Node node = XmlUtil.findNode(doc,
						"serverindex:ServerIndex/serverEntries[@serverType='APPLICATION_SERVER']/specialEndpoints[@endPointName='"
						+ portName + "']/endPoint");
				return Integer.parseInt(XmlUtil.getAttributeValue(node, "port"));
			} catch (Exception e) {
				return defaultPort;
			}
		} catch (Exception e) {
			return 0;
		}
	}

}
