/*
 * Installs and controls applications on a WebLogic domain found through the WEBLOGIC_DOMAIN_HOME
 * config attribute or system property. All ear, war and copy paths derive from getEarRootPath.
 * Online operations look up a DeploymentManager or AppDeploymentRuntime MBean in the domain
 * runtime MBean server and invoke it; each call opens its own connection through MBeanHelper with
 * credentials from ServerConfig. Start, stop and reload do nothing offline and return false,
 * queues are only logged, and ports come from parsing config.xml.
 */
package com.peldelia.system.impl.deploy.client;

import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.system.config.ServerConfig;
import com.peldelia.ext.system.deploy.QueueModel;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.system.config.impl.ConfigFileBuilder;
import com.peldelia.system.impl.deploy.client.weblogic.MBeanHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Deploys applications as exploded "<name>.ear" directories under <DOMAIN_HOME>/applications.
 * Offline every operation is a file copy; online the application is deployed, started, stopped
 * and reloaded through the server's deployment MBeans, reached over remote JMX with MBeanHelper
 * at the configured localIP/jndiPort with the console user and password of config.xml.
 */
public class WebLogicClient extends AbstractDeployClient {

	private static Logger log = LogFactory.getLogger(WebLogicClient.class);

	private static final String DEPLOYMENT_MANAGER = "com.bea:Name=DeploymentManager,Type=DeploymentManager";

	private String earRootPath;

	/**
	 * Read once in the constructor: the config attribute wins over the system property, and when
	 * both are absent it stays null.
	 */
	private String domainHome;

	public WebLogicClient() {
		this(true);
	}

	public WebLogicClient(boolean isOnline) {
		setOnline(isOnline);
		ServerConfig config = ServerConfig.getInstance();
		domainHome = config.getAttribute(ServerConfig.WEBLOGIC_DOMAIN_HOME);
		if (domainHome == null) {
			domainHome = System.getProperty(ServerConfig.WEBLOGIC_DOMAIN_HOME);
		}
	}

	public String getEarRootPath() {
		// An explicit setEarRootPath value is used as is, without canonicalization.
		if (this.earRootPath != null) {
			return this.earRootPath;
		}
		// e.g. weblogic=><DOMAIN_HOME>/applications
		String home = domainHome;
		try {
			// Canonicalization resolves "." and ".." and links; if it throws, the error is logged
			// and the path is used as given.
			home = new File(home).getCanonicalPath();
		} catch (Exception e) {
			log.error(e);
		}
		return home + "/applications";
	}

	public void setEarRootPath(String earRootPath) {
		this.earRootPath = earRootPath;
	}

	public String getEarPath(String appName) {
		// E.g. root /d/applications and app "shop" give /d/applications/shop.ear, and getWarPath
		// gives /d/applications/shop.ear/shop.war.
		return getEarRootPath() + "/" + appName + ".ear";
	}

	public String getWarPath(String appName) {
		return getEarPath(appName) + "/" + appName + ".war";
	}

	public void deployApp(String appName, String earPath) throws Exception {
		File srcDir = new File(earPath);
		// When the source is missing, nothing is copied and no MBean is touched.
		if (!srcDir.exists()) {
			throw new Exception(srcDir.getAbsolutePath() + " does not exist.");
		}
		// Files are copied first in both modes, so the online deploy below points the server at an
		// already populated ear directory.
		FileHelper.copyFilesToDir(earPath, getEarPath(appName), true, true, false, null, null);
		log.debug("Application " + appName + " copied to " + getEarPath(appName));
		if (isOnline()) {
			MBeanServerConnection conn = getConnection(MBeanHelper.MBEANSERVER_DOMAIN_RUNTIME);
			// A null here is reported as an exception after the copy has already been made.
			ObjectName manager = MBeanHelper.findMBean(conn, new ObjectName(DEPLOYMENT_MANAGER));
			if (manager == null) {
				throw new Exception("can't find " + DEPLOYMENT_MANAGER + " mbean!");
			}
			// The signature array must match the operation's parameter types exactly: name, path,
			// String array, String, Properties; only the first two are given values.
			conn.invoke(manager, "deploy", new Object[] { appName, getEarPath(appName), null, null, null },
					new String[] { String.class.getName(), String.class.getName(), String[].class.getName(),
							String.class.getName(), Properties.class.getName() });
			// Then waits through the inherited waitAppStarted before returning.
			waitAppStarted(appName);
		}
	}

	public void updateWar(String appName, String webDir) throws Exception {
		// Always the inherited offline update, whether the client is online or not; no MBean is
		// called.
		super.updateWarOffline(appName, webDir);
	}

	public void undeployApp(String appName) throws Exception {
		if (isOnline()) {
			// Online, the deployment MBean is undeployed before the files are removed; if that
			// throws, the directory stays.
			callAppDeploymentMBeanMethod(appName, "undeploy");
		}
		String appDir = getEarPath(appName);
		// A missing directory only logs a warning, so undeploying twice does not fail.
		if (!new File(appDir).exists()) {
			log.warn(appDir + " does not exist.");
			return;
		}
		FileHelper.rmdirCascade(appDir);
	}

