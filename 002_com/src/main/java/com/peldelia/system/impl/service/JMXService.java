/*
 * Runs the server's JMX management stack as one shared lifecycle component. start brings up an RMI
 * service, then a JMX connector on the same local IP and admin port, with optional credentials
 * from the security loader. It adds an HTTP adaptor only in debug mode, registers an Application
 * MBean under the embedded app's name, and finally fires a "start" event. stop fires "stop" first
 * and then tears the parts down in roughly reverse order. Already-registered and not-found errors
 * are tolerated, so a repeated start or stop does not fail; stop uses the fields that start sets,
 * so start must run first.
 */
package com.peldelia.system.impl.service;

import com.allavan.internal.system.deploy.mbean.Application;
import com.allavan.system.LifecycleException;
import com.allavan.system.LifecycleSupport;
import com.allavan.system.ServerContext;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.management.MBeanServerConnector;
import com.allavan.system.management.MBeanServerHttpAdaptor;
import com.allavan.system.management.ObjectNameFactory;
import com.allavan.system.utility.StringUtil;
import com.peldelia.ext.system.cluster.ServerLifecycleListenerManager;
import com.peldelia.ext.system.config.JMXSecurityLoader;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.ext.system.management.LocalMBeanServerFactory;
import com.peldelia.ext.system.management.RmiService;

import java.rmi.RemoteException;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JMXService extends LifecycleSupport {

	public static final String APP_MBEAN_NAME = "ApplicationManagementMBean";
	private static Logger log = LogFactory.getLogger(JMXService.class);

	private static JMXService instance = null;
	private RmiService rmi;
	private MBeanServerConnector serverConnector;
	private MBeanServerHttpAdaptor httpAdaptor;

	private JMXService() {

	}

	/**
	 * The first call creates the instance and later calls return the same one; the private
	 * constructor leaves this as the only way to get it.
	 */
	public static JMXService getInstance() {
		if (instance == null)
			instance = new JMXService();
		return instance;
	}

	public void start() throws LifecycleException {
		log.info("Begin to start JMX Service");
		int adminPort = ServerContext.getInstance().getAdminPort();
		try {
			// The two null arguments are passed as they stand; any failure is logged and wrapped,
			// so start stops here before the connector is built.
			this.rmi = RmiService.getRmiService(ServerContext.getInstance().getLocalIP(), adminPort, null, null);
			rmi.start();
			log.debug("RMI Service started at " + ServerContext.getInstance().getLocalIP() + ":" + adminPort);
		} catch (Exception e) {
			log.error(e);
			throw new LifecycleException(e);
		}

		serverConnector = new MBeanServerConnector();
		serverConnector.setHost(ServerContext.getInstance().getLocalIP());
		serverConnector.setPort(adminPort);

		String userName = null;
		String password = null;
		// A null map, or a user or password that is not set, leaves that connector field
		// untouched; each field is applied on its own.
		Map<String, String> userCredential = JMXSecurityLoader.getInstance().getJMXUserCredential();
		if (userCredential != null) {
			userName = userCredential.get("user");
			password = userCredential.get("password");
		}
		if (StringUtil.isNotNull(userName)) {
			serverConnector.setUserName(userName);
		}
		if (StringUtil.isNotNull(password)) {
			serverConnector.setPassword(password);
		}

		try {
			serverConnector.start();
		} catch (Exception e) {
			// InstanceAlreadyExistsException, thrown directly or as the cause, is ignored, so the
			// connector is treated as already started.
			if (!(e instanceof InstanceAlreadyExistsException) && !(e.getCause() instanceof InstanceAlreadyExistsException)) {
				throw new LifecycleException("Fails to start JMX connector.", e);
			}
		}

		if (ServerContext.getInstance().isDebug()) {
			startHttpAdaptor();
		}

		Application applicationMBean = new Application();
		try {
			MBeanServer mbs;
			mbs = LocalMBeanServerFactory.getLocalMBeanServer();
			ObjectName objectName = ObjectNameFactory.buildObjectName("management", EmbeddedSystemCache.getInstance().getEmbeddedConfig().getAppName(), null, APP_MBEAN_NAME);
			// Unregistering first lets a restart replace the earlier MBean instead of failing. Any
			// Throwable in this block is only logged, and startup goes on without the MBean.
			if (mbs.isRegistered(objectName))
				mbs.unregisterMBean(objectName);
			mbs.registerMBean(applicationMBean, objectName);
		} catch (Throwable t) {
			log.warn(t);
		}

		// In startup mode 2, the MBean is handed to the listener manager; stop clears it again
		// under the same check.
		if (ServerContext.getInstance().getStartupMode() == 2)
			ServerLifecycleListenerManager.setRegistry(applicationMBean);

		log.info("JMX Service started");

		this.fireLifecycleEvent("start", data);

	}

	public void stop() throws LifecycleException {
		// Fired before teardown, whereas start fires its event only after every part is up.
		this.fireLifecycleEvent("stop", data);

		// Uses the same debug check as start, so the adaptor is stopped only when it would have
		// been started.
		if (ServerContext.getInstance().isDebug()) {
			stopHttpAdaptor();
		}
		try {
			serverConnector.stop();
		} catch (Exception e) {
			if (!(e instanceof InstanceNotFoundException) && !(e.getCause() instanceof InstanceNotFoundException)) {
				throw new LifecycleException("Fails to stop JMX connector", e);
			}
		}
		if (ServerContext.getInstance().getStartupMode() == 2)
			ServerLifecycleListenerManager.setRegistry(null);
		try {
			// An RMI failure is only logged, so stop still returns normally.
			rmi.stop();
		} catch (RemoteException e) {
			log.error(e);
		}
	}

	public void startHttpAdaptor() throws LifecycleException {
		int adminPort = ServerContext.getInstance().getAdminPort();
		this.httpAdaptor = new MBeanServerHttpAdaptor(LocalMBeanServerFactory.getLocalMBeanServer());
		this.httpAdaptor.setHost(ServerContext.getInstance().getLocalIP());
		// Offsets from the admin port and caps at the highest TCP port: 9000 gives 19000, while
		// 60000 gives 70000, which is capped to 65535.
		int httpPort = adminPort + 10000;
		if (httpPort > 65535)
			httpPort = 65535;
		this.httpAdaptor.setPort(httpPort);
		try {
			this.httpAdaptor.start();
			log.debug("HttpAdaptor started.");
		} catch (Exception e) {
			if (!(e instanceof InstanceAlreadyExistsException) && !(e.getCause() instanceof InstanceAlreadyExistsException)) {
				throw new LifecycleException("Fails to start JMX http adaptor.", e);
			}
		}
	}

	public void stopHttpAdaptor() throws LifecycleException {
		try {
			this.httpAdaptor.stop();
			log.debug("HttpAdaptor stopped.");
		} catch (Exception e) {
			// InstanceNotFoundException, direct or as the cause, counts as already stopped.
			if (!(e instanceof InstanceNotFoundException) && !(e.getCause() instanceof InstanceNotFoundException)) {
				throw new LifecycleException("Fails to stop JMX http adaptor", e);
			}
		}
	}

}
