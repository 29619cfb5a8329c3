/*
 * Starts and stops the JMX side of the server: an RMI service on the admin port when the protocol
 * is rmi, an MBean server connector on the local IP and admin port, an optional HTTP adaptor, and
 * an Application MBean in the local MBean server. The single instance comes from getInstance().
 * start() sets the protocol, rmi, connector and adaptor fields that stop() later reads, so stop()
 * expects start() to have run first. In startup mode 2 the Application MBean is also handed to
 * ServerLifecycleListenerManager, and stop() clears it again.
 */
package com.peldelia.system.impl.service;

import com.allavan.internal.system.deploy.mbean.Application;
import com.allavan.system.LifecycleException;
import com.allavan.system.LifecycleSupport;
import com.allavan.system.ServerContext;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.management.MBeanServerConnector;
import com.allavan.system.management.MBeanServerFactory;
import com.allavan.system.management.MBeanServerHttpAdaptor;
import com.allavan.system.management.ObjectNameFactory;
import com.allavan.system.utility.StringUtil;
import com.peldelia.ext.system.cluster.ServerLifecycleListenerManager;
import com.peldelia.ext.system.config.JMXSecurityLoader;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.ext.system.management.LocalMBeanServerFactory;
import com.peldelia.ext.system.management.RmiService;
import com.peldelia.ptp.commons.management.spi.jmx.provider.http.ServerProvider;

import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ObjectFactoryBuilder;

/**
 * MBean管理器服务.
 */
public class JMXService extends LifecycleSupport {

	/**
	 * Used as the last part of the object name built in start() for the local Application MBean.
	 */
	public final static String APP_MBEAN_NAME = "ApplicationManagementMBean";
	
	private static Logger log = LogFactory.getLogger(JMXService.class);

	/** 实例 */
	private static JMXService instance;
	/**
	 * Set from MBeanServerFactory in start(); stop() compares it with "rmi" to decide whether the
	 * RMI service needs stopping.
	 */
	private String protocol = null;
	/**
	 * Created only when the protocol is rmi, otherwise left null.
	 */
	private RmiService rmi;

	private MBeanServerConnector serverConnector;

	/**
	 * Zero means no HTTP adaptor; start() and stop() both check it, so the adaptor is stopped only
	 * when it was configured to start.
	 */
	private int httpAdaptorPort = 0;
	private MBeanServerHttpAdaptor httpAdaptor;

	private JMXService() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static JMXService getInstance() {
		if (instance == null) {
			instance = new JMXService();
		}
		return instance;
	}

	@Override
	public void start() throws LifecycleException {
		log.info("Begin to start JMX Service");
		
		protocol = MBeanServerFactory.getCurrentJmxProtocol();

		// HTTP适配器端口，为0时不启动HTTP适配器
		httpAdaptorPort = ServerContext.getInstance().getProperty("HttpAdaptorPort", int.class, 0);
		int adminPort = ServerContext.getInstance().getAdminPort();
		
		// For RMI, the registry service must be running on the admin port before the connector
		// binds to it.
		if("rmi".equals(protocol)){
			try {
				// Failure here is logged and rethrown, so start() ends before any connector is
				// created.
				rmi = RmiService.getRmiService(ServerContext.getInstance().getLocalIP(), adminPort, null, null);
				rmi.start();
				log.debug("RMI Service started at "+ServerContext.getInstance().getLocalIP()+":"+adminPort);
			} catch (Exception e) {
				log.error(e);
				throw new LifecycleException(e);
			}
		}
		
		// The connector binds to the same host and port as the RMI service started above.
		serverConnector = new MBeanServerConnector();
		serverConnector.setProtocol(protocol);
		serverConnector.setHost(ServerContext.getInstance().getLocalIP());
		serverConnector.setPort(adminPort);
		
		
		Object factoryBuilderBak = null;
		boolean factoryBuilderAccessibleBak = false;
		Field factoryBuilderField = null;
		// The ObjectFactoryBuilder static field is found by its type and cleared while the
		// connector starts. The finally block restores the value and accessibility even when the
		// start fails. If no such field exists, nothing is changed.
		try {
			// 启动连接器期间临时清除NamingManager中的ObjectFactoryBuilder，结束后恢复
			try {
				// Takes the first declared field of type ObjectFactoryBuilder, whatever its name.
				for (Field field : NamingManager.class.getDeclaredFields()) {
					if (field.getType().equals(ObjectFactoryBuilder.class)) {
						factoryBuilderField = field;
						break;
					}
				}
				if (factoryBuilderField != null) {
					factoryBuilderAccessibleBak = factoryBuilderField.isAccessible();
					factoryBuilderField.setAccessible(true);
					// The current value is saved before being set to null, so the finally block
					// can put it back.
					factoryBuilderBak = factoryBuilderField.get(null);
					factoryBuilderField.set(null, null);
				}
			} catch (Throwable ignore) {
				// ignore
			}
			
			// The JNDI URL package prefix and the provider package from ServerProvider go into the
			// connector's environment, so it can find a URL context factory and the JMX protocol
			// provider.
			HashMap<String, Object> environment = new HashMap<String, Object>();
			environment.put("java.naming.factory.url.pkgs", "com.sun.jndi.url");
			environment.put("jmx.remote.protocol.provider.pkgs", ServerProvider.getJmxProviderPackage());
			serverConnector.setEnvironment(environment);
			
			Map<String,String> userCredential = JMXSecurityLoader.getInstance().getJMXUserCredential();
			String userName = null;
			String password = null;
			if (userCredential != null) {
				userName = userCredential.get("user");
				password = userCredential.get("password");
			}
			// Credentials are applied only when present, so a missing user or password leaves the
			// connector defaults.
			if (StringUtil.isNotNull(userName)) {
				serverConnector.setUserName(userName);
			}
			if (StringUtil.isNotNull(password)) {
				serverConnector.setPassword(password);
			}
			
			try {
				// Only the exception itself and its direct cause are checked for
				// InstanceAlreadyExistsException; a match counts as success, and any other failure
				// aborts start().
				serverConnector.start();
			} catch (Exception e) {
				// 应用启动，MBean重复注册
				if (e instanceof InstanceAlreadyExistsException || e.getCause() instanceof InstanceAlreadyExistsException) {
					//ignore
				} else {
					throw new LifecycleException("Fails to start JMX connector.", e);
				}
			}
		}finally {
			try {
				if (factoryBuilderField != null) {
					factoryBuilderField.set(null, factoryBuilderBak);
					factoryBuilderField.setAccessible(factoryBuilderAccessibleBak);
				}
			} catch (Throwable ignore) {
				// ignore
			}
		}

		// Adaptor failures are swallowed, so JMX still starts without it.
		if (httpAdaptorPort != 0) {
			try {
				startHttpAdaptor();
			} catch (Throwable ignore) {
				// ignore
			}
		}

		// 解决本地MBeanServer中没有"ApplicationManagementMBean"的问题
		Application applicationMBean = new Application();
		// Registration failures are only logged as warnings, so start() continues and, in mode 2,
		// still passes this instance to ServerLifecycleListenerManager.
		try {
			MBeanServer mbs = LocalMBeanServerFactory.getLocalMBeanServer();
			// The name is built from the "management" domain, the app name in the embedded config
			// and APP_MBEAN_NAME.
			ObjectName objectName = ObjectNameFactory.buildObjectName("management", EmbeddedSystemCache.getInstance().getEmbeddedConfig().getAppName(), null, APP_MBEAN_NAME);
			// Any earlier registration under this name is removed first, so the newest Application
			// instance is always the registered one.
			if (mbs.isRegistered(objectName)) {
				mbs.unregisterMBean(objectName);
			}
			mbs.registerMBean(applicationMBean, objectName);
		} catch (Throwable t) {
			log.warn(t);
		}

		if (ServerContext.getInstance().getStartupMode() == 2) {
			ServerLifecycleListenerManager.setRegistry(applicationMBean);
		}

		log.info("JMX Service started");
		// Fired only after every step above; a LifecycleException thrown earlier skips the start
		// event.
		fireLifecycleEvent("start", data);
	}

