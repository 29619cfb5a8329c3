/*
 * Serves the administration side of a domain over RMI: managed servers call it to report start,
 * stop and per-application status, to fetch the domain and their deploy information, and to pull
 * zipped configuration, contribution and web exports as byte arrays. Nearly every method first
 * passes the caller's ServerModel to DomainManager.managedServerValidCheck and only then delegates
 * to the static DomainManager, DeployInfoManager and ApplicationManager or to the builders. The
 * export methods write a zip under the system temp directory, read it fully into memory and delete
 * it before returning the bytes. The class holds no state of its own beyond a logger, so all
 * shared data lives in those managers.
 */
package com.peldelia.system.impl.rmi;

import com.allavan.system.ServerContext;
import com.allavan.system.TargetEnv;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.application.mbean.ContributionModel;
import com.allavan.system.domain.mbean.DomainModel;
import com.allavan.system.exception.ResourceExportException;
import com.allavan.system.exception.ResourceSynchronizeException;
import com.allavan.system.exception.SystemServiceException;
import com.allavan.system.group.mbean.GroupModel;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.ext.system.helper.SystemHelper;
import com.peldelia.system.impl.deploy.ApplicationManager;
import com.peldelia.system.impl.deploy.DeployInfoManager;
import com.peldelia.system.impl.deploy.DomainManager;
import com.peldelia.system.impl.deploy.TargetDeployInfo;
import com.peldelia.system.impl.deploy.UpdateLock;
import com.peldelia.system.impl.helper.ApplicationBuilder;
import com.peldelia.system.impl.helper.ContributionBuilder;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

/**
 * Invalid callers are handled differently per method: the export and start/stop methods throw
 * RemoteException, getDomain throws SystemServiceException, and the lookup and heartbeat methods
 * log at debug level and return null.
 */
public class DomainRMIServiceImpl implements IDomainRMIService {
	
	private static Logger log = LogFactory.getLogger(DomainRMIServiceImpl.class);	
	
	public DomainRMIServiceImpl(){
	} 

	/**
	 * 将一个web应用部署在的配置文件打包导出
	 * 
	 * @param appName 应用名
	 */
	public byte[] exportAppConfigZipToBytes(ServerModel server, String appName) throws RemoteException {
		// The export only runs after the caller passes validation; the validation failure is
		// wrapped with the server name as RemoteException.
		try {
			DomainManager.managedServerValidCheck(server);
		} catch (Exception e1) {
			throw new RemoteException("Invalid managed server " + server.getName(), e1);
		}
		ApplicationBuilder builder = ApplicationBuilder.getInstance(ServerContext.getInstance().getServerHome());

		byte[] buf = null;
		// The zip name comes from the current millisecond time, so two exports in the same
		// millisecond into the same temp directory would share a file name. This call sits outside
		// the try, so if it throws, the finally-delete below is not reached.
		String appConfigZipPath = builder.exportAppConfigToZip(server, appName,
				SystemHelper.getInstance().getTempDir(), System.currentTimeMillis() + ".zip");
		try {
			buf = FileHelper.readFileToBytes(appConfigZipPath);
		} catch (Exception e) {
			SystemServiceException e1 = new ResourceExportException("application's config files", appName + " of " + server,
					"application's config files export fails", e);
			log.error(e1);
			throw new RemoteException(e1.getMessage());
		} finally {
			// The temporary zip is deleted whether or not the read succeeded, so the bytes in buf
			// are the only copy handed back to the caller.
			new File(appConfigZipPath).delete();
		}
		return buf;
	}
	
	public DomainModel getDomain(ServerModel server) throws RemoteException {
		try {
			DomainManager.managedServerValidCheck(server);
		} catch (Exception e) {
			log.debug("Managed Server " + server.getName() + " is not a valid server", e);
			throw new SystemServiceException("Managed Server " + server.getName() + " is not a valid server", e);
		}	
		//非Admin Server不返回。
		if(ServerContext.getInstance().getStartupMode() == 1){
			DomainModel domain = null;
			try {
				domain = DomainManager.getDomain();
			} catch (Exception e) {
				log.error(e);
			}
			return domain;
		}else{
			return null;
		}
	}

