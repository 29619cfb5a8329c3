package com.peldelia.system.impl.rmi;

import com.allavan.system.ServerContext;
import com.allavan.system.exception.RemoteConnectException;
import com.peldelia.ext.system.management.RmiServiceClient;

public class RemoteServiceFactory {
	/**
	 * These names are appended to the URL as the bound service name; they are public and not
	 * final, so a change affects every later lookup.
	 */
	public static String DOMAIN_SERVICE = "DomainService";
	public static String DEPLOY_SERVICE = "DeployService";
	
	public static IDomainRMIService getDomainService(String ip, int adminPort) throws RemoteConnectException{
		// A null ip or a port of 0 fails at once with IllegalArgumentException before any network
		// call; other port values are passed on unchecked.
		if(ip == null || adminPort == 0)
			throw new IllegalArgumentException("Admin server's IP or adminPort not specified.");
		
			String adminServerUrl = new StringBuffer()
			.append(ip).append(":").append(adminPort).toString();
			String serviceURL = "rmi://" + adminServerUrl + "/" + DOMAIN_SERVICE;
			IDomainRMIService deployer;
			try {
				deployer = RmiServiceClient.getRemoteObject(serviceURL, IDomainRMIService.class);
			} catch (Exception e) {
				throw new RemoteConnectException(ip, adminPort, e);
			}
			return deployer;
	}
	
	/**
	 * 一个使用场景为群集中某一个服务器节点获取域的信息。<br>
	 * 从当前配置的管理服务器获得域服务。
	 * @throws RemoteConnectException
	 */
	public static IDomainRMIService getDomainService() throws RemoteConnectException{
		ServerContext context = ServerContext.getInstance();
		// Reads the admin IP and port from the server context, so a missing configuration hits the
		// IllegalArgumentException check in the overload.
		String ip = context.getAdminServerIP();
		int port = context.getAdminServerPort();
		return getDomainService(ip, port);
	}
	
	public static IDeployRMIService getDeployService(String ip, int adminPort) throws RemoteConnectException{
		// Same checks and URL shape as getDomainService, but bound to DeployService; the host can
		// be any server, not only the admin.
		if(ip == null || adminPort == 0)
			throw new IllegalArgumentException("Server's IP or adminPort not specified.");
		String adminServerUrl = new StringBuffer()
		.append(ip).append(":").append(adminPort).toString();
		String serviceURL = "rmi://" + adminServerUrl + "/" + DEPLOY_SERVICE;
		IDeployRMIService deployer;
		try {
			deployer = RmiServiceClient.getRemoteObject(serviceURL, IDeployRMIService.class);
		} catch (Exception e) {
			throw new RemoteConnectException(ip, adminPort, e);
		}
		return deployer;
	}
}
