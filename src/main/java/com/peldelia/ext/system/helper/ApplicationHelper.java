/*
 * Static entry point for the server's application lifecycle: listing, lookup, creation, deletion,
 * deploy, undeploy, status and config-time updates, and synchronisation. Loading the class
 * initialises the domain through DomainManager.init(false). A failure there is only logged, so
 * later calls run against whatever state the domain is in. Most operations act on the current
 * server from DomainManager, delegate to ApplicationManager, DeployInfoManager or
 * ApplicationDeployerHelper, and wrap failures in the platform's resource or deploy exceptions.
 * Deploying exports the application as a zip, refuses an application already present, deploys it,
 * records status 1 and deletes the zip; undeploying validates the action, undeploys and records
 * status 0.
 */
package com.peldelia.ext.system.helper;

import com.allavan.system.ServerContext;
import com.allavan.system.TargetEnv;
import com.allavan.system.application.mbean.AppDataSourceModel;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.exception.ApplicationDeployException;
import com.allavan.system.exception.RemoteConnectException;
import com.allavan.system.exception.ResourceCreateException;
import com.allavan.system.exception.ResourceDeleteException;
import com.allavan.system.exception.ResourceNotFoundException;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.ext.system.service.SystemService;
import com.peldelia.system.impl.deploy.ApplicationDeployerHelper;
import com.peldelia.system.impl.deploy.ApplicationManager;
import com.peldelia.system.impl.deploy.DeployInfoManager;
import com.peldelia.system.impl.deploy.DomainManager;
import com.peldelia.system.impl.deploy.ServerSynchronizer;
import com.peldelia.system.impl.helper.ApplicationBuilder;
import com.peldelia.system.impl.rmi.IDomainRMIService;
import com.peldelia.system.impl.rmi.RemoteServiceFactory;

import java.io.File;
import java.util.Date;

/**
 * Application功能的Helper类。
 */
public class ApplicationHelper {
	private static Logger log = LogFactory.getLogger(ApplicationHelper.class);

	static {
		/**
		 * 初始化域
		 */
		try {
			// Runs once at class load, before any method here can run.
			DomainManager.init(false);
		} catch (Exception e) {
			log.error("Fails to init domain, may cause unexpected result.", e);
		}
	}

	/**
	 * 获得当前EOS实例所部署的或待部署的应用。
	 * @return ApplicationModel array.
	 */
	public static ApplicationModel[] listApplications() {

		// Each list method passes true through to ApplicationManager unchanged.
		return ApplicationManager.listApplications(true);
	}

	/**
	 * 获得指定服务器或集群下部署或待部署的应用。
	 * @param target 目标对象.应用的目标对对象（服务器/集群）。
	 * @return ApplicationModel array.
	 */
	public static ApplicationModel[] listApplications(TargetEnv target) {

		return ApplicationManager.listApplications(target, true);
	}

	/**
	 * 获得某个应用的应用模型。
	 * @param appName 应用名。
	 * @return 应用模型。
	 */
	public static ApplicationModel findApplication(String appName) {

		return ApplicationManager.findApplication(appName);
	}

	/**
	 * 获得指定服务器或集群下的某个应用。
	 * @param target 目标对象。应用的目标对对象（服务器/集群）。
	 * @param appName 应用名。
	 * @return ApplicationModel.
	 */
	public static ApplicationModel findApplication(TargetEnv target,
			String appName) {

		return ApplicationManager.findApplication(target, appName);
	}

	/**
	 * 获得当前EOS实例所部署的或待部署的工作流应用。
	 * @return ApplicationModel array.
	 */
	public static ApplicationModel[] listWFApplications() {

		return ApplicationManager.listWFApplications(true);
	}

	/**
	 * 获得指定服务器或集群下部署或待部署的工作流应用。
	 * @param targetName 目标（服务器/集群）的名称。
	 * @param isGroup 目标是否为集群。
	 * @return ApplicationModel array.
	 */
	public static ApplicationModel[] listWFApplications(String targetName, boolean isGroup) {
		// The target is resolved by name and cluster flag. An unknown target raises
		// ResourceNotFoundException whose detail joins the name and flag directly, so srv1 with
		// true gives srv1isGroup:true.
		TargetEnv target = DomainManager.getTarget(targetName, isGroup);
		if(target == null){
			throw new ResourceNotFoundException("target", targetName +"isGroup:"+isGroup);
		}
		return listWFApplications(target);
	}

