package com.allavan.system.server.mbean;

import com.allavan.system.ServerContext;
import com.allavan.system.application.mbean.AppDataSourceModel;
import com.allavan.system.application.mbean.AppOprStatusModel;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.exception.ResourceExportException;
import com.allavan.system.exception.ResourceNotFoundException;
import com.peldelia.ext.system.helper.ApplicationHelper;
import com.peldelia.ext.system.helper.SystemHelper;
import com.peldelia.system.impl.deploy.ApplicationDeployerHelper;
import com.peldelia.system.impl.deploy.ApplicationManager;
import com.peldelia.system.impl.deploy.DomainManager;
import com.peldelia.system.impl.helper.ApplicationBuilder;
import com.peldelia.system.impl.helper.TargetEnvBuilder;

import java.io.File;

/**
 * A server of the domain as an MBean, registered by SystemMBeanService on an admin server at
 * JMXHelper.newServerObjName(serverName). Each operation calls the helper that does it; an
 * operation that returns a status model reports a failure in it rather than throwing. Files are
 * exported into the server's temp dir (SystemHelper.getTempDir()).
 */
public class Server implements ServerMBean {

	private final ServerModel server;

	public Server(ServerModel server) {
		this.server = server;
	}

	public String getServerName() {
		return server.getName();
	}

	public String getType() {
		return server.getType();
	}

	public String getVersion() {
		return server.getVersion();
	}

	public String getIP() {
		return server.getIp();
	}

	public int getAdminPort() {
		return server.getAdminPort();
	}

	public boolean isActive() {
		return DomainManager.isActiveServer(server.getName());
	}

	public AppOprStatusModel createApplication(String appName, boolean eosApp, String[] modules) {
		AppOprStatusModel ret = new AppOprStatusModel(appName);
		try {
			ApplicationManager.createApplication(server, appName, eosApp, modules);
		} catch (Exception e) {
			ret.setException(e);
		}
		return ret;
	}

	public AppOprStatusModel createApplication(String appName, AppDataSourceModel ds, String[] modules) {
		AppOprStatusModel ret = new AppOprStatusModel(appName);
		try {
			ApplicationManager.createApplication(server, appName, ds, modules);
		} catch (Exception e) {
			ret.setException(e);
		}
		return ret;
	}

	/**
	 * Deploys on this node's application server (ApplicationHelper acts on the current server).
	 */
	public AppOprStatusModel deployApplication(String appName) {
		AppOprStatusModel ret = new AppOprStatusModel(appName);
		try {
			ApplicationHelper.deployApplication(appName);
		} catch (Exception e) {
			ret.setException(e);
		}
		return ret;
	}

	/**
	 * Exports the application's current version and syncs it into this node's application server
	 * (action 7 of ApplicationManager.validateAction).
	 */
	public AppOprStatusModel syncApplication(String appName) {
		AppOprStatusModel ret = new AppOprStatusModel(appName);
		String appZipPath = null;
		try {
			ApplicationModel app = ApplicationManager.findApplication(server, appName);
			if (app == null) {
				throw new ResourceNotFoundException("application in " + server, appName);
			}
			ApplicationManager.validateAction(server, app, 7);
			appZipPath = ApplicationBuilder.getInstance(ServerContext.getInstance().getServerHome()).exportAppWithCurrentVersion(server, app);
			ApplicationDeployerHelper.syncApp(appName, appZipPath);
		} catch (Exception e) {
			ret.setException(e);
		} finally {
			if (appZipPath != null) {
				new File(appZipPath).delete();
			}
		}
		return ret;
	}

	public AppOprStatusModel deleteApplication(String appName) {
		AppOprStatusModel ret = new AppOprStatusModel(appName);
		try {
			ApplicationManager.deleteApplication(server, appName);
		} catch (Exception e) {
			ret.setException(e);
		}
		return ret;
	}

	/**
	 * Undeploys from this node's application server (ApplicationHelper acts on the current server).
	 */
	public AppOprStatusModel undeployApplication(String appName) {
		AppOprStatusModel ret = new AppOprStatusModel(appName);
		try {
			ApplicationHelper.undeployApplication(appName);
		} catch (Exception e) {
			ret.setException(e);
		}
		return ret;
	}

	public ApplicationModel findApplication(String appName) {
		return ApplicationManager.findApplication(server, appName);
	}

	public ApplicationModel[] listApplications() {
		return ApplicationManager.listApplications(server, true);
	}

	public ApplicationModel[] listUserApplications() {
		return ApplicationManager.listApplications(server, false, true);
	}

	public ApplicationModel[] listSystemApplications() {
		return ApplicationManager.listApplications(server, true, true);
	}

	/**
	 * @param systemName not used: nothing in the tree tells what it selects
	 */
	public String exportApplication(String appName, String systemName) {
		return ApplicationManager.exportApplication(server, appName, SystemHelper.getInstance().getTempDir());
	}

	public AppOprStatusModel importApplication(String appPathName) {
		AppOprStatusModel ret = new AppOprStatusModel(appPathName);
		try {
			ApplicationManager.importApplication(server, appPathName);
		} catch (Exception e) {
			ret.setException(e);
		}
		return ret;
	}

	/**
	 * @param systemName not used: nothing in the tree tells what it selects
	 */
	public String exportEosHome(String systemName) {
		try {
			return TargetEnvBuilder.getInstance(ServerContext.getInstance().getServerHome()).exportEosHome(server, SystemHelper.getInstance().getTempDir());
		} catch (Exception e) {
			throw new ResourceExportException("server home", server.getName(), null, e);
		}
	}

	/**
	 * No helper in the tree exports these files into an ear (ApplicationManager.exportEar exports
	 * one application).
	 */
	public String exportEar(String systemName, String useLocalNewJar) {
		throw new UnsupportedOperationException("exportEar: no helper exports the engine files into an ear");
	}

	/**
	 * @param version the names of the applications to export (TargetEnvBuilder.exportAppsForDeploy)
	 */
	public String exportAppsForDeploy(String systemName, String[] version) {
		try {
			return TargetEnvBuilder.getInstance(ServerContext.getInstance().getServerHome()).exportAppsForDeploy(server, SystemHelper.getInstance().getTempDir(), version);
		} catch (Exception e) {
			throw new ResourceExportException("applications", server.getName(), null, e);
		}
	}
}
