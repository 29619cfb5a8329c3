/*
 * Remote contract through which managed servers reach the admin server. They fetch domain and
 * deployment data, send periodic heartbeats with application status, report their own start and
 * stop, and pull zipped configs, contributions and web content as byte arrays. The heartbeat
 * returns a domain only when the admin's copy is newer than the caller's timestamp, so a managed
 * server replaces its local domain only when it changed. RemoteServiceFactory.getDomainService
 * finds it under the name DomainService at the configured admin host and port.
 */
package com.peldelia.system.impl.rmi;

import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.application.mbean.ContributionModel;
import com.allavan.system.domain.mbean.DomainModel;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.system.impl.deploy.TargetDeployInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

/**
 * Arguments and results such as ServerModel, DomainModel, ApplicationModel and TargetDeployInfo
 * are not remote types, so they travel by serialization. Several methods answer with null instead
 * of throwing when the caller is invalid, the server isn't the admin, or nothing is pending, so
 * clients must check for null.
 */
public interface IDomainRMIService extends Remote {

	/**
	 * 获得域信息。<br>
	 * 只有管理服务器返回域信息，否则返回空。
	 * @throws RemoteException
	 */
	public DomainModel getDomain(ServerModel server) throws RemoteException;
	
	/**
	 * 持久化系统域信息
	 * 
	 */
	public void persistDomain() throws RemoteException;

	/**
	 * 获得当前server的部署信息<br>
	 * 为什么不叫getApplicationDeployInfo或getDeployInfo,<br>
	 * 因为这里返回的不仅仅是应用信息，还要包括该{@link ServerModel},
	 * {@link GroupModel}等产生应用部署信息的信息。
	 */
	public TargetDeployInfo getTargetDeployInfo(ServerModel server) throws RemoteException;

	/**
	 * 获得指定的应用部署信息
	 * @param server
	 * @param appName
	 * @throws RemoteException
	 */
	public ApplicationModel getAppDeployInfo(ServerModel server, String appName) throws RemoteException;
	
	/**
	 * 获得当前server的部署信息。<br> 只能从管理服务器中获得部署信息
	 */
	public TargetDeployInfo getTargetDeployInfo4SynchronizingThread(ServerModel server) throws RemoteException;
	
	/**
	 * Managed Server定时和Admin Server交换信息的方法，交互信息由Managed Server向AdminServer发起。
	 * 
	 * @param server Managed Server。
	 * @param domainTimestamp 本地Managed Server上的Domain信息版本号。
	 * @param appNameArray Managed Server上使用的应用的应用名。
	 * @param startedArray Managed Server上使用的应用的启动状态，与前一个数组的数量一一对应。
	 * @param startOrStopTimeArray Managed Server上使用的应用的启动或停止时间，与前一个数组的数量一一对应。
	 * @return {@link DomainModel} 如果AdminServer上的Domain版本号大于Managed Server上的Domain版本号，则返回AdminServer上的最新Domain版本。
	 */
	@Deprecated
	public DomainModel heartBeatNotify(ServerModel server, long domainTimestamp, String[] appNameArray, boolean[] startedArray, Date[] startOrStopTimeArray) throws RemoteException;


	/**
	 * Managed Server定时和Admin Server交换信息的方法，交互信息由Managed Server向AdminServer发起。
	 * @param server Managed Server。
	 * @param domainTimestamp 本地Managed Server上的Domain信息版本号。
	 * @param appArray Managed Server上使用的应用信息的数组。
	 * @return {@link DomainModel} 如果AdminServer上的Domain版本号大于Managed Server上的Domain版本号，则返回AdminServer上的最新Domain版本。
	 * @throws RemoteException
	 */
	public DomainModel heartBeatNotify(ServerModel server, long domainTimestamp, ApplicationModel[] appArray) throws RemoteException;
	
	/**
	 * Managed Server启动时调用。
	 * 
	 * @param server Managed Server。
	 */
	public void serverStartNotify(ServerModel server) throws RemoteException;

	/**
	 * Managed Server停止时调用。
	 */
	public void serverStopNotify(ServerModel server) throws RemoteException;
	
	/**
	 * 更新AdminServer上记录的应用启动状态。
	 * 
	 * @param appName 应用名。
	 * @param started 启动状态。
	 * @param curDate 启动或停止的时间。
	 * @deprecated 不再使用。
	 */
	@Deprecated
	public void updateAppStartupStatus(ServerModel server, String appName, boolean started, Date curDate) throws RemoteException;
	
	/**
	 * 更新应用启动状态，并在部署信息不一样的情况下，将应用设为待同步的状态。
	 * @param app
	 * @throws RemoteException
	 */
	public void updateAppStartupStatus(ServerModel server, ApplicationModel app) throws RemoteException;
	
	/**
	 * 导出一个WebApp配置文件打包成一个zip文件。所有文件的相对路径不变。
	 * 
	 * @param server 导出配置信息的服务器。
	 * @param appName
	 * @return 导出配置的zip文件byte。
	 */
	public byte[] exportAppConfigZipToBytes(ServerModel server, String appName) throws RemoteException;
	
	/**
	 * 将应用的指定构件包打包导出。
	 * @param exportedCons
	 * @throws RemoteException
	 */
	public byte[] exportContributionsZipToBytes(ServerModel server, String appName, List<ContributionModel> exportedCons) throws RemoteException;


	/**
	 * 将应用的指定构件包的配置文件打包导出。
	 * @param exportedCons
	 * @throws RemoteException
	 */
	public byte[] exportContributionConfigsZipToBytes(ServerModel server, String appName, List<ContributionModel> exportedCons) throws RemoteException;
	
	
	/**
	 * 检查web的日志信息，查看是否有新的web更新。
	 * 如果有，则导出应用的所有web信息。
	 * @param server
	 * @param appName
	 * @throws RemoteException
	 */
	public byte[] exportSyncWebModuleWhenNeeded(ServerModel server, String appName) throws RemoteException;
	
	/**
	 * Lets a managed server read the admin's EOS version string before it relies on the admin's
	 * data.
	 */
	public String getEOSServerVersion() throws RemoteException;
	

	 
}
