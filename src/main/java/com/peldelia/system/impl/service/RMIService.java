/*
 * Starts and stops the process's RMI endpoint on the local IP and admin port. It always publishes
 * the deploy service, and publishes the domain service only when not embedded and the startup mode
 * is 1. A single lazily created instance registers the JMX service as a lifecycle listener. start
 * fires "start" only after every publish succeeds, while stop fires "stop" before anything is torn
 * down.
 */
package com.peldelia.system.impl.service;

import com.allavan.system.LifecycleSupport;
import com.allavan.system.ServerContext;
import com.allavan.system.exception.LifecycleException;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.system.management.RmiService;
import com.peldelia.system.impl.rmi.DeployRMIServiceImpl;
import com.peldelia.system.impl.rmi.DomainRMIServiceImpl;
import com.peldelia.system.impl.rmi.IDeployRMIService;
import com.peldelia.system.impl.rmi.IDomainRMIService;
import com.peldelia.system.impl.rmi.RemoteServiceFactory;

import java.rmi.RemoteException;

/***
 * RMI服务启停类
 * 
 *
 */
public class RMIService extends LifecycleSupport {
	public static final Logger log = LogFactory.getLogger(RMIService.class);
	private static RMIService instance;

	/**
	 * Hold the published remote objects between start and stop, and stop resets both to null.
	 */
	private static IDeployRMIService managedRMIObject = null;
	private static IDomainRMIService adminRMIObject = null;
	/**
	 * The endpoint created in start; while it is still null, stop only logs.
	 */
	private RmiService rmi;

	private RMIService() {
		super();
		// Registering the JMX service here means every start and stop event this service fires
		// reaches it.
		addLifecycleListener(JMXService.getInstance());
	}

	public static RMIService getInstance() {
		if (null == instance) {
			instance = new RMIService();
		}
		return instance;
	}

	public void start() throws LifecycleException {
		log.info("Begin to start EOS system RMI service");
		ServerContext context = ServerContext.getInstance();
		String ip = context.getLocalIP();
		int adminPort = context.getAdminPort();

		if (!ServerContext.getInstance().isEmbedded()) {
			// java.rmi.server.hostname makes stubs handed to clients carry the local IP. It is
			// skipped in embedded mode, leaving the host process's setting alone.
			System.setProperty("java.rmi.server.hostname", context.getLocalIP());
		}
		try {
			// Any failure creating or starting the endpoint is logged and wrapped in
			// LifecycleException, so start aborts before anything is published.
			rmi = RmiService.getRmiService(ip, adminPort, null, null);
			rmi.start();
			log.debug("RMI Service started at " + ip + ":" + adminPort);
		} catch (Exception e) {
			log.error(e);
			throw new LifecycleException(e);
		}

		try {
			managedRMIObject = new DeployRMIServiceImpl();
			rmi.publish(RemoteServiceFactory.DEPLOY_SERVICE, managedRMIObject);
		} catch (Exception e) {
			log.error(e);
			throw new LifecycleException(e);
		}
		// 管理节点启动模式
		if (!ServerContext.getInstance().isEmbedded() && context.getStartupMode() == 1) {
			// Runs only in the non-embedded mode-1 branch. A failure here throws while the deploy
			// service stays published and the endpoint keeps running.
			try {
				adminRMIObject = new DomainRMIServiceImpl();
				rmi.publish(RemoteServiceFactory.DOMAIN_SERVICE, adminRMIObject);
			} catch (Exception e) {
				log.error(e);
				throw new LifecycleException(e);
			}
		}
		log.info("EOS system RMI service started");
		// Listeners never see a start event unless every publish above succeeded.
		this.fireLifecycleEvent("start", data);
	}

	public void stop() throws LifecycleException {
		// Listeners hear of the stop before any service is withdrawn.
		this.fireLifecycleEvent("stop", data);
		log.info("Begin to stop EOS system RMI service");
		if (rmi != null) {
			try {
				// The domain service is unpublished even if it was never published. Each
				// RemoteException is only logged, so the deploy service and the endpoint are still
				// torn down.
				rmi.unpublish(RemoteServiceFactory.DOMAIN_SERVICE);
			} catch (RemoteException e) {
				log.error(e);
			}
			adminRMIObject = null;

			try {
				rmi.unpublish(RemoteServiceFactory.DEPLOY_SERVICE);
			} catch (RemoteException e) {
				log.error(e);
			}
			managedRMIObject = null;
			try {
				rmi.stop();
			} catch (RemoteException e) {
				log.error(e);
			}
		}
		log.info("EOS system RMI service stoped");
	}

}
