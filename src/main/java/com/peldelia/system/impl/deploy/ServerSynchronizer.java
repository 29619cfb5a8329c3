/*
 * Brings this server's deployed applications in line with the deploy records held by the admin
 * server, which is reached through IDomainRMIService. In startup mode 2, synchonizingAtStartup
 * compares the local runtime deploy info with the remote one. For each application that still
 * matches by name and create time, it redeploys changed contributions and then the web module.
 * synchonizingConfig instead refreshes one application's config files and its contributions'
 * config files when the remote config times are newer. Every transfer follows the same steps:
 * fetch a zip as bytes, write it under the temp dir, extract or deploy it, delete the temp file,
 * then record the new times with DeployInfoManager.updateRuntimeServerApplication.
 */
package com.peldelia.system.impl.deploy;

import com.allavan.system.ServerContext;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.application.mbean.ContributionModel;
import com.allavan.system.exception.RemoteConnectException;
import com.allavan.system.exception.ResourceNotFoundException;
import com.allavan.system.exception.ResourceSynchronizeException;
import com.allavan.system.exception.SystemServiceException;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.ext.system.helper.ApplicationHelper;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.ext.system.helper.SystemHelper;
import com.peldelia.ext.system.helper.zip.ZipEntryIncludeFilter;
import com.peldelia.system.impl.deploy.client.DeployClient;
import com.peldelia.system.impl.deploy.client.DeployClientFactory;
import com.peldelia.system.impl.rmi.DomainRMIServiceImpl;
import com.peldelia.system.impl.rmi.IDomainRMIService;
import com.peldelia.system.impl.rmi.RemoteServiceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServerSynchronizer {

	private static Logger log = LogFactory.getLogger(ServerSynchronizer.class);

	/**
	 * 与管理服务器同步指定的应用
	 * 
	 * @param appName
	 *            应用名称
	 * @throws ResourceNotFoundException
	 *             如果本地找不到该应用
	 */
	public static void synchonizingConfig(String appName) {
		
		ApplicationModel repositoryApp = null;
		// The reference model comes from the admin server in every startup mode except 1; in mode
		// 1 it is read locally from DeployInfoManager for the current server.
		if (ServerContext.getInstance().getStartupMode() != 1) {
			try {
				repositoryApp = remoteGetAppDeployInfo(appName);
				// A null remote answer, an unreachable admin server (logged at debug only) or any
				// other remote failure ends the call with nothing changed. Only a missing local
				// application raises an exception.
				if (repositoryApp == null) {
					return;
				}
			} catch (RemoteConnectException e) {
				log.debug(e.getMessage());
				return;
			} catch (Exception e) {
				log.error(e);
				return;
			}
		} else {
			ServerModel server = DomainManager.getCurrentServer();
			repositoryApp = DeployInfoManager.findApplication(server, appName);
			if (repositoryApp == null) {
				return;
			}
		}

		// The local model must exist as well, so an application known only to the admin server
		// raises ResourceNotFoundException. The application config is synced before the
		// contribution configs, and each of the two logs its own failures rather than throwing.
		ApplicationModel app = ApplicationHelper.findApplication(appName);
		if (app == null) {
			throw new ResourceNotFoundException("application in" + DomainManager.getCurrentServer(), appName);
		}

		// 同步应用配置文件
		remoteSynchronizeAppConfig(app, repositoryApp);
		// 同步Contribution配置文件
		remoteSynchronizeContributionConfigs(app, repositoryApp);
	}

	/**
	 * 启动时同步更新应用
	 */
	public static void synchonizingAtStartup() {

		// Only startup mode 2 does anything here. A RemoteConnectException or a null remote answer
		// stops quietly and leaves the local deployment as it is. The ResourceSynchronizeException
		// thrown for other remote errors is not caught here.
		if (ServerContext.getInstance().getStartupMode() == 2) {
			TargetDeployInfo currentServerInfo = DeployInfoManager.getRuntimeServerDeployInfo();
			TargetDeployInfo repositoryServerInfo = null;

			try {
				repositoryServerInfo = remoteGetServerDeployInfo();
			} catch (RemoteConnectException e) {// 无法连接管理服务器，停止同步
				return;
			}
			if (repositoryServerInfo == null) {// 远程获取配置为空，停止同步
				return;
			}

			List<ApplicationModel> oldApps = currentServerInfo.getApplications();
			List<ApplicationModel> newApps = repositoryServerInfo.getApplications();

			// With no applications on either side there is nothing to match, so the method
			// returns.
			if (oldApps == null || newApps == null || oldApps.size() == 0 || newApps.size() == 0) {
				return;
			}

			List<String> appNames = new ArrayList<String>(3);
			ApplicationModel newOne = null;
			// Local and remote applications are matched by name. Each break leaves the inner loop
			// at the first name match, so only that remote entry decides. An application is
			// selected only when its remote create time equals the local one and its remote deploy
			// status is not 0, 3 or -2. Applications present on only one side are never selected.
			// Example: local A (create 100) with remote A (create 100, status 1) is selected,
			// while remote A with create 200 is skipped.
			for (ApplicationModel oldOne : oldApps) {
				for (Iterator iterator = newApps.iterator(); iterator.hasNext();) {
					newOne = (ApplicationModel) iterator.next();
					if (oldOne.getName().equals(newOne.getName())) {

						if (newOne.getCreateTime() != oldOne.getCreateTime()) {
							// 管理服务器上的同名应用已被重新部署，现有的已经不是原来的应用，不进行同步
							log.debug("application " + newOne.getName() + " in admin server is a new application with the same name, so nothing synchronized.");
							break;
						}

						if (newOne.getDeployStatus() == 0 || newOne.getDeployStatus() == 3 || newOne.getDeployStatus() == -2) {
							log.debug("application " + newOne.getName() + " has already been undeployed by admin server.");
							break;
						}

						appNames.add(oldOne.getName());
						break;
					}
				}
			}

			if (appNames.size() > 0) {
				log.debug("Start synchronizing process at startup ...");
				// For each selected name, contributions are synced before the web module. An
				// exception from either call leaves the loop, so the remaining applications are
				// not synced.
				for (Iterator iter = appNames.iterator(); iter.hasNext();) {
					String appName = (String) iter.next();
					// 同步contribution
					remoteSynchronizeContributions(currentServerInfo, repositoryServerInfo, appName);

					// 同步WEB模块
					remoteSynchronizeWeb(appName);
				}
				log.debug("Finished synchronizing process at startup.");
			}
		}
	}

	/**
	 * 同步〖应用配置〗
	 * 
	 * @param app
	 * @param repositoryApp
	 */
	private static void remoteSynchronizeAppConfig(ApplicationModel app, ApplicationModel repositoryApp) {
		// Runs only when the names match and the remote config time is strictly newer; equal times
		// download nothing. If the download fails, the error is logged and the method returns
		// before the local time is raised, so a later call tries again. Example: local 100 and
		// remote 150 means the files are fetched, and the local time becomes 150 and is persisted.
		if (app.getName().equals(repositoryApp.getName())) {
			if (repositoryApp.getConfigTime() > app.getConfigTime()) {
				log.debug("Start to synchonize application" + app.getName() + "s' config files.");
				// 下载并部署应用配置文件
				try {
					ServerSynchronizer.synchronizingAppConfig(app.getName());
				} catch (Exception e) {
					log.error(e);
					return;
				}

				// 更新本地记录并持久化
				app.setConfigTime(repositoryApp.getConfigTime());
				DeployInfoManager.updateRuntimeServerApplication(app);

				log.debug(app.getName() + " application's config files synchronized.");
			}
		}
	}

	/**
	 * 同步〖WEB模块〗
	 * 
	 * 实现过程：到master结点上判断是否需要同步，并且下载文件到本机， 更新到appserver的war包中
	 */
	private static void remoteSynchronizeWeb(String appName) {

		ServerModel currentServer = DomainManager.getCurrentServer();
		byte[] zipBuf = null;
		try {
			IDomainRMIService deployer = RemoteServiceFactory.getDomainService();
			zipBuf = deployer.exportSyncWebModuleWhenNeeded(currentServer, appName);
		} catch (RemoteConnectException e) {// 应用服务器无法连接管理节点，不进行同步并写入日志
			log.debug(e);
			return;
		} catch (Exception e) { // 从管理节点同步文件时出现异常
			throw new ResourceSynchronizeException("eos web module", appName + "'s web module of" + currentServer.getName(), "Fails to downlad webModule from admin server", e);
		}

		// The admin server decides whether the web module needs updating; a null buffer means
		// there is nothing to apply.
		if (zipBuf == null) {
			return;
		}

		// 将下载下来的web模块包到本地解压
		String tmpDir = SystemHelper.getInstance().getTempDir() + "/web" + System.currentTimeMillis();
		String tmpZipfile = tmpDir + "/eos-web.zip";
		try {
			FileHelper.writeBytesToFile(zipBuf, tmpZipfile);
		} catch (Exception e) {
			new File(tmpZipfile).delete();
			throw new ResourceSynchronizeException("eos web module", appName + "'s web module of" + currentServer.getName(), "Fails to write buf to zipfile", e);
		}
		FileHelper.extractFromZipToDir(tmpZipfile, tmpDir, new ZipEntryIncludeFilter("eos-web/*", "*"));

		// 重新发布web模块
		DeployClient client = DeployClientFactory.getDeployClient(ServerContext.getInstance().getAppServerType(), false);
		try {
			// A failed war update is only logged. The temp directory is still removed, and the
			// method returns normally.
			client.updateWar(appName, tmpDir + "/eos-web");
		} catch (Exception e) {
			log.error("Fails to redeploy web module to war", e);
		}

		// 删除本地文件
		FileHelper.rmdirCascade(tmpDir);

		log.debug("Application " + appName + "'s web module has been synchronized. ");
	}

	/**
	 * 同步Contribution文件
	 * 
	 * @param oldServerInfo
	 * @param newServerInfo
	 * @param appName
	 */
	public static void remoteSynchronizeContributions(TargetDeployInfo oldServerInfo, TargetDeployInfo newServerInfo, String appName) {

		// Both application models are cloned, and the changes are made on the clones. After each
		// phase the local clone oldApp is the model that gets persisted. Both deploy infos must
		// contain appName, because the result of getApplication is cloned directly.
		boolean changed = false;
		List<ContributionModel> deletedList = new ArrayList<ContributionModel>(3);
		List<ContributionModel> updatedList = new ArrayList<ContributionModel>(3);
		List<ContributionModel> addedList = new ArrayList<ContributionModel>(3);

		ApplicationModel oldApp = (ApplicationModel) oldServerInfo.getApplication(appName).clone();
		ApplicationModel newApp = (ApplicationModel) newServerInfo.getApplication(appName).clone();

		// Contributions are matched by name. A local-only contribution is deleted. One present on
		// both sides with a strictly greater remote deploy time is updated, and the remote model
		// is kept for it. A remote-only contribution is added. Example: local {a:10, b:20} and
		// remote {b:30, c:5} give deleted a, updated b and added c.
		List<ContributionModel> oldCons = oldApp.getContributions();
		List<ContributionModel> newCons = newApp.getContributions();
		if (oldCons != null) {
			// 找出: 本地有远程没有的 ―― 已删除的contribution
			//     本地远程都有的，但本地部署时间小于远程部署时间的 ―― 已升级的contribution
			for (ContributionModel oldOne : oldCons) {
				boolean found = false;
				boolean updated = false;
				if (newCons != null) {
					for (ContributionModel newOne : newCons) {
						if (oldOne.getName().equals(newOne.getName())) {
							found = true;
							if (oldOne.getDeployTime() < newOne.getDeployTime()) {
								updated = true;
								updatedList.add(newOne);
							}
							break;
						}
					}
				}

				if (!found) {
					deletedList.add(oldOne);
					changed = true;
				}else if(updated){
					changed = true;
				}
			}
		}

		if (newCons != null) {
			// 找出: 远程有本地没有的 —— 新增加的contribution
			for (ContributionModel newOne : newCons) {
				boolean found = false;
				if (oldCons != null) {
					for (ContributionModel oldOne : oldCons) {
						if (newOne.getName().equals(oldOne.getName())) {
							found = true;
							break;
						}
					}
				}
				if (!found) {
					addedList.add(newOne);
					changed = true;
				}
			}
		}

		// Equal name sets with no newer remote deploy time leave changed false, so nothing is
		// touched.
		if (!changed) {
			return;
		}

		// The phases run in a fixed order: delete, update, add. Each phase persists oldApp when it
		// finishes, so a failure in a later phase leaves the earlier phases recorded.
		log.debug("Start synchonizing contributions of " + appName + " form admin server...");

		// 1. 处理远程删除的contribution
		if (deletedList.size() > 0) {
			log.debug("Start undeploying deleted eos contributions " + getContributionNams(deletedList) + " of " + appName);

			// 一次性取消部署所有删除的contribution
			try {
				ContributionDeployerHelper.undeployContributions(appName, deletedList, true, false);
			} catch (Exception e) {
				SystemServiceException e2 = new ResourceSynchronizeException("contribution", appName, "Fails to undeploy contributions " + getContributionNams(deletedList), e);
				throw e2;
			}

			// 从本地应用信息中删除已取消部署的contribution
			for (Iterator iter = deletedList.iterator(); iter.hasNext();) {
				ContributionModel one = (ContributionModel) iter.next();
				log.debug("eos application (" + one + ") has been successfully undeployed. ");
				// Undeployed contributions are dropped from the local clone so the persisted
				// record no longer lists them.
				oldApp.removeContribution(one);
			}

			// 取消部署完成，更新本地部署信息
			DeployInfoManager.updateRuntimeServerApplication(oldApp);

			log.debug("Finished undeploying.");
		}

		ServerModel currentServer = DomainManager.getCurrentServer();

		// 如果有只需要更新的eos contribution，问控制节点一次性下载zip，准备一次性更新
		if (updatedList.size() > 0) {
			log.debug("Start redeploying updated eos contributions " + getContributionNams(updatedList) + " of " + appName);

			byte[] zipBuf = null;
			try {
				IDomainRMIService deployer = RemoteServiceFactory.getDomainService();
				zipBuf = deployer.exportContributionsZipToBytes(currentServer, appName, updatedList);
			} catch (RemoteConnectException e) {// 应用服务器无法连接管理节点，不进行同步并写入日志
				// An unreachable admin server ends the whole method quietly, which skips the add
				// phase too. Deletions already done stay persisted.
				log.debug(e);
				return;
			} catch (Exception e) {
				throw new ResourceSynchronizeException("contribution", getContributionNams(updatedList), "Fails to downlad contributions from admin server", e);
			}

			// The temp zip is named by the current millis under the temp dir and is deleted on
			// every failure path below.
			String tmpZipfile = SystemHelper.getInstance().getTempDir() + "/" + System.currentTimeMillis() + ".zip";
			try {
				FileHelper.writeBytesToFile(zipBuf, tmpZipfile);
			} catch (Exception e) {
				new File(tmpZipfile).delete();
				throw new ResourceSynchronizeException("contribution", getContributionNams(updatedList), null, e);
			}

			// 一次性取消已经发布的旧的contribution
			try {
				// The zip is downloaded and written before the old contributions are undeployed,
				// so a failed download leaves the running versions in place.
				ContributionDeployerHelper.undeployContributions(appName, updatedList, true, false);
			} catch (Exception e) {
				SystemServiceException e2 = new ResourceSynchronizeException("contribution", appName, "Fails to undeploy contributions " + getContributionNams(updatedList), e);
				new File(tmpZipfile).delete();
				throw e2;
			}

			// 从本地应用信息中删除已取消部署的contribution
			for (Iterator iter = updatedList.iterator(); iter.hasNext();) {
				ContributionModel one = (ContributionModel) iter.next();
				log.debug(one.getName() + " has been successfully undeployed. ");
				oldApp.removeContribution(one);
			}

			// 一次性发布同步提交来的contribution
			try {
				// Deploys the updated contributions from the zip; the finally block removes the
				// zip whether or not deployment succeeds.
				ContributionDeployerHelper.deploySynchronizedContributions(newApp, tmpZipfile, updatedList, false);
			} catch (Exception e) {
				SystemServiceException e2 = new ResourceSynchronizeException("contribution", appName, "Fails to deploy contributions " + getContributionNams(updatedList), e);
				throw e2;
			} finally {
				new File(tmpZipfile).delete();
			}

			// 新发布过的这些contribution更新到本地应用信息中
			for (Iterator iter = updatedList.iterator(); iter.hasNext();) {
				ContributionModel one = (ContributionModel) iter.next();
				// Each local entry is replaced with the remote model, which carries the newer
				// deploy time into the persisted record. The next comparison therefore finds the
				// two sides equal.
				oldApp.addContribution(newApp.getContribution(one.getName()));
			}

			// 本次发布过程完成，更新本地部署信息
			DeployInfoManager.updateRuntimeServerApplication(oldApp);
			log.debug("Finished redeploying");
		}

		if (addedList.size() > 0) {

			log.debug("Start deploying new eos contributions " + getContributionNams(addedList) + " of " + appName);

			// 下载新加的contribution
			byte[] zipBuf = null;
			try {
				// This phase has no separate RemoteConnectException branch, so a connection
				// failure here is not turned into the quiet return used in the update phase.
				IDomainRMIService deployer = RemoteServiceFactory.getDomainService();
				zipBuf = deployer.exportContributionsZipToBytes(currentServer, appName, addedList);
			} catch (Exception e) {
				throw new ResourceSynchronizeException("contribution", appName, null, e);
			}

			String tmpZipfile = SystemHelper.getInstance().getTempDir() + "/" + System.currentTimeMillis() + ".zip";
			try {
				FileHelper.writeBytesToFile(zipBuf, tmpZipfile);
			} catch (Exception e) {
				new File(tmpZipfile).delete();
				throw new ResourceSynchronizeException("contribution", getContributionNams(addedList), null, e);
			}

			// 一次性发布同步提交来的contribution
			try {
				ContributionDeployerHelper.deploySynchronizedContributions(newApp, tmpZipfile, addedList, false);
			} catch (Exception e) {
				SystemServiceException e2 = new ResourceSynchronizeException("contribution", appName, "Fails to deploy contributions " + getContributionNams(addedList), e);
				throw e2;
			} finally {
				new File(tmpZipfile).delete();
			}

			// 新发布过的这些contribution更新到本地应用信息中
			for (Iterator iter = addedList.iterator(); iter.hasNext();) {
				ContributionModel one = (ContributionModel) iter.next();
				// The added contributions are recorded from the remote models, and the local
				// record is then persisted.
				oldApp.addContribution(newApp.getContribution(one.getName()));
			}

			// 本次发布过程完成，更新本地部署信息
			DeployInfoManager.updateRuntimeServerApplication(oldApp);
			log.debug("Finished deploying");
		}
	}

	private static void remoteSynchronizeContributionConfigs(ApplicationModel app, ApplicationModel repositoryApp) {
		if (app == null || repositoryApp == null) {
			// 本地或远端应用信息为空时不同步
			return;
		}

		// 只有名称相同的两个应用程序才进行配置文件同步
		if (app.getName().equals(repositoryApp.getName()) && repositoryApp.getCreateTime() != app.getCreateTime()) {
			// 管理服务器上的同名应用已被重新部署，现有的已经不是原来的应用，不进行同步
			log.debug("application " + repositoryApp.getName() + " in admin server is a new application with the same name, so nothing synchronized.");
			return;
		}

		// Reaching this point means the names differ or the create times are equal.
		ApplicationModel oldApp = (ApplicationModel) app.clone();
		ApplicationModel newApp = (ApplicationModel) repositoryApp.clone();

		// Reads the list from app itself, not from its clone, so the setConfigTime calls below
		// change the live contribution models held by app.
		List<ContributionModel> oldCons = app.getContributions();
		if (oldCons == null || oldCons.size() == 0) {
			return;
		}
		List<ContributionModel> newCons = newApp.getContributions();
		List<ContributionModel> updatedCons = new ArrayList<ContributionModel>(3);
		List<ContributionModel> newerCons = new ArrayList<ContributionModel>(3);

		// 两边都有的contribution中，如果本地配置文件比较旧，就需要更新
		for (ContributionModel oldOne : oldCons) {
			// Without remote contributions no config can be newer, so the loop stops.
			if (newCons == null || newCons.size() == 0) {
				break;
			}

			for (ContributionModel newOne : newCons) {
				if (oldOne.getName().equals(newOne.getName()) && newOne.getConfigTime() > oldOne.getConfigTime()) {
					// The newer time is set on the local app's own contribution objects, not on
					// the clone, once the config files are downloaded.
					updatedCons.add(oldOne);
					// updatedCons and newerCons grow together, so index i pairs the local and
					// remote entries of the same name. Example: local x (config 5) and remote x
					// (config 9) means x is downloaded and the local x is set to 9.
					newerCons.add(newOne);
					break;
				}
			}
		}

		// 有配置文件需要更新
		if (updatedCons.size() > 0) {
			try {
				log.debug("Begin to synchronize " + app.getName() + " application contributons' config files (" + getContributionNams(updatedCons) + ") have been updated.");
				updateContributionConfigs(app.getName(), updatedCons);
				// Times are raised only after the download and extraction succeed. On an exception
				// the catch below only logs, and the old times stay in place.
				for (int i = 0; i < updatedCons.size(); i++) {
					updatedCons.get(i).setConfigTime(newerCons.get(i).getConfigTime());
				}
				// The clone gets a copy of the now-updated local list and is persisted.
				oldApp.setContributions(new ArrayList<ContributionModel>(oldCons));
				DeployInfoManager.updateRuntimeServerApplication(oldApp);
				log.debug(app.getName() + " application contributons' config files synchronized.");
			} catch (Exception e) {
				log.error(e);
			}
		}
	}

	/**
	 * 获取以“,”分隔的Contribution名称串
	 * 
	 * @param list
	 *            Contribution列表
	 * @return Contribution名称串
	 */
	private static String getContributionNams(List<ContributionModel> list) {
		// Joins the names with commas and no trailing separator: [a, b, c] gives "a,b,c", and an
		// empty list gives an empty string.
		StringBuffer buf = new StringBuffer();
		boolean isFirst = true;
		for (ContributionModel md : list) {
			if (isFirst) {
				isFirst = false;
			} else {
				buf.append(",");
			}
			buf.append(md.getName());
		}

		return buf.toString();
	}

	/**
	 * 下载并部署指定应用的配置文件
	 * 
	 * @param appName
	 *            应用名称
	 * @throws ResourceSynchronizeException
	 */
	private static void synchronizingAppConfig(String appName) {

		IDomainRMIService domainService = null;
		// In startup mode 1 the service implementation is created in-process. Otherwise it is
		// looked up remotely, and a lookup failure becomes ResourceSynchronizeException.
		if (ServerContext.getInstance().getStartupMode() == 1) {
			domainService = new DomainRMIServiceImpl();
		} else {
			try {
				domainService = RemoteServiceFactory.getDomainService();
			} catch (Exception e) {
				throw new ResourceSynchronizeException("application config", appName, "fails to connect to admin server", e);
			}
		}

		String tmpZipfile = null;
		byte[] buf = null;
		try {
			buf = domainService.exportAppConfigZipToBytes(DomainManager.getCurrentServer(), appName);
		} catch (Exception e) {
			throw new ResourceSynchronizeException("application config", appName, "fails to download application configs from admin server", e);
		}
		try {
			tmpZipfile = SystemHelper.getInstance().getTempDir() + "/" + System.currentTimeMillis() + ".zip";
			FileHelper.writeBytesToFile(buf, tmpZipfile);
			String appWorkingDir = SystemHelper.getInstance().getAppWorkingDir(appName);
			// The zip is extracted directly into the application's working directory. The finally
			// block deletes the temp zip.
			FileHelper.extractFromZipToDir(tmpZipfile, appWorkingDir);
		} catch (Exception e) {
			throw new ResourceSynchronizeException("application config", appName, "fails to deploy application configs to working dir", e);
		} finally {
			new File(tmpZipfile).delete();
		}
	}

	/**
	 * （跟随节点用）远程取得指定服务器上的已部署的应用程序列表及相关远程配置信息
	 * 
	 * @return 服务器配置信息
	 */
	private static TargetDeployInfo remoteGetServerDeployInfo() {
		ServerModel server = DomainManager.getCurrentServer();
		IDomainRMIService deployer = null;
		try {
			deployer = RemoteServiceFactory.getDomainService();
		} catch (Exception e) {
			// A failure to obtain the service becomes RemoteConnectException, carrying the admin
			// IP and port, which synchonizingAtStartup treats as a quiet stop. A failure of the
			// call itself becomes ResourceSynchronizeException.
			throw new RemoteConnectException(ServerContext.getInstance().getAdminServerIP(), ServerContext.getInstance().getAdminPort(), e);
		}

		try {
			return deployer.getTargetDeployInfo4SynchronizingThread(server);
		} catch (Exception e) {
			throw new ResourceSynchronizeException("deploy info", TargetDeployInfo.FILE_NAME, null, e);
		}
	}

	/**
	 * 向控制节点请求当前服务器上指定应用的部署信息
	 * 
	 * @param appName
	 * @return 应用部署信息
	 */
	private static ApplicationModel remoteGetAppDeployInfo(String appName) {
		ServerModel server = DomainManager.getCurrentServer();
		IDomainRMIService deployer = null;
		try {
			deployer = RemoteServiceFactory.getDomainService();
		} catch (Exception e) {
			// Same split as remoteGetServerDeployInfo: a connection failure becomes
			// RemoteConnectException, which synchonizingConfig logs at debug level, and a call
			// failure becomes ResourceSynchronizeException.
			throw new RemoteConnectException(ServerContext.getInstance().getAdminServerIP(), ServerContext.getInstance().getAdminPort(), e);
		}

		try {
			return deployer.getAppDeployInfo(server, appName);
		} catch (Exception e) {
			throw new ResourceSynchronizeException("deploy info", TargetDeployInfo.FILE_NAME, null, e);
		}
	}

	/**
	 * 更新对应的 Contribution 的配置文件
	 * 
	 * @param appName
	 * @param cons
	 */
	private static void updateContributionConfigs(String appName, List<ContributionModel> cons) {

		// An empty or null list returns before any service is contacted.
		if (cons == null || cons.size() == 0) {
			return;
		}

		IDomainRMIService domainService = null;
		if (ServerContext.getInstance().getStartupMode() == 1) {
			domainService = new DomainRMIServiceImpl();
		} else {
			try {
				domainService = RemoteServiceFactory.getDomainService();
			} catch (Exception e) {
				throw new ResourceSynchronizeException("contribributions configs", appName, "Fails to connect to admin server", e);
			}
		}

		String tmpZipfile = null;
		String tmpDir = null;
		byte[] buf = null;
		ServerModel server = DomainManager.getCurrentServer();
		try {
			buf = domainService.exportContributionConfigsZipToBytes(server, appName, cons);
		} catch (Exception e) {
			throw new ResourceSynchronizeException("contribributions configs", appName, "Fails to download contributions config files from admin server", e);
		}

		try {
			tmpZipfile = SystemHelper.getInstance().getTempDir() + "/" + System.currentTimeMillis() + ".zip";
			FileHelper.writeBytesToFile(buf, tmpZipfile);

			// 临时目录，结束时删除
			tmpDir = SystemHelper.getInstance().getTempDir() + "/" + System.currentTimeMillis();
			// The downloaded configs are extracted straight into the application's contributions
			// working directory.
			FileHelper.extractFromZipToDir(tmpZipfile, SystemHelper.getInstance().getContributionsWorkingDir(appName));
		} catch (Exception e) {
			throw new ResourceSynchronizeException("contribributions configs", appName, null, e);
		} finally {
			new File(tmpZipfile).delete();
			FileHelper.rmdirCascade(tmpDir);
		}
	}
}
