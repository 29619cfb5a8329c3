/*
 * RMI endpoint that hands remote deployment requests to local services: system restart, log
 * export, heartbeat timer control, hot-update queueing, admin-mode restore and per-application
 * start, stop and reload. Each method stands alone with no fields or call order. Where a
 * delegate's checked exception is caught, it is rethrown as a RemoteException with the original as
 * its cause, so clients see a message plus the underlying failure.
 */
package com.peldelia.system.impl.rmi;

import com.allavan.system.ServerContext;
import com.peldelia.ext.system.service.SystemService;
import com.peldelia.system.impl.deploy.ApplicationDeployerHelper;
import com.peldelia.system.impl.deploy.DomainManager;
import com.peldelia.system.impl.deploy.client.DeployClient;
import com.peldelia.system.impl.deploy.client.DeployClientFactory;
import com.peldelia.system.impl.deploy.hot.HotUpdateEvent;
import com.peldelia.system.impl.deploy.hot.HotUpdateQueue;
import com.peldelia.system.impl.service.SynchronizingService;

import java.rmi.RemoteException;

public class DeployRMIServiceImpl implements IDeployRMIService {

	public void restartSystemService() throws RemoteException {
		SystemService sys = SystemService.getInstance();
		
		// The old value is kept so the finally block can restore it, or clear the property if it
		// was unset.
		String oldUtFlg = System.getProperty("UNIT_TEST");
		// The property is set before stop and held through start, so code run by both sees it.
		System.setProperty("UNIT_TEST", "true");
		
		// Failures from stop and an interrupted sleep are ignored, so start is always attempted
		// after a 1500 ms pause.
		try {
			sys.stop();
			Thread.sleep(1500);
		} catch (Exception e) {
		}
		try {
			sys.start();
		} catch (Exception e) {
			// Only start failures reach the caller; the finally block still puts the property
			// back.
			throw new RemoteException("Failed to start system service.", e);
		}finally{
			if (oldUtFlg != null){
				System.setProperty("UNIT_TEST", oldUtFlg);
			}else{
				System.clearProperty("UNIT_TEST");
			}
		}
	}

	public long getCurrentTime() throws RemoteException {
		// Milliseconds since the epoch by this server's own clock.
		return System.currentTimeMillis();
	}

	public byte[] exportLogFile(String appName, String logfilename) throws RemoteException {
		byte[] buf = null;
		try {
			buf = ApplicationDeployerHelper.exportLogFile(appName, logfilename);
		} catch (Exception e) {
			throw new RemoteException("Fails to export log file " + logfilename, e);
		}
		return buf;
	}
	
	public String[] listLogFiles(String appName, int type) throws RemoteException{		
		// No wrapping here, so any unchecked exception from the helper reaches the RMI layer as
		// is.
		return ApplicationDeployerHelper.listLogFiles(appName, type);
	}

	public void startHeartBeatTimer() throws RemoteException {
		SynchronizingService.getInstance().scheduleHeartBeatTimer();
	}
	
	public void stopHeartBeatTimer() throws RemoteException {
		SynchronizingService.getInstance().stopHeartBeatTimer();
	}
	
	public void hotUpdate(HotUpdateEvent event) throws RemoteException {
		// Returns once the event is in HotUpdateQueue; this call does not report how the event is
		// later handled.
		HotUpdateQueue.addEventToQueue(event);
	}
	
	public void restoreToAdmin() throws RemoteException {
		try {
			DomainManager.restoreToAdmin();
		} catch (Exception e) {
			throw new RemoteException("Fails to switch to admin server's startup mode.", e);
		}
	}

	public void startApplication(String appName) throws RemoteException {
		// The deploy client is chosen per call from the current app server type; this lookup sits
		// outside the try, so its failures are not wrapped.
		DeployClient client = DeployClientFactory.getDeployClient(ServerContext.getInstance().getAppServerType());		
		try {
			client.startApp(appName);
		} catch (Exception e) {
			throw new RemoteException("Fails to start application " + appName, e);
		}
	}

	public void stopApplication(String appName) throws RemoteException {
		DeployClient client = DeployClientFactory.getDeployClient(ServerContext.getInstance().getAppServerType());			
		try {
			client.stopApp(appName);
		} catch (Exception e) {
			throw new RemoteException("Fails to stop application " + appName, e);
		}
	}

	public void reloadApplication(String appName) throws RemoteException {
		DeployClient client = DeployClientFactory.getDeployClient(ServerContext.getInstance().getAppServerType());			
		try {
			client.reloadApp(appName);
		} catch (Exception e) {
			throw new RemoteException("Fails to reload application " + appName, e);
		}
	}
}