	public TargetDeployInfo getTargetDeployInfo(ServerModel server) throws RemoteException {
		try {
			DomainManager.managedServerValidCheck(server);
		} catch (Exception e) {
			log.debug("Managed Server " + server.getName() + " is not a valid server", e);
			return null;
		}
		// The server is looked up again by name in the domain and its group name is read from that
		// record, not from the caller's copy. A server in a group gets the group's deploy info,
		// and one without a group gets its own. Any lookup failure is logged and turned into null.
		try{
			boolean isAdminServer = DomainManager.getCurrentServer().isAdminServer();
			if(isAdminServer){
				ServerModel findServer = DomainManager.getServer(server.getName());
				String groupName = findServer.getGroupName();
					
				if(groupName == null){
					return DeployInfoManager.getTargetDeployInfo(server);
				}else{
					GroupModel group = DomainManager.getGroup(groupName);
					return DeployInfoManager.getTargetDeployInfo(group);
				}
			}else{
				return null;
			}
		}catch(Exception e){
			log.error(e);
			return null;
		}
	}
	
	
	/**
	 * Returns null while UpdateLock is held, so a synchronizing thread skips this round instead of
	 * reading deploy info in the middle of an update.
	 */
	public TargetDeployInfo getTargetDeployInfo4SynchronizingThread(ServerModel server) throws RemoteException {
		if(UpdateLock.isLocked()){
			return null;
		}
		return getTargetDeployInfo(server);
	}
	/**
	 * @deprecated 已经不再被使用了。
	 */
	@Deprecated
	public DomainModel heartBeatNotify(ServerModel server, long domainTimestamp, String[] appNameArray, boolean[] startedArray, Date[] startOrStopTimeArray) throws RemoteException {
		try {
			DomainManager.managedServerValidCheck(server);
		} catch (Exception e) {
			log.debug("Managed Server " + server.getName() + " is not a valid server");
			return null;
		}
		// The active time is refreshed for every valid caller, even one that sends no application
		// data.
		DomainManager.updateServerActiveTime(server);
		if(appNameArray != null && appNameArray.length>0 
				&& startedArray != null && startedArray.length > 0){
			// Only the name and started arrays are checked against each other. Index i of
			// startOrStopTimeArray is read alongside them, so it must be at least as long.
			if(appNameArray.length != startedArray.length){
				throw new ResourceSynchronizeException("domain", "heartBeatNotify", "application name's array's length " + appNameArray.length 
						+ " does not match started status array 's length" + startedArray.length, null);
			}
			List<ApplicationModel> appsInRepository = DeployInfoManager.getApplications(server, true);
			for(int i =0; i< appNameArray.length; i++){
				// A reported name updates status only if the repository lists that application for
				// this server, and the break stops at the first match.
				for(ApplicationModel app: appsInRepository){
					if(appNameArray[i].equals(app.getName())){
						DeployInfoManager.updateAppStartupStatus(server.getName(), appNameArray[i], startedArray[i], startOrStopTimeArray[i]);
						break;
					}
				}
			}
		}
		DomainModel domain = DomainManager.getDomain();
		// The domain is sent back only when it is newer than the caller's copy. For example, a
		// caller timestamp of 100 against a domain timestamp of 120 returns the domain, while 120
		// against 120 returns null.
		if(domain.getTimestamp() > domainTimestamp){
			return domain;
		}else{
			return null;
		}
	}
	
	public DomainModel heartBeatNotify(ServerModel server, long domainTimestamp, ApplicationModel[] appArray) throws RemoteException {
		try {
			DomainManager.managedServerValidCheck(server);
		} catch (Exception e) {
			log.debug("Managed Server " + server.getName() + " is not a valid server");
			return null;
		}
		DomainManager.updateServerActiveTime(server);
		// 按管理服务器上记录的应用更新启动状态，不在该服务器上的应用忽略。
		if(appArray != null && appArray.length>0){
			// The repository list is fetched once and scanned for each reported application, so
			// the cost grows with reported count times repository count.
			List<ApplicationModel> appsInRepository = DeployInfoManager.getApplications(server, true);
			for(ApplicationModel remoteApp: appArray){
				for(ApplicationModel applicationModel: appsInRepository){
					//如果应用不在这台服务器上，则不更新状态
					if(!remoteApp.getName().equals(applicationModel.getName())) continue;
					// 应用已经成功启动
					if(remoteApp.isStarted()){ 
						// A started application records its startup time and a stopped one its
						// stop time, so the date passed on depends on the reported state.
						DeployInfoManager.updateAppStartupStatus(server.getName(), remoteApp.getName(), true, remoteApp.getStartupTime());
					}
					// 应用已经停止
					else{
						DeployInfoManager.updateAppStartupStatus(server.getName(), remoteApp.getName(), false, remoteApp.getStopTime());
					}
					// 如果管理服务器已存在该应用，并且应用的部署时间与本地不同，说明部署信息已经变化。
					if(remoteApp.getCreateTime() != applicationModel.getCreateTime()){
						// Compares the reported create time with the repository's create time for
						// the same application and updates the deploy status only when they
						// differ.
						DeployInfoManager.updateApplicationDeployStatus(server, applicationModel.getName(), 4);
					}
					break;
				}
			}
		}
		DomainModel domain = DomainManager.getDomain();
		if(domain.getTimestamp() > domainTimestamp){
			return domain;
		}else{
			return null;
		}
	}