	private static ApplicationModel[] listWFApplications(TargetEnv target) {

		return ApplicationManager.listWFApplications(target, true);
	}

	/**
	 * @param appName
	 * @param options
	 */
	public static void createSystemApplication(String appName, String[] options) {
		log.debug("Begin:Create " + appName+" Application.");
		// Any failure is logged and rethrown as ResourceCreateException, with the original
		// exception as its cause.
		try {
			ApplicationManager.createSystemApplication(appName, options);
		} catch (Exception e) {
			log.error(e);
			throw new ResourceCreateException("application", appName,
					null, e);
		}
		log.debug("End:Create " +appName+" Application.");
	}

	/**
	 * The current server is fetched and logged before appName is checked, so a null name is logged
	 * as null before IllegalArgumentException is thrown.
	 */
	public static void createApplication(String appName, boolean useDefaultDS, String[] options) {
		ServerModel target = DomainManager.getCurrentServer();

		log.debug("Begin:Create Application " + appName + " for server "
				+ target.getName());
		if (null == appName) {
			log.error("One of the input parameters is null.");
			throw new IllegalArgumentException(
					"One of the input parameters for  is null.");
		}
		try {
			ApplicationManager.createApplication(target, appName, useDefaultDS, options);
		} catch (Exception e) {
			log.error(e);
			throw new ResourceCreateException("application", appName,
					null, e);
		}
		log.debug("End:Create Application " + appName + " for server "
				+ target.getName());
	}

	public static void createApplication(String appName,
			AppDataSourceModel datasource, String[] options) {
		ServerModel target = DomainManager.getCurrentServer();
		log.debug("Begin to create Application " + appName + " for server "
				+ target.getName());
		// Both appName and datasource must be non-null; otherwise IllegalArgumentException is
		// thrown without calling ApplicationManager.
		if ((null != appName) && (null != datasource)) {
			try {
				ApplicationManager.createApplication(target, appName,
						datasource, options);
			} catch (Exception e) {
				log.error(e);
				throw new ResourceCreateException("application",
						appName, null, e);
			}

			log.debug("End:Create Application " + appName + " for server "
					+ target.getName());
		} else {
			log
					.error("One of the input parameters is null.");
			throw new IllegalArgumentException(
					"One of the input parameters for MBean method is null.");
		}
	}

	/**
	 * 部署应用到服务器。
	 * @param appName 应用名。		
	 */
	public static void deployApplication(String appName) {
		ServerModel server = DomainManager.getCurrentServer();
		ApplicationBuilder builder = ApplicationBuilder
				.getInstance(ServerContext.getInstance().getServerHome());
		log.debug("Start to deploy application " + appName);
		String appZipPath = "";
		// Uses the application record stored for the current server; a missing record raises
		// ResourceNotFoundException before anything is exported.
		ApplicationModel app = DeployInfoManager.findApplication(
				server, appName);
		if (app == null) {
			ResourceNotFoundException e = new ResourceNotFoundException(
					"application", appName);
			log.debug(e);
			throw e;
		}
		try {
			// The export returns the path of a zip of the application at its current version. A
			// failure is wrapped as ApplicationDeployException with localserver as the server
			// name.
			appZipPath = builder.exportAppWithCurrentVersion(
					server, app);

		} catch (Exception e) {
			log.error(e);
			new File(appZipPath).delete();
			throw new ApplicationDeployException("localserver", appName,
					"fail to export application", e);

		}

		// 判断应用是否已经部了,如果已经部了则禁止部署
		try {
			// 判断应用是否已经存在,如果已经部了则禁止部署
			if (ApplicationDeployerHelper.searchApp(appName))
				throw new RuntimeException(
						"The server has deployed application " + appName);
		} catch (Exception e) {
			// Both a true result from searchApp and an exception thrown by it end up here. The
			// exported zip is removed, and ApplicationDeployException reports the application as
			// already deployed.
			log.error(e);
			new File(appZipPath).delete();
			throw new ApplicationDeployException("localserver", appName,
					"The server has deployed application " + appName,
					e);
		}

		try {
			ApplicationDeployerHelper.deployApp(appName, appZipPath);
			// Status 1 is recorded only after deployApp returns. The finally block deletes the zip
			// on success and on failure alike.
			ApplicationManager.updateAppDeployStatus(server,
					appName,
					1);
			log.debug("Deployed application " + appName);
		} catch (Exception e1) {
			// Failures in the deploy step carry the real server name, while the export and
			// duplicate checks above report localserver.
			ApplicationDeployException e = new ApplicationDeployException(
					ServerContext.getInstance().getServerName(),
					appName, null, e1);
			log.debug(e);
			throw e;
		} finally {
			new File(appZipPath).delete();
		}

	}

