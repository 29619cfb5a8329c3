/*
 * Sends one heartbeat per timer tick from a managed node, reporting the current server, the local
 * domain timestamp and the runtime applications to the remote domain service. A non-null reply is
 * treated as a newer domain configuration. It is applied, persisted, and used to reschedule the
 * timer in case its interval changed.
 */
package com.peldelia.system.impl.task;

import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.domain.mbean.DomainModel;
import com.allavan.system.exception.RemoteConnectException;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.system.impl.deploy.DeployInfoManager;
import com.peldelia.system.impl.deploy.DomainManager;
import com.peldelia.system.impl.rmi.IDomainRMIService;
import com.peldelia.system.impl.rmi.RemoteServiceFactory;
import com.peldelia.system.impl.service.SynchronizingService;

import java.util.List;
import java.util.TimerTask;

/**
 * 上传心跳、配置变更定时器
 * 
 */
public class HeartBeatTask extends TimerTask {
	private static Logger log = LogFactory.getLogger(HeartBeatTask.class);

	@Override
	public void run() {
		ServerModel currentServer = DomainManager.getCurrentServer();
		DomainModel localDomain = DomainManager.getDomain();
		try {
			IDomainRMIService rmiService = RemoteServiceFactory.getDomainService();
			List<ApplicationModel> apps = DeployInfoManager.getRuntimeServerApplications(true);
			// Contributions are cleared on each listed model before sending, so none travel with
			// the heartbeat.
			for (ApplicationModel app : apps) {
				// 发送心跳前清空contributions
				app.getContributions().clear();
			}
			ApplicationModel[] appArray = new ApplicationModel[apps.size()];
			// List 转 数组
			apps.toArray(appArray);
			// The local timestamp lets the remote side decide whether to answer with a domain;
			// null leaves the local configuration untouched.
			DomainModel remoteDomain = rmiService.heartBeatNotify(currentServer, localDomain.getTimestamp(), appArray);
			if (remoteDomain != null) {
				// 管理节点返回了新的domain配置，刷新本地domain配置
				DomainManager.updateDomain(remoteDomain);
				DomainManager.domainPersist4ManagedServer();
				// If the new interval differs, this cancels the timer running this task. Under
				// Timer rules the current run still completes and the new timer takes over.
				SynchronizingService.getInstance().scheduleHeartBeatTimer();
			}
		} catch (RemoteConnectException e) {
			// 连接管理节点失败时忽略，等待下次心跳
		} catch (Exception e) {
			// Connection failures are dropped and retried at the next tick. Catching every other
			// exception keeps run from throwing, which would end the timer thread.
			log.error(e);
		}

	}
}