	public boolean startApp(String appName) throws Exception {
		if (!isOnline()) {
			return false;
		}
		try {
			return callAppDeploymentMBeanMethod(appName, "start");
		} catch (Exception e) {
			// The original exception is replaced by a new one that carries only its message.
			throw new Exception("start web application " + appName + " failed. " + e.getMessage());
		}
	}

	public boolean stopApp(String appName) throws Exception {
		if (!isOnline()) {
			return false;
		}
		try {
			return callAppDeploymentMBeanMethod(appName, "stop");
		} catch (Exception e) {
			throw new Exception("stop web application " + appName + " failed. " + e.getMessage());
		}
	}

	public boolean reloadApp(String appName) throws Exception {
		if (!isOnline()) {
			return false;
		}
		try {
			return callAppDeploymentMBeanMethod(appName, "redeploy");
		} catch (Exception e) {
			throw new Exception("reload web application " + appName + " failed. " + e.getMessage());
		}
	}

	/**
	 * Invokes a no-argument operation on the application's deployment MBean in the domain runtime
	 * MBean server.
	 */
	private boolean callAppDeploymentMBeanMethod(String appName, String methodName) throws Exception {
		MBeanServerConnection conn = getConnection(MBeanHelper.MBEANSERVER_DOMAIN_RUNTIME);
		ObjectName oname = MBeanHelper.findMBean(conn,
				new ObjectName("com.bea:Type=AppDeploymentRuntime,Name=" + appName + ",*"));
		if (oname == null) {
			throw new Exception("can't find the deployment of " + appName + "!");
		}
		try {
			// Null params and signature invoke the operation with no arguments.
			conn.invoke(oname, methodName, null, null);
		} catch (Exception e) {
			throw new Exception("can't " + methodName + " " + appName + " web application!\n" + e.getMessage());
		}
		// Every failure throws, so true is the only value returned.
		return true;
	}

	private MBeanServerConnection getConnection(String mbeanServerName) throws Exception {
		ServerConfig config = ServerConfig.getInstance();
		// The console user and decrypted password come from ServerConfig; the validation method
		// passes its own instead.
		return getConnection(config.getUsername(), config.getDecryptedPassword(), mbeanServerName);
	}

	private MBeanServerConnection getConnection(String user, String password, String mbeanServerName)
			throws Exception {
		ServerConfig config = ServerConfig.getInstance();
		// A fresh connection per call; the client keeps none.
		return MBeanHelper.getMbeanServer(config.getLocalIP(), config.getJndiPort(), user, password,
				mbeanServerName);
	}

	/**
	 * The queues of an application are resources of the domain's JMS module, which is configured
	 * on the server, so the client has nothing to deploy.
	 */
	public void deployQueue(QueueModel queue) throws Exception {
		log.info("Queue " + queue.getJndiName() + " must be configured in a JMS module of the WebLogic domain.");
	}

	public void undeployQueue(QueueModel queue) throws Exception {
		log.info("Queue " + queue.getJndiName() + " is left in the JMS module of the WebLogic domain.");
	}

	/**
	 * Connects to the server's runtime MBean server with the given user; a refused login gives
	 * false.
	 */
	public boolean validateAppServerConsoleUserPassword(String user, String password) throws Exception {
		try {
			getConnection(user, password, MBeanHelper.MBEANSERVER_RUNTIME);
			return true;
		} catch (SecurityException e) {
			log.debug("validateAppServerConsoleUserPassword ...error. " + e.getMessage());
			return false;
		}
	}

	/**
	 * Reads the listen port of the server named by appServerName from
	 * <DOMAIN_HOME>/config/config.xml.
	 */
	public Map<String, Integer> findAppServerPorts() throws Exception {
		Map<String, Integer> maps = new HashMap<String, Integer>();
		String configFile = domainHome + "/config/config.xml";
		if (!new File(configFile).exists()) {
			throw new FileNotFoundException(configFile + " not found!");
		}
		// A null server name matches no entry, so the loop ends in the exception below.
		String serverName = ServerConfig.getInstance().getAttribute(ServerConfig.APP_SERVER_NAME);
		Document doc = ConfigFileBuilder.parsseDocument(configFile);
		List<Element> servers = ConfigFileBuilder.findElements(doc.getDocumentElement(), "server");
		for (Element server : servers) {
			if (serverName != null && serverName.equals(ConfigFileBuilder.getNodeValue(server, "name"))) {
				String port = ConfigFileBuilder.getNodeValue(server, "listen-port");
				// no explicit listen-port means the WebLogic default
				maps.put("HTTP", port == null ? 7001 : Integer.valueOf(port.trim()));
				return maps;
			}
		}
		throw new Exception("Server " + serverName + " not found in " + configFile + ".");
	}

	public void deploySysJar(String jarsDir, boolean overwrite) throws Exception {
		String libDir = domainHome + "/lib";
		File srcDir = new File(jarsDir);
		if (!srcDir.exists()) {
			throw new Exception(srcDir.getAbsolutePath() + " does not exist.");
		}
		// The caller's overwrite flag goes to the copy in the position where deployApp always
		// passes true.
		FileHelper.copyFilesToDir(jarsDir, libDir, true, overwrite, false, null, null);
		log.debug("System jar files copyed to " + libDir + " dir");
	}
}