	/**
	 * Writes the domain first and then all deploy information, each through its own manager; an
	 * exception from the first call skips the second.
	 */
	public void persistDomain() throws RemoteException {
		DomainManager.domainPersist();
		DeployInfoManager.persistAll();
	}

	/**
	 * Managed Server启动时调用。
	 */
	public void serverStartNotify(ServerModel server) throws RemoteException {
		try {
			DomainManager.managedServerValidCheck(server);
		} catch (Exception e1) {
			throw new RemoteException("Invalid managed server " + server.getName(), e1);
		}
		// Flags the server active in the domain; serverStopNotify makes the same call with false.
		DomainManager.updateServerActiveStatus(server, true);
		log.debug(server + " started.");
	}

	/**
	 * Managed Server停止时调用。
	 */
	public void serverStopNotify(ServerModel server) throws RemoteException {
		try {
			DomainManager.managedServerValidCheck(server);
		} catch (Exception e1) {
			throw new RemoteException("Invalid managed server " + server.getName(), e1);
		}
		DomainManager.updateServerActiveStatus(server, false);
		log.debug(server + " stopped.");
	}

	/**
	 * Unlike the other update methods, this one performs no managed-server validation and updates
	 * status by server name directly.
	 */
	public void updateAppStartupStatus(ServerModel server, String appName, boolean started, Date curDate) throws RemoteException {
		try {
			DeployInfoManager.updateAppStartupStatus(server.getName(), appName, started ,curDate);
		} catch (SystemServiceException e) {
			throw e;
		}
	}
	/**
	 * 更新应用启动状态，并在部署信息不一样的情况下，将应用设为待同步的状态。
	 */
	public void updateAppStartupStatus(ServerModel server, ApplicationModel app)
			throws RemoteException {
		
		//如果应用不在这台服务器上，则不更新状态
		ApplicationModel repositoryApp = ApplicationManager.findApplication(server, app.getName());
		// Returns without any error when the repository has no such application for this server,
		// so unknown applications are ignored silently.
		if(repositoryApp == null) return;
		try {
			// 应用已经成功启动
			if(app.isStarted()){ 
				DeployInfoManager.updateAppStartupStatus(server.getName(), app.getName(), true, app.getStartupTime());
			}
			// 应用已经停止
			else{
				DeployInfoManager.updateAppStartupStatus(server.getName(), app.getName(), false, app.getStopTime());
			}
			// 如果管理服务器已存在该应用，并且应用的部署时间与本地不同，说明部署信息已经变化。
			if(app.getCreateTime() != repositoryApp.getCreateTime()){
				DeployInfoManager.updateApplicationDeployStatus(server, app.getName(), 4);
			}
		} catch (SystemServiceException e) {
			throw e;
		}
	}
	
	
	public byte[] exportContributionsZipToBytes(ServerModel server, String appName, List<ContributionModel> exportedCons)  throws RemoteException{
		try {
			DomainManager.managedServerValidCheck(server);
		} catch (Exception e1) {
			throw new RemoteException("Invalid managed server " + server.getName(), e1);
		}
		ContributionBuilder builder = 
			ContributionBuilder.getInstance(ServerContext.getInstance().getServerHome());
		byte[] buf = null;
		GroupModel group = null;
		// The group comes from the caller-supplied model's group name, not a fresh domain lookup.
		// If getGroup returns null, the export falls back to the server itself.
		if(server.getGroupName() != null){
			group = DomainManager.getGroup(server.getGroupName());
		}
		String zipPath = null;
		if(group != null){
			// No file name is passed here, so the builder chooses the zip name under the temp
			// directory; the finally block deletes whatever path it returns.
			zipPath = builder.exportContributionsToZip(group, appName, exportedCons,SystemHelper.getInstance().getTempDir());
		}else{
			zipPath = builder.exportContributionsToZip(server, appName, exportedCons,SystemHelper.getInstance().getTempDir());
		}
		
		try {
			buf = FileHelper.readFileToBytes(zipPath);
		} catch (Exception e) {
			SystemServiceException e1 = new ResourceExportException("contributions", appName + " of " +
					server, "application's config files export fails", e);
			log.error(e1);
			throw new RemoteException(e1.getMessage());
		} finally {
			new File(zipPath).delete();
		}
		return buf;
	}
	
	
	public byte[] exportContributionConfigsZipToBytes(ServerModel server, String appName, List<ContributionModel> exportedCons) throws RemoteException {
		try {
			DomainManager.managedServerValidCheck(server);
		} catch (Exception e1) {
			throw new RemoteException("Invalid managed server " + server.getName(), e1);
		}
		ContributionBuilder builder = 
			ContributionBuilder.getInstance(ServerContext.getInstance().getServerHome());
		byte[] buf = null;
		GroupModel group = null;
		if(server.getGroupName() != null){
			group = DomainManager.getGroup(server.getGroupName());
		}
		String zipPath = null;
		if(group != null){
			// Same group-or-server choice as the contribution export, but it exports only the
			// contributions' config files and names the zip after the current millisecond time.
			zipPath = builder.exportContributionConfigsToZip(group, appName, exportedCons, 
					SystemHelper.getInstance().getTempDir(),
					System.currentTimeMillis() + ".zip");
		}else{
			zipPath = builder.exportContributionConfigsToZip(server, appName, exportedCons, 
					SystemHelper.getInstance().getTempDir(),
					System.currentTimeMillis() + ".zip");
		}
		
		try {
			buf = FileHelper.readFileToBytes(zipPath);
		} catch (Exception e) {
			SystemServiceException e1 = new ResourceExportException("contributions' config files", appName + " of " +
					server, "application's config files export fails", e);
			log.error(e1);
			throw new RemoteException(e1.getMessage());
		} finally {
			new File(zipPath).delete();
		}
		return buf;
	}

	
	/**
	 * 检查web的日志信息，查看是否有新的web更新。
	 * 如果有，则导出应用的所有web信息。
	 */
	public byte[] exportSyncWebModuleWhenNeeded(ServerModel server, String appName) throws RemoteException {
		try {
			DomainManager.managedServerValidCheck(server);
		} catch (Exception e1) {
			throw new RemoteException("Not a valid managed server", e1);
		}
		
		// The domain's own record of the server decides the target: a group name means the group
		// is exported, otherwise the server alone.
		ServerModel actServer = DomainManager.getServer(server.getName());
		TargetEnv target = actServer;
		/*
		 * 如果TargetEnv为group类型时，group名字不为空，代表为cluster
		 */
		if(actServer.getGroupName() != null){
			target = DomainManager.getGroup(actServer.getGroupName());
		}
		// When there is no new web content for this server and application, null is returned and
		// nothing is written to disk.
		if(!ApplicationBuilder.hasNewWeb(target, actServer, appName)){
			return null;
		}else{
			String zippath = null;
			// 在单独的临时目录中导出web模块，完成后删除该目录；导出成功后才删除web操作日志。
			String tmpDir = SystemHelper.getInstance().getTempDir() +"/web" + System.currentTimeMillis();
			String eosHome = ServerContext.getInstance().getServerHome();
			try{
				zippath = ApplicationBuilder.getInstance(eosHome).exportAppWebToZip(
						target, appName, tmpDir, "eos-web.zip");
				byte[] buf = FileHelper.readFileToBytes(zippath);
				// The web operation log is deleted only after the bytes are read. If the export or
				// the read fails, the log stays in place, the error is logged and null is
				// returned.
				ApplicationBuilder.deleteWebOprLog(target, actServer, appName);
				return buf;
			}catch(Exception e){
				log.error(e);
				return null;
			}finally{
				// Removes the whole temporary directory including the zip on every path, whether
				// the export succeeded or failed.
				FileHelper.rmdirCascade(tmpDir);
			}
		}
	}

	public ApplicationModel getAppDeployInfo(ServerModel server, String appName) throws RemoteException {
		try {
			DomainManager.managedServerValidCheck(server);
		} catch (Exception e) {
			log.debug("Managed Server " + server.getName() + " is not a valid server", e);
			return null;
		}
		// Same admin-only, group-or-server resolution as getTargetDeployInfo, but it returns the
		// single named application's model. Errors are logged and mapped to null.
		try{
			boolean isAdminServer = DomainManager.getCurrentServer().isAdminServer();
			if(isAdminServer){
				
				ServerModel findServer = DomainManager.getServer(server.getName());
				String groupName = findServer.getGroupName();
					
				if(groupName == null){
					return DeployInfoManager.findApplication(server, appName);
				}else{
					GroupModel group = DomainManager.getGroup(groupName);
					return DeployInfoManager.findApplication(group, appName);
				}
			}else{
				return null;
			}
		}catch(Exception e){
			log.error(e);
			return null;
		}
	}
	/**
	 * Reports the version string held by ServerContext, with no validation of the caller.
	 */
	public String getEOSServerVersion() throws RemoteException {
		return ServerContext.getInstance().getEosVersion();
	}
}
