// Stand-in for the WebLogic deploy client (the app server cannot be had here). Offline it works on files
// like the other clients: the ear is <DOMAIN_HOME>/applications/<app>.ear and the war <ear>/<app>.war.
// Online operations need the server's deployment API and fail with an exception.
package com.peldelia.system.impl.deploy.client;

import com.peldelia.ext.system.config.ServerConfig;
import com.peldelia.ext.system.deploy.QueueModel;
import com.peldelia.ext.system.helper.FileHelper;

import java.io.File;
import java.util.Map;

public class WebLogicClient extends AbstractDeployClient {

	private String earRootPath;

	public WebLogicClient() {
		this(false);
	}

	public WebLogicClient(boolean isOnline) {
		setOnline(isOnline);
	}

	public String getEarRootPath() {
		if (earRootPath != null) {
			return earRootPath;
		}
		String home = ServerConfig.getInstance().getAttribute(ServerConfig.WEBLOGIC_DOMAIN_HOME);
		if (home == null) {
			home = System.getProperty(ServerConfig.WEBLOGIC_DOMAIN_HOME);
		}
		return new File(home, "applications").getAbsolutePath();
	}

	public void setEarRootPath(String earRootPath) {
		this.earRootPath = earRootPath;
	}

	public String getEarPath(String appName) {
		return getEarRootPath() + "/" + appName + ".ear";
	}

	public String getWarPath(String appName) {
		return getEarPath(appName) + "/" + appName + ".war";
	}

	public void deployApp(String appName, String earPath) throws Exception {
		checkOffline("deploy " + appName);
		if (!new File(earPath).exists()) {
			throw new Exception(new File(earPath).getAbsolutePath() + " does not exist.");
		}
		FileHelper.copyFilesToDir(earPath, getEarPath(appName), true, true, false, null, null);
	}

	public void updateWar(String appName, String webDir) throws Exception {
		checkOffline("update " + appName);
		updateWarOffline(appName, webDir);
	}

	public void undeployApp(String appName) throws Exception {
		checkOffline("undeploy " + appName);
		FileHelper.rmdirCascade(getEarPath(appName));
	}

	public boolean startApp(String appName) throws Exception {
		checkOffline("start " + appName);
		return false;
	}

	public boolean stopApp(String appName) throws Exception {
		checkOffline("stop " + appName);
		return false;
	}

	public boolean reloadApp(String appName) throws Exception {
		checkOffline("reload " + appName);
		return false;
	}

	public void deployQueue(QueueModel queue) throws Exception {
		checkOffline("deploy a queue");
	}

	public void undeployQueue(QueueModel queue) throws Exception {
		checkOffline("undeploy a queue");
	}

	public boolean validateAppServerConsoleUserPassword(String user, String password) throws Exception {
		checkOffline("validate the console user");
		return true;
	}

	public Map<String, Integer> findAppServerPorts() throws Exception {
		throw new Exception("WebLogic ports are not readable here.");
	}

	public void deploySysJar(String jarsDir, boolean overwrite) throws Exception {
		String home = ServerConfig.getInstance().getAttribute(ServerConfig.WEBLOGIC_DOMAIN_HOME);
		FileHelper.copyFilesToDir(jarsDir, home + "/lib", overwrite, true, false, null, null);
	}

	private void checkOffline(String what) throws Exception {
		if (isOnline()) {
			throw new Exception("Can't " + what + " online: the WebLogic deployment API is not available.");
		}
	}
}
