/*
 * Remote contract for control calls aimed at one server: restart its system service, read its
 * clock and log files, drive its heartbeat timer, apply hot updates, and start, stop or reload an
 * application by name. Clients get it from RemoteServiceFactory.getDeployService, which looks it
 * up under the name DeployService.
 */
package com.peldelia.system.impl.rmi;

import com.peldelia.system.impl.deploy.hot.HotUpdateEvent;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Extends Remote and every method declares RemoteException, as RMI requires for remote calls.
 */
public interface IDeployRMIService extends Remote {
	public void restartSystemService() throws RemoteException; 

	/**
	 * 获得当前服务器的时间。
	 * 
	 * @throws RemoteException
	 */
	public long getCurrentTime() throws RemoteException;

	/**
	 * 列出指定目录的文件。
	 * 
	 * @param dirName 目录名 
	 * @param numLimit 数目限制
	 */
	public String[] listLogFiles(String dirName, int numLimit) throws RemoteException;

	/**
	 * 导出一个日志文件的数据。
	 * 
	 * @param dirName 目录名
	 * @param fileName 文件名
	 */
	public byte[] exportLogFile(String dirName, String fileName) throws RemoteException;

	// *****
	// 以下方法用于发布管理器内部通信
	// *****

	public void startHeartBeatTimer() throws RemoteException;

	public void stopHeartBeatTimer() throws RemoteException;


	/**
	 * The event crosses the RMI boundary by value, so HotUpdateEvent must be serializable.
	 */
	public void hotUpdate(HotUpdateEvent event) throws RemoteException;

	public void restoreToAdmin() throws RemoteException;
	
	/**
	 * 启动应用
	 * 
	 * @param appName
	 * @throws RemoteException
	 */
	public void startApplication(String appName) throws RemoteException ;
	
	/**
	 * 停止应用
	 * 
	 * @param appName
	 * @throws RemoteException
	 */
	public void stopApplication(String appName) throws RemoteException ;
	
	/**
	 * 禁用并启用应用。
	 * 
	 * @param appName
	 * @throws RemoteException
	 */
	public void reloadApplication(String appName) throws RemoteException ;
}
