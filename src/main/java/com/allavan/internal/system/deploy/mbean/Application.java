/*
 * Implements the management operations that a remote console or another server calls on this
 * server over JMX, mostly by delegating to deploy, licence and domain helpers. Operations that
 * write temporary files (deploy, licence update and validation) create them under the embedded
 * temp dir, name them by the current time and delete them in a finally block. Deploy and undeploy
 * return a status object that carries any exception instead of throwing it. Server lifecycle
 * listeners live in one static list shared by all instances, and setServerActive notifies them
 * after it records the new state.
 */
package com.allavan.internal.system.deploy.mbean;

import com.allavan.internal.system.deploy.ApplicationHelper;
import com.allavan.internal.system.deploy.ContributionModel;
import com.allavan.internal.system.domain.DomainManager;
import com.allavan.internal.system.domain.DomainModel;
import com.allavan.internal.system.domain.ServerModel;
import com.allavan.system.ProductInfo;
import com.allavan.system.ServerContext;
import com.allavan.system.license.LicenseModel;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.FileUtil;
import com.allavan.system.utility.FilenameUtil;
import com.allavan.system.utility.StringUtil;
import com.peldelia.ext.system.cluster.IServerLifecycleListener;
import com.peldelia.ext.system.cluster.IServerLifecycleListenerRegistry;
import com.peldelia.ext.system.cluster.ServerLifecycleEvent;
import com.allavan.system.exception.CommonException;
import com.allavan.system.exception.ResourcePersistException;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.system.impl.deploy.InternalApplicationHelper;
import com.peldelia.system.impl.deploy.hot.HotUpdateEvent;
import com.peldelia.system.impl.deploy.hot.HotUpdateQueue;
import com.peldelia.system.impl.domain.InternalDomainManager;
import com.peldelia.system.impl.exception.ContributionDeployException;
import com.peldelia.system.impl.helper.FileHelper;
import com.peldelia.system.impl.license.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Application implements ApplicationMBean, IServerLifecycleListenerRegistry {

	private static Logger log = LogFactory.getLogger(Application.class);

	public Application() {
		log.info("Application MBean initilized");
	}

	public ContributionModel findContribution(String contributionName) {
		return InternalApplicationHelper.findContribution(contributionName);
	}

	public ContributionModel[] listSystemContributions() {
		return InternalApplicationHelper.listContributions(true);
	}

	public ContributionModel[] listUserContributions() {
		return InternalApplicationHelper.listUserContributions();
	}

	/**
	 * An undeploy failure is never thrown: the exception goes into the returned status. The status
	 * is named by the joined contribution names, so {"a","b"} becomes "a,b".
	 */
	public BaseOprStatus undeployContributions(String[] contributionNames) {
		BaseOprStatus ret = new BaseOprStatus();
		ret.setName(getListString(contributionNames));
		try {
			boolean needRestartApp = ApplicationHelper
					.undeployOnline(contributionNames);
			ret.setNeedRestartApp(needRestartApp);
		} catch (Exception e) {
			ret.setException(e);
		}
		return ret;
	}
	
	/**
	 * Joins with commas and no spaces; an empty array gives an empty string.
	 */
	private String getListString(String[] names) {
		StringBuffer buf = new StringBuffer();
		boolean isFirst = true;
		for (String name : names) {
			if (isFirst) {
				isFirst = false;
			} else {
				buf.append(",");
			}
			buf.append(name);
		}
		return buf.toString();
	}

	/**
	 * Fetches the zip that a path on the admin server names into a local temp location and deploys
	 * it on this server. The result is named after this server.
	 */
	public AppOprStatusModel deployFromGovernor(
			String zipFilePath) {
		ServerModel currentServer = DomainManager.getInstance()
				.getCurrentServer();
		AppOprStatusModel ret = new AppOprStatusModel(currentServer.toString());
		File tmpZipFile = new File(EmbeddedSystemCache.getInstance()
				.getTempDir().getAbsolutePath()
				+ "/ecd" + System.currentTimeMillis());

		log.debug("Begin to deploy " + zipFilePath + " to "
				+ currentServer.toString());
		try {
			DomainModel domain = DomainManager.getInstance().getDomain();
			// Asks the admin server's own Application MBean for its HTTP port, which the download
			// then uses together with the admin server's ip and app name.
			ApplicationMBean mbean = ApplicationHelper
					.getApplicationMBean(domain.getAdminServerIP(), domain
							.getAdminServerPort(), domain.getAdminAppName());
			ApplicationHelper.download(domain
					.getAdminServerIP(), mbean.getHttpPort(), domain
					.getAdminAppName(), zipFilePath, null, null,
					tmpZipFile);
			String zipName = null;
			String normalZipFilePath = FilenameUtil
					.normalizeInUnixStyle(zipFilePath);
			// The zip is looked for under tmpZipFile by its base name. For 'a/b/app.zip', pos is 3
			// and zipName is 'app.zip'; with no slash, the name comes from File.getName().
			int pos = normalZipFilePath.lastIndexOf("/");
			if (pos > -1) {
				zipName = normalZipFilePath.substring(pos + 1);
			} else {
				zipName = new File(zipFilePath).getName();
			}
			File zipTmpFile = new File(tmpZipFile, zipName);
			log.debug("Begin to deploy " + zipTmpFile.getAbsolutePath()
					+ " to " + currentServer.toString());

			boolean needRestartApp = ApplicationHelper.deployOnline(zipTmpFile
					.getAbsolutePath(), false);
			ret.setNeedRestartApp(needRestartApp);
			log.debug("Finished  deploying " + zipTmpFile.getAbsolutePath()
					+ " to " + currentServer.toString());
		} catch (Throwable e) {
			ContributionDeployException e1 = new ContributionDeployException(
					currentServer.toString(), null, e);
			ret.setException(e1);
			log.error("Failed to deploy contributions to "
					+ currentServer.toString(), e1);
			return ret;
		} finally {
			try {
				// An exception from cleanup is only logged and never replaces the deploy result.
				tmpZipFile.delete();
			} catch (Exception e) {
				log.warn(e);
			}
		}
		log.debug("Finished  deploying " + zipFilePath + " to "
				+ currentServer.toString());
		return ret;
	}

	public void deleteLicense(String licenseFilename) {
		LicenseManager.deleteLicense(licenseFilename);
	}

	public LicenseModel[] listLicenses() {
		return LicenseManager.listLicenses();
	}

	public void restoreLicense(String licenseFilename) {
		LicenseManager.restoreLicense(licenseFilename);
	}

	/**
	 * Writes the bytes to a temporary .xml file because the licence manager is given a file path.
	 * A write failure is reported as ResourcePersistException before any licence call, and any
	 * failure of the update itself is wrapped in CommonException.
	 */
	public void updateLicense(byte[] licenseData) {
		String licenseFilepath = EmbeddedSystemCache.getInstance().getTempDir()
				.getAbsolutePath()
				+ "/" + System.currentTimeMillis() + ".xml";
		try {
			FileHelper.writeBytesToFile(licenseData, licenseFilepath);
		} catch (IOException e) {
			throw new ResourcePersistException("license", "license data",
					"Fails to write license bytes data to " + licenseFilepath, e);
		}
		try {
			LicenseManager.updateLicense(licenseFilepath);
		} catch (Exception e) {
			throw new CommonException(e);
		} finally {
			// The temp file is removed whether or not the update succeeded; errors while deleting
			// are ignored.
			try {
				new File(licenseFilepath).delete();
			} catch (Throwable ignore) {
			}
		}
	}

	/**
	 * Reports validity only. Any Throwable while writing or parsing yields false, a write failure
	 * included, and only parseLicense is called, never updateLicense.
	 */
	public boolean validateLicense(byte[] licenseData) {
		String licenseFilepath = EmbeddedSystemCache.getInstance().getTempDir()
				.getAbsolutePath()
				+ "/" + System.currentTimeMillis() + ".xml";
		try {
			FileHelper.writeBytesToFile(licenseData, licenseFilepath);
			LicenseManager.parseLicense(new File(licenseFilepath));
			return true;
		} catch (Throwable e) {
			return false;
		} finally {
			try {
				new File(licenseFilepath).delete();
			} catch (Throwable ignore) {

			}
		}
	}

	public String viewLicense(String licenseFilename) {
		return LicenseManager.viewLicense(licenseFilename);
	}

	public String getLicenseFilePath(String licenseFilename) {
		return LicenseManager.getLicenseFilePath(licenseFilename);
	}

	public String getApplicationConfig() {
		return EmbeddedSystemCache.getInstance().getConfigDir();
	}

	/**
	 * Only an admin server (startup mode 1) answers, with the cluster's repository dir plus
	 * '/config'; any other server gets null.
	 */
	public String getApplicationConfig(String clusterName) {
		if (ServerContext.getInstance().getStartupMode() != 1) {
			return null;
		} else {
			return EmbeddedSystemCache.getInstance().getRepositoryDir(
					clusterName)
					+ "/config";
		}
	}

	/**
	 * Records and persists the flag locally first, then sends the whole local domain model to the
	 * named server. An unknown server name stops after the local step.
	 */
	public void setSynchronized(String serverName, boolean isSynchronized) {
		InternalDomainManager.setServerSynchronizedAndPersist(serverName,
				isSynchronized);
		// 再远程更新域模型，如果失败，只好维持现状
		DomainModel domainLocal = DomainManager.getInstance().getDomain();
		ServerModel server = domainLocal.getServer(serverName);
		if (server == null) {
			return;
		}
		ApplicationMBean mbean = null;
		try {
			// Credentials are used only when both username and password are set; otherwise the
			// lookup without credentials is made. A failed or null lookup leaves the remote side
			// unchanged.
			if (server.getJmxUsername() != null
					&& server.getJmxPassword() != null) {
				mbean = ApplicationHelper.getApplicationMBean(server.getIp(),
						server.getAdminPort(), server.getJmxUsername(), server
								.getJmxPassword(), server.getAppName());
			} else {
				mbean = ApplicationHelper.getApplicationMBean(server.getIp(),
						server.getAdminPort(), server.getAppName());
			}
			if (mbean != null) {
				mbean.updateDomain(domainLocal);
			}
		} catch (Throwable t) {
			log.warn(t);
		}
	}

	public int getHttpPort() {
		return EmbeddedSystemCache.getInstance().getEmbeddedConfig()
				.getHttpPort();
	}

	/**
	 * Lists only direct children of the logs folder under the server work dir whose path ends in
	 * '.log'. A missing folder gives an empty array.
	 */
	public String[] listLogFiles() {
		File logDir = new File(EmbeddedSystemCache.getInstance()
				.getServerWorkDir(), "logs");
		if (!logDir.exists()) {
			return new String[0];
		}
		List<String> logFiles = new ArrayList<String>();
		for (File logFile : logDir.listFiles()) {
			if (logFile.getAbsolutePath().endsWith(".log")) {
				logFiles.add(logFile.getAbsolutePath());
			}
		}
		return logFiles.toArray(new String[0]);
	}

	/**
	 * Returns the dotted package names of folders that hold matching files in a contribution. It
	 * looks first under getContributionsWorkingDir(true) and, when the contribution is not there,
	 * under getContributionsWorkingDir(false).
	 */
	public String[] listPackages(String contributionName, String extName) {
		File conWorkingDir = new File(EmbeddedSystemCache.getInstance()
				.getContributionsWorkingDir(true), contributionName);
		File conBaseDir = new File(EmbeddedSystemCache.getInstance()
				.getContributionsWorkingDir(true), ".");
		if (!conWorkingDir.exists()) {
			conWorkingDir = new File(EmbeddedSystemCache.getInstance()
					.getContributionsWorkingDir(false), contributionName);
			conBaseDir = new File(EmbeddedSystemCache.getInstance()
					.getContributionsWorkingDir(false), ".");
		}
		// The isWithinDir check keeps the lookup inside the chosen working dir, so a name such as
		// '../x' that canonicalizes outside it gives an empty result.
		if (conWorkingDir.exists() && isWithinDir(conBaseDir, conWorkingDir)) {
			Set<String> packageSet = new HashSet<String>();
			String fileRelative;
			String[] includes = null;
			if (StringUtil.isNotNullAndBlank(extName)) {
				if (extName.charAt(0) == '.') {
					includes = new String[] { "**/*" + extName };
				} else {
					includes = new String[] { "**/*." + extName };
				}
			}
			for (String file : FileUtil.listFiles(conWorkingDir
					.getAbsolutePath(), includes, null)) {
				// Each listed path is cut at its last slash after backslashes become slashes.
				// 'a/b/C.java' gives 'a.b', and a bare 'C.java' gives '' for the top level. The
				// set drops duplicate packages and keeps no order.
				fileRelative = file.replace('\\', '/');
				int index = fileRelative.lastIndexOf('/');
				if (index == -1) {
					fileRelative = "";
				} else {
					fileRelative = fileRelative.substring(0, fileRelative
							.lastIndexOf('/'));
				}
				packageSet.add(fileRelative.replace('/', '.'));
			}
			return packageSet.toArray(new String[0]);
		} else {
			return new String[0];
		}
	}

	/**
	 * Lists the files of one package folder of a contribution, with the same working-dir fallback
	 * as listPackages.
	 */
	public String[] listFileNamesInPackage(String contributionName,
			String packageName, String extName) {
		File conWorkingDir = new File(EmbeddedSystemCache.getInstance()
				.getContributionsWorkingDir(true), contributionName);
		File conBaseDir = new File(EmbeddedSystemCache.getInstance()
				.getContributionsWorkingDir(true), ".");
		if (!conWorkingDir.exists()) {
			conWorkingDir = new File(EmbeddedSystemCache.getInstance()
					.getContributionsWorkingDir(false), contributionName);
			conBaseDir = new File(EmbeddedSystemCache.getInstance()
					.getContributionsWorkingDir(false), ".");
		}
		// Dots become path separators, so 'a.b' is the folder a/b. The second isWithinDir check
		// then rejects a package name that leads out of the contribution.
		File packageDir = new File(conWorkingDir, packageName.replace('.',
				'/'));
		if (conWorkingDir.exists() && isWithinDir(conBaseDir, conWorkingDir)
				&& isWithinDir(conWorkingDir, packageDir)) {
			String[] includes = null;
			Set<String> fileSet = new HashSet<String>();
			if (StringUtil.isNotNullAndBlank(extName)) {
				if (extName.charAt(0) == '.') {
					includes = new String[] { "*" + extName };
				} else {
					includes = new String[] { "*." + extName };
				}
			}
			for (String fileRelative : FileUtil
					.listFiles(packageDir.getAbsolutePath(), includes, null)) {
				fileSet.add(fileRelative);
			}
			return fileSet.toArray(new String[0]);
		} else {
			return new String[0];
		}
	}

	/**
	 * Compares canonical paths, so '..' segments and symbolic links are resolved before the check;
	 * the base itself counts as within.
	 */
	private static boolean isWithinDir(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The appended separator stops a sibling with the same prefix from passing: base
			// /w/app admits /w/app/x but not /w/app2.
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Only queues the event, so a return does not mean the update has been applied.
	 */
	public void hotUpdate(HotUpdateEvent event) {
		HotUpdateQueue.addEventToQueue(event);
	}

	public DomainModel getDomain() {
		return DomainManager.getInstance().getDomain();
	}

	/**
	 * Static, so every Application instance registers into, and notifies, the same list.
	 */
	private static List<IServerLifecycleListener> lifecycleListerners = new ArrayList<IServerLifecycleListener>();

	public void registerServerLifecycleListener(IServerLifecycleListener listerner) {
		// Duplicates by equals are ignored, so a listener registered twice is notified once.
		if (!lifecycleListerners.contains(listerner)) {
			lifecycleListerners.add(listerner);
		}
	}

	public void unregisterServerLifecycleListener(IServerLifecycleListener listerner) {
		lifecycleListerners.remove(listerner);
	}

	public void destoryDomain() {
		DomainManager.getInstance().destroyDomain();
	}

	public void updateDomain(DomainModel domain) {
		DomainManager.getInstance().updateDomain(domain);
	}

	public Date getStartupTime() {
		return DomainManager.getInstance().getCurrentServer()
				.getStartupTime();
	}

	/**
	 * Updates the server's active state first, then notifies listeners while holding the list's
	 * lock, newest registration first. An exception from a listener ends the loop and reaches the
	 * caller, with the state already changed.
	 */
	public void setServerActive(String serverName, boolean isActive, Date time) {
		InternalDomainManager.setServerActiveWithTime(serverName,
				isActive, time);
		synchronized (lifecycleListerners) {
			if (lifecycleListerners.size() > 0) {
				ServerLifecycleEvent event = null;
				if (isActive) {
					// Event type 1 is sent when the server becomes active, 2 when it goes
					// inactive.
					event = new ServerLifecycleEvent(1, serverName);
				} else {
					event = new ServerLifecycleEvent(2, serverName);
				}
				for (int i = lifecycleListerners.size() - 1; i >= 0; i--) {
					IServerLifecycleListener listener = lifecycleListerners
							.get(i);
					listener.handleEvent(event);
				}
			}
		}
	}

	/**
	 * Reads the 'version' file under the server home on every call, with no caching; a missing
	 * file gives an empty ProductInfo.
	 */
	public ProductInfo getProductInfo() {
		String serverHome = ServerContext.getInstance().getServerHome();
		String versionDir = serverHome + File.separator + "version";
		return ProductInfo.parse(new File(versionDir));
	}
}