	/**
	 * The stop event is fired before anything is shut down.
	 */
	@Override
	public void stop() throws LifecycleException {
		// Shutdown runs in roughly the reverse order of start, with the RMI service stopped last.
		fireLifecycleEvent("stop", data);
		
		// 关闭JMX HTTP Adaptor
		if (httpAdaptorPort != 0) {
			try {
				stopHttpAdaptor();
			} catch (Throwable ignore) {
				// ignore
			}
		}
		
		// As in start(), an InstanceNotFoundException on the exception or its direct cause is
		// ignored; any other failure ends stop() before the registry is cleared and RMI is
		// stopped.
		try {
			serverConnector.stop();
		} catch (Exception e) {
			// 应用停止，MBean重复注销
			if (e instanceof InstanceNotFoundException || e.getCause() instanceof InstanceNotFoundException) {
				// ignore
			} else {
				throw new LifecycleException("Fails to stop JMX connector", e);
			}
		}
		// Clears the registry set in start() for mode 2.
		if (ServerContext.getInstance().getStartupMode() == 2) {
			ServerLifecycleListenerManager.setRegistry(null);
		}
		
		try {
			if("rmi".equals(protocol)&&rmi!=null){
				rmi.stop();
			}			
		} catch (RemoteException e) {
			log.error(e);
		}
		
	}

	/**
	 * Wraps the local MBean server, not the remote connector, and binds to the local IP.
	 */
	public void startHttpAdaptor() throws LifecycleException {
		httpAdaptor = new MBeanServerHttpAdaptor(LocalMBeanServerFactory.getLocalMBeanServer());
		httpAdaptor.setHost(ServerContext.getInstance().getLocalIP());
		// The port is the HttpAdaptorPort setting read at start.
		httpAdaptor.setPort(httpAdaptorPort);

		try {
			httpAdaptor.start();
			log.debug("HttpAdaptor started.");
		} catch (Exception e) {
			if (e instanceof InstanceAlreadyExistsException || e.getCause() instanceof InstanceAlreadyExistsException) {
				// ignore
			} else {
				throw new LifecycleException("Fails to start JMX http adaptor.", e);
			}
		}
	}

	/**
	 * Uses the adaptor created by startHttpAdaptor(); stop() calls this only when httpAdaptorPort
	 * is nonzero.
	 */
	public void stopHttpAdaptor() throws LifecycleException {
		try {
			httpAdaptor.stop();
			log.debug("HttpAdaptor stopped.");
		} catch (Exception e) {
			// 应用停止，MBean重复注销
			if (e instanceof InstanceNotFoundException || e.getCause() instanceof InstanceNotFoundException) {
				// ignore
			} else {
				throw new LifecycleException("Fails to stop JMX http adaptor", e);
			}
		}
	}
}
