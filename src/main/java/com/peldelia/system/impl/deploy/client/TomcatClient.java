/*
 * Deploys, removes and controls exploded web applications in a Tomcat installation by copying
 * directories under the webapps root, and by calling Tomcat JMX MBeans when the server is online.
 * The root comes from setEarRootPath or, failing that, from the catalina.home config attribute,
 * and every app path is built as root + "/" + appName. undeployApp leaves a flag file in any
 * directory it cannot remove, and cleanCorpseAppDirs later removes each directory carrying that
 * flag. Queue deployment is always refused.
 */
package com.peldelia.system.impl.deploy.client;

import com.allavan.system.ServerContext;
import com.peldelia.ext.system.config.ServerConfig;
import com.peldelia.ext.system.deploy.QueueModel;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.system.impl.helper.XmlHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TomcatClient extends AbstractDeployClient {

	/**
	 * When non-null this replaces the webapps root derived from catalina.home.
	 */
	private String earRootPath;

	/**
	 * Read only by deploySysJar; in embedded mode it stays null until setTomcatHome is called.
	 */
	private String tomcatHome;

	/**
	 * Marker that undeployApp writes and cleanCorpseAppDirs looks for.
	 */
	private static final String DELETED_FLAG_FILE = "__deleted.eos";

	public String getTomcatHome() {
		return tomcatHome;
	}

	public void setTomcatHome(String tomcatHome) {
		this.tomcatHome = tomcatHome;
	}

	public String getEarRootPath() {

		ServerConfig config = ServerConfig.getInstance();

		// An explicit root wins; otherwise the root is recomputed on every call.
		if (this.earRootPath != null) {
			return earRootPath;
		}

		String catalinaHome = config.getAttribute("catalina.home");
		// A canonicalization failure is only logged, so the raw catalina.home value is used;
		// "/opt/tomcat/../tomcat" becomes "/opt/tomcat/webapps" when it succeeds.
		try {
			catalinaHome = new File(catalinaHome).getCanonicalPath();
		} catch (Exception e) {
			log.error(e);
		}
		return catalinaHome + "/webapps";
	}

	public void setEarRootPath(String earRootPath) {
		this.earRootPath = earRootPath;
	}

	public TomcatClient() {
		if (!ServerContext.getInstance().isEmbedded()) {
			ServerConfig config = ServerConfig.getInstance();
			this.tomcatHome = config.getAttribute("catalina.home");
		}
	}

	public void deployApp(String appName, String warPath) throws Exception {

		// Online, the host's auto-deploy is switched off while files are copied, then switched
		// back on before waiting for the app to start; if the copy throws, auto-deploy is left
		// off.
		if (isOnline()) {
			setAutoDeploy(false);
			deployAppOffline(appName, warPath);
			setAutoDeploy(true);

			waitAppStarted(appName);
		} else {
			deployAppOffline(appName, warPath);
		}
	}

	/**
	 * 离线部署 Web工程
	 * 
	 * @param appName
	 * @param warPath
	 * @throws Exception
	 */
	private void deployAppOffline(String appName, String warPath)
			throws Exception {
		// warPath must be an existing exploded directory; its whole tree is copied into
		// webapps/appName.
		File srcDir = new File(warPath);
		String appDir = getEarRootPath() + "/" + appName;
		if (!srcDir.exists()) {
			throw new Exception(srcDir.getAbsolutePath() + " does not exist.");
		}

		// 拷贝文件

		Project prj = new Project();
		Copy copy = new Copy();
		// Overwriting lets a redeploy replace older files, while preserved timestamps keep the
		// source modification times.
		copy.setOverwrite(true);
		copy.setPreserveLastModified(true);
		copy.setEncoding(System.getProperty("file.encoding"));
		copy.setProject(prj);
		copy.setTodir(new File(appDir));
		copy.setIncludeEmptyDirs(true);
		FileSet fs = new FileSet();
		fs.setProject(prj);
		fs.setDir(new File(warPath));
		fs.setIncludes("**/**");
		copy.addFileset(fs);
		copy.execute();
	}

	public void updateWar(String appName, String webDir) throws Exception {
		super.updateWarOffline(appName, webDir);
	}

	public void undeployApp(String appName) throws Exception {
		String appDir = getEarRootPath() + "/" + appName;
		File warDir = new File(appDir);
		if (!warDir.exists()) {
			log.warn(appDir + " does not exist.");
		} else {
			// Entries are deleted one by one with failures ignored; only then is the directory
			// itself tried.
			List<File> filesToDelete = FileHelper.listDirAndFiles(
					new File(appDir), null);
			for (File file : filesToDelete) {
				file.delete();
			}
			warDir.delete();

			// 如果目录无法删除(可能还有文件句柄),在目录里创建一个文件作为标志
			if (warDir.exists()) {
				// cleanCorpseAppDirs removes any app directory containing this flag on a later
				// call.
				String deleteFlagFilename = appDir + "/" + DELETED_FLAG_FILE;
				new File(deleteFlagFilename).createNewFile();
			}
		}
	}

	public boolean startApp(String appName) throws Exception {

		// Offline, the call returns false without throwing; the same holds for stopApp and
		// reloadApp.
		if (!isOnline()) {
			return false;
		}

		try {
			return callWebModuleMBeanMethod(appName, "start");
		} catch (Exception e) {
			throw new Exception("start web application " + appName + " failed. "
					+ e.getMessage());
		}
	}

	public boolean stopApp(String appName) throws Exception {

		if (!isOnline()) {
			return false;
		}

		try {
			return callWebModuleMBeanMethod(appName, "stop");
		} catch (Exception e) {
			throw new Exception("stop web application " + appName + " failed. "
					+ e.getMessage());
		}
	}

	public boolean reloadApp(String appName) throws Exception {

		if (!isOnline()) {
			return false;
		}

		try {
			return callWebModuleMBeanMethod(appName, "reload");
		} catch (Exception e) {
			throw new Exception("reload web application " + appName
					+ " failed. " + e.getMessage());
		}
	}

	/**
	 * For appName "crm" the pattern is "*:j2eeType=WebModule,name=//localhost/crm,*"; the
	 * operation is invoked with no arguments, and true is returned whenever it does not throw.
	 */
	private boolean callWebModuleMBeanMethod(String appName, String methodName)
			throws Exception {

		MBeanServer mBeanServer = findMBeanServer();
		ObjectName oname = findMBean(mBeanServer,
				"*:j2eeType=WebModule,name=//localhost/" + appName + ",*");
		try {
			mBeanServer.invoke(oname, methodName, null, null);
		} catch (Exception e) {
			throw new Exception("can't " + methodName + " " + appName
					+ " web application!\n" + e.getMessage());
		}

		return true;
	}

	/**
	 * 设置部署参数.需要启用JMX才能生效
	 * 
	 */
	private void setAutoDeploy(boolean autoDeploy) {

		// Failures are logged as warnings, so deployment continues with auto-deploy unchanged.
		try {
			MBeanServer mBeanServer = findMBeanServer();
			ObjectName oname = findMBean(mBeanServer,
					"Catalina:type=Host,host=localhost");
			mBeanServer.setAttribute(oname, new Attribute("autoDeploy",
					new Boolean(autoDeploy)));
		} catch (Exception e) {
			log.warn(e);
		}
	}

	public void deployQueue(QueueModel queue) throws Exception {

		throw new Exception("tomcat does not support queue deploy!");
	}

	public void undeployQueue(QueueModel queue) throws Exception {

		throw new Exception("tomcat does not support queue undeploy!");
	}

	public String getEarPath(String appName) {

		// For Tomcat the ear path and the war path are the same directory.
		return getWarPath(appName);
	}

	public String getWarPath(String appName) {

		return getEarRootPath() + "/" + appName;
	}

	public boolean validateAppServerConsoleUserPassword(String user,
			String password) throws Exception {

		// No check is made; every user and password is accepted.
		boolean validated = true;

		return validated;
	}

	public Map<String, Integer> findAppServerPorts() throws Exception {

		Map<String, Integer> maps = new HashMap<String, Integer>();

		// Ports are read from catalina.home/conf/server.xml and keyed by name.
		String configFile = ServerConfig.getInstance().getAttribute(
				"catalina.home")
				+ "/conf/server.xml";
		if (!(new File(configFile).exists())) {
			throw new FileNotFoundException(configFile + " not found!");
		}
		Document doc = null;
		try {
			doc = XmlHelper.parsseDocument(configFile);
		} catch (Exception e) {
			throw e;
		}

		Element serverNd = doc.getDocumentElement();
		String shutdownPort = XmlHelper.findAttribute(serverNd, "port");
		String shutdownPortName = XmlHelper.findAttribute(serverNd, "shutdown");
		// <Server port="8005" shutdown="SHUTDOWN"> yields SHUTDOWN -> 8005; a non-numeric port
		// throws NumberFormatException.
		maps.put(shutdownPortName, Integer.valueOf(shutdownPort));

		Element ajpNode = XmlHelper.findElement(serverNd, "Connector",
				"protocol", "AJP/", 1);
		if (ajpNode != null) {
			String ajpPortName = XmlHelper.findAttribute(ajpNode, "protocol");
			String ajpPort = XmlHelper.findAttribute(ajpNode, "port");
			// The AJP entry is keyed by the connector's protocol string.
			maps.put(ajpPortName, Integer.valueOf(ajpPort));
		} else {
			// A missing connector fails the whole lookup rather than returning a partial map.
			throw new Exception("AJP Connector not found.");
		}

		// The HTTP connector is picked out as the Connector that has a maxHttpHeaderSize
		// attribute.
		Element httpNode = XmlHelper.findElementByExistingAttributes(serverNd,
				"Connector", new String[] { "maxHttpHeaderSize" });
		if (httpNode != null) {
			String httpPort = XmlHelper.findAttribute(httpNode, "port");
			maps.put("HTTP", Integer.valueOf(httpPort));
		} else {
			throw new Exception("HTTP Connector not found.");
		}

		return maps;
	}

	public void deploySysJar(String jarsDir, boolean overwrite)
			throws Exception {

		// Jars go to tomcatHome/shared/lib.
		String libDir = this.tomcatHome + "/shared/lib";

		try {
			File srcDir = new File(jarsDir);
			if (!srcDir.exists()) {
				throw new Exception(srcDir.getAbsolutePath()
						+ " does not exist.");
			}

			FileHelper.copyFilesToDir(jarsDir, libDir, true, true, false, null,
					null);

			log.debug("System jar files copyed to " + libDir + " dir");
		} catch (Exception e) {
			log.error("Failed to copy jar files to " + libDir + " dir of", e);
			// The error is logged with the target dir and then rethrown, so the caller still sees
			// the original exception.
			throw e;
		}
	}

	@Override
	public void cleanCorpseAppDirs() {
		String earRootDir = getEarRootPath();

		// Only subdirectories of the webapps root are considered; listFiles returns null when the
		// root is missing or unreadable, which the next check handles.
		File[] earDirs = new File(earRootDir).listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				}

				return false;
			}
		});

		if (earDirs == null || earDirs.length <= 0) {
			return;
		}

		for (File earDir : earDirs) {
			String deleteFlagFile = earDir.getAbsolutePath() + "/"
					+ DELETED_FLAG_FILE;
			if (new File(deleteFlagFile).exists()) {
				// The whole flagged directory is removed, including the flag file itself.
				FileHelper.rmdirCascade(earDir);
			}
		}
	}

}