	/**
	 * 离线部署应用。
	 * 
	 * @param appName 应用名。
	 */
	public static void deployApplicationOffline(String appName) {
		// Runs the same sequence as deployApplication, but hands the zip to deployAppOffline and
		// logs nothing on a deploy failure.
		ServerModel server = DomainManager.getCurrentServer();
		ApplicationBuilder builder = ApplicationBuilder
				.getInstance(ServerContext.getInstance().getServerHome());
		log.debug("Start to add application " + appName
				+ " to admin server's repository");
		String appZipPath = "";
		ApplicationModel app = DeployInfoManager.findApplication(
				server, appName);
		if (app == null) {
			ResourceNotFoundException e = new ResourceNotFoundException(
					"application", appName);
			log.debug(e);
			throw e;
		}
		try {
			appZipPath = builder.exportAppWithCurrentVersion(
					server, app);

		} catch (Exception e) {
			log.error(e);
			new File(appZipPath).delete();
			throw new ApplicationDeployException("localserver", appName,
					"fail to export application", e);

		}

		// 判断应用是否已经部了,如果已经部了则禁止部署
		try {
			// 判断应用是否已经存在,如果已经部了则禁止部署
			if (ApplicationDeployerHelper.searchApp(appName))
				throw new RuntimeException(
						"The server has deployed application " + appName);
		} catch (Exception e) {
			log.error(e);
			new File(appZipPath).delete();
			throw new ApplicationDeployException("localserver", appName,
					"The server has deployed application " + appName,
					e);
		}

		try {
			ApplicationDeployerHelper.deployAppOffline(appName,
					appZipPath);
			ApplicationManager.updateAppDeployStatus(server,
					appName,
					1);
		} catch (Exception e1) {
			ApplicationDeployException e = new ApplicationDeployException(
					ServerContext.getInstance().getServerName(),
					appName, null, e1);
			throw e;
		} finally {
			new File(appZipPath).delete();
		}

		new File(appZipPath).delete();

	}

	/**
	 * 删除应用。
	 * @param appName 应用名。
	 */
	public static void deleteApplication(String appName) {
		ServerModel target = DomainManager.getCurrentServer();
		log.debug("Begin:delete application " + appName + " from server "
				+ target.getName());
		// As in createApplication, the current server is logged before the null check. Failures
		// become ResourceDeleteException naming the application of this server.
		if (null == appName) {
			log.error("One of the input parameters is null.");
			throw new IllegalArgumentException(
					"One of the input parameters for MBean method is null.");
		}
		try {
			ApplicationManager.deleteApplication(target, appName);
		} catch (Exception e) {
			throw new ResourceDeleteException("application", appName
					+ " of " + ServerContext.getInstance().getServerName(),
					null, e);
		}

		log
				.debug("End:delete application " + appName + " from server "
						+ target.getName());
	}

	/**
	 * 在服务器上反部署应用。
	 * @param appName 应用名。
	 */
	public static void undeployApplication(String appName) {
		ServerModel server = DomainManager.getCurrentServer();
		log.debug("Begin to undeploy application " + appName + " to "
				+ server.getName());

		if (null == appName) {
			throw new IllegalArgumentException(
					"The parameter appName for ServerMBean's undeployApplication method is null.");
		}

		// The application is looked up without a target, whereas deploy reads the current server's
		// record.
		ApplicationModel app = ApplicationManager.findApplication(appName);
		if (app == null) {
			throw new ResourceNotFoundException("application in " + server,
					appName);
		}

		// validateAction with code 2 must pass before undeployApp runs, and status 0 is stored
		// only after the undeploy returns.
		ApplicationManager.validateAction(server, app,
				2);
		ApplicationDeployerHelper.undeployApp(appName);
		ApplicationManager.updateAppDeployStatus(server, appName,
				0);
		log.debug("Undeployed application " + appName + " to "
				+ server.getName());
	}

