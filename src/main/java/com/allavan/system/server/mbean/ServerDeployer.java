package com.allavan.system.server.mbean;

import com.allavan.system.ServerContext;
import com.allavan.system.application.mbean.AppOprStatusModel;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.exception.ApplicationDeployException;
import com.allavan.system.exception.CommonException;
import com.allavan.system.exception.ResourcePersistException;
import com.allavan.system.exception.ValidationException;
import com.allavan.system.license.LicenseModel;
import com.peldelia.ext.system.config.ServerConfig;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.ext.system.helper.SystemHelper;
import com.peldelia.system.impl.deploy.ApplicationDeployerHelper;
import com.peldelia.system.impl.deploy.ApplicationManager;
import com.peldelia.system.impl.deploy.client.DeployClientFactory;
import com.peldelia.system.impl.license.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.util.function.Function;

/**
 * This node as an MBean, registered by SystemMBeanService on every node at
 * JMXHelper.newServerDeployerObjName(). Each operation calls the helper that does it; an operation
 * that returns a status model reports a failure in it rather than throwing. Byte contents are
 * written to a file in the server's temp dir (SystemHelper.getTempDir()) for the helper and
 * removed afterwards.
 */
public class ServerDeployer implements ServerDeployerMBean {

	private final ServerModel server;

	public ServerDeployer(ServerModel server) {
		this.server = server;
	}

	public String getServerName() {
		return server.getName();
	}

	public String getGroupName() {
		return server.getGroupName();
	}

	public String getType() {
		return server.getType();
	}

	public String getVersion() {
		return server.getVersion();
	}

	public int getAdminPort() {
		return server.getAdminPort();
	}

	/**
	 * @param path the application's zip as exported (ApplicationDeployerHelper.deployApp)
	 */
	public AppOprStatusModel deployApplication(String appName, String path) {
		AppOprStatusModel ret = new AppOprStatusModel(appName);
		try {
			if (ApplicationDeployerHelper.searchApp(appName)) {
				throw new ApplicationDeployException(server.getName(), appName, "The server has deployed application " + appName, null);
			}
			ApplicationDeployerHelper.deployApp(appName, path);
		} catch (Exception e) {
			ret.setException(e);
		}
		return ret;
	}

	public AppOprStatusModel deployApplication(String appName, byte[] contents) {
		return onTempZip(appName, contents, path -> deployApplication(appName, path));
	}

	/**
	 * @param path the application's zip as exported (ApplicationDeployerHelper.syncApp)
	 */
	public AppOprStatusModel syncApplication(String appName, String path) {
		AppOprStatusModel ret = new AppOprStatusModel(appName);
		try {
			ApplicationDeployerHelper.syncApp(appName, path);
		} catch (Exception e) {
			ret.setException(e);
		}
		return ret;
	}

	public AppOprStatusModel syncApplication(String appName, byte[] bytes) {
		return onTempZip(appName, bytes, path -> syncApplication(appName, path));
	}

	public AppOprStatusModel undeployApplication(String appName) {
		AppOprStatusModel ret = new AppOprStatusModel(appName);
		try {
			ApplicationDeployerHelper.undeployApp(appName);
		} catch (Exception e) {
			ret.setException(e);
		}
		return ret;
	}

	/**
	 * Checks the user and password against the application server's console (DeployClient), then
	 * keeps them in config/config.xml.
	 */
	public ServerOprStatusModel updateAppServerConsoleUserPassword(String userName, String password) {
		ServerOprStatusModel ret = new ServerOprStatusModel(server.getName());
		try {
			if (!DeployClientFactory.getDeployClient(ServerContext.getInstance().getAppServerType()).validateAppServerConsoleUserPassword(userName, password)) {
				throw new ValidationException("The user or password of the application server's console is not valid.");
			}
			ServerConfig config = ServerConfig.getInstance();
			config.setUsername(userName);
			config.setPassword(password);
			config.save();
		} catch (Exception e) {
			ret.setException(e);
		}
		return ret;
	}

	public ApplicationModel findApplication(String appName) {
		return ApplicationManager.findApplication(appName);
	}

	public ApplicationModel[] listUserApplications() {
		return ApplicationManager.listUserApplications(true);
	}

	public AppOprStatusModel updateApplication(String appName, byte[] bytes) {
		return onTempZip(appName, bytes, path -> {
			ApplicationDeployerHelper.updateApp(appName, path);
			return new AppOprStatusModel(appName);
		});
	}

	/**
	 * @param path the application whose logs are listed
	 */
	public String[] listLogFiles(String path, int filterType) {
		try {
			return ApplicationDeployerHelper.listLogFiles(path, filterType);
		} catch (java.rmi.RemoteException e) {
			throw new CommonException(e);
		}
	}

	/**
	 * No helper in the tree reads a log file by name and key; IDeployRMIService.exportLogFile(appName,
	 * fileName) reads one of an application.
	 */
	public byte[] exportLogFile(String fileName, String key) {
		throw new UnsupportedOperationException("exportLogFile: no helper reads a log file by name and key");
	}

	public LicenseModel[] listLicenses() {
		return LicenseManager.listLicenses();
	}

	public void updateLicense(byte[] licenseByte) {
		String path = tempFile("license", ".xml");
		try {
			FileHelper.writeBytesToFile(licenseByte, path);
		} catch (IOException e) {
			throw new ResourcePersistException("license", "license data", "Fails to write license bytes data to " + path, e);
		}
		try {
			LicenseManager.updateLicense(path);
		} finally {
			new File(path).delete();
		}
	}

	public void restoreLicense(String licenseName) {
		LicenseManager.restoreLicense(licenseName);
	}

	public void deleteLicense(String licenseName) {
		LicenseManager.deleteLicense(licenseName);
	}

	public String viewLicense(String licenseName) {
		return LicenseManager.viewLicense(licenseName);
	}

	/**
	 * Writes the bytes to a temp zip, runs the operation on its path and deletes it; a failure is
	 * the answer's exception.
	 */
	private static AppOprStatusModel onTempZip(String appName, byte[] bytes, Function<String, AppOprStatusModel> operation) {
		String path = tempFile(appName, ".zip");
		try {
			FileHelper.writeBytesToFile(bytes, path);
			return operation.apply(path);
		} catch (Exception e) {
			AppOprStatusModel ret = new AppOprStatusModel(appName);
			ret.setException(e);
			return ret;
		} finally {
			new File(path).delete();
		}
	}

	private static String tempFile(String prefix, String suffix) {
		return SystemHelper.getInstance().getTempDir() + "/" + prefix + System.currentTimeMillis() + suffix;
	}
}