	/**
	 * 离线反部署应用。
	 * 
	 * @param appName
	 */
	public static void undeployApplicationOffline(String appName) {
		ServerModel server = DomainManager.getCurrentServer();
		log.debug("Begin to undeploy application " + appName + " to "
				+ server.getName());

		if (null == appName) {
			throw new IllegalArgumentException(
					"The parameter appName for ServerMBean's undeployApplication method is null.");
		}

		ApplicationModel app = ApplicationManager.findApplication(appName);
		if (app == null) {
			throw new ResourceNotFoundException("application in "
					+ server, appName);
		}
		ApplicationManager.validateAction(server,
				app,
				2);

		// Offline counterpart of undeployApplication; the check and the status update are the
		// same.
		ApplicationDeployerHelper.undeployAppOffline(appName);
		ApplicationManager.updateAppDeployStatus(server,
				appName,
				0);
		log.debug("Undeployed application " + appName + " from "
				+ server.getName());
	}

	/**
	 * 更新应用的状态信息。
	 * 
	 * @param appName
	 *            应用名。
	 * @param started
	 *            是否为开启状态。
	 */
	public static void updateAppStatus(String appName, boolean started) {
		log.debug("Update application " + appName
				+ "'s startup status to " + started);
		Date curDate = new Date();
		// The runtime record is always updated first, using the same timestamp that is passed on
		// below; an embedded server stops there.
		DeployInfoManager.updateRuntimeServerApplicationStartupStatus(
				appName,
				started,
				curDate);
		if (ServerContext.getInstance().isEmbedded()) {
			return;
		}
		// Startup mode 1 writes the status to local deploy info under localserver. Other modes
		// push the application model to the domain service over RMI. Both happen only once
		// SystemService reports that it has started.
		if (ServerContext.getInstance().getStartupMode() == 1) {
			if (SystemService.getInstance().isStarted()) {
				DeployInfoManager.updateAppStartupStatus(
						"localserver",
						appName, started, curDate);
			}

		} else {
			if (SystemService.getInstance().isStarted()) {
				// call domain.
				ServerModel currentServer = DomainManager.getCurrentServer();
				ApplicationModel app = ApplicationManager.findApplication(appName);
				IDomainRMIService deployer;

				try {
					deployer = RemoteServiceFactory
							.getDomainService();
					deployer.updateAppStartupStatus(currentServer, app);
					log.debug("Update application " + appName
							+ "'s startup status to " + started
							+ " in admin server's domain");
				} catch (RemoteConnectException e) {
					// A connection failure is logged at debug level only,
					// ResourceNotFoundException is swallowed without logging, and other errors are
					// logged; none of them reach the caller.
					log.debug(e.getMessage());
				} catch (Exception e) {
				    if(!(e instanceof ResourceNotFoundException)){
				        log.error(e);	
				    }
				}
			}
		}
	}

	/**
	 * 更新应用的配置时间。
	 * @param target 目标对象。
	 * @param appName  应用名。
	 * @param date 应用的配置的时间。
	 */
	public static void updateApplicationConfigTime(TargetEnv target,
			String appName, Date date) {
		ApplicationModel app = ApplicationManager.findApplication(
				target, appName);
		if (app == null) {
			throw new ResourceNotFoundException("application on "
					+ target, appName);
		}
		// The stored application for the target gets the date as epoch milliseconds and is then
		// written back for that same target.
		app.setConfigTime(date.getTime());
		DeployInfoManager.updateApplication(target, app);
	}

	/**
	 * 同步应用配置。
	 * @param appName 应用名
	 */

	public static void synchronizingApplicationConfig(String appName) {
		// A null name is rejected here, before ServerSynchronizer is called.
		if (appName == null) {
			throw new IllegalArgumentException(
					"The parameter appName is null.");
		}
		ServerSynchronizer.synchonizingConfig(appName);

	}

	/**
	 * 同步应用的EAR仓库。
	 * 
	 * @param appName
	 *            应用的名称。
	 */
	public static void synchronizeEarRepository(String appName) {
		ApplicationDeployerHelper.synchronizeEarRepository(appName);
	}

}
