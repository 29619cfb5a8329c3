// Stand-in for the WebLogic server that a standalone server runs in (WebLogic cannot be had here): a lifecycle service
// that serves, with the JDK's RMI connector on config.xml's localIP and jndiPort (reached through the t3 ClientProvider
// in stubs), the two MBean servers that WebLogicClient connects to, for the one console user and password of
// <DOMAIN_HOME>/security/console-user.properties. The domain runtime one holds the deployment manager, which deploys an
// <app>.ear dir holding <app>.war/WEB-INF/web.xml as an application deployment that starts, stops, redeploys and
// undeploys; an application that starts or stops reports it to the runtime deploy info, as its own runtime would.
package com.peldelia.system.impl.deploy.client.host;

import com.allavan.system.LifecycleSupport;
import com.allavan.system.exception.LifecycleException;
import com.peldelia.ext.system.config.ServerConfig;
import com.peldelia.ext.system.management.RmiService;
import com.peldelia.system.impl.deploy.client.weblogic.MBeanHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

public class WebLogicHost extends LifecycleSupport {

	public interface DeploymentManager {
		void deploy(String appName, String path, String[] targets, String stagingMode, Properties options) throws Exception;
	}

	public interface AppDeploymentRuntime {
		void start();

		void stop();

		void redeploy() throws Exception;

		void undeploy() throws Exception;
	}

	private RmiService rmi;

	private MBeanServer domainRuntime;

	private final List<JMXConnectorServer> connectors = new ArrayList<JMXConnectorServer>();

	public void start() throws LifecycleException {
		ServerConfig config = ServerConfig.getInstance();
		String ip = config.getLocalIP();
		int port = config.getJndiPort();
		try {
			Properties user = new Properties();
			try (InputStream in = new FileInputStream(new File(config.getAttribute(ServerConfig.WEBLOGIC_DOMAIN_HOME),
					"security/console-user.properties"))) {
				user.load(in);
			}
			rmi = RmiService.getRmiService(ip, port, null, null);
			rmi.start();
			Map<String, Object> env = new HashMap<String, Object>();
			env.put(JMXConnectorServer.AUTHENTICATOR, new ConsoleUser(user.getProperty("username"), user.getProperty("password")));
			env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, rmi.getServerSocketFactory());
			domainRuntime = MBeanServerFactory.newMBeanServer();
			domainRuntime.registerMBean(new StandardMBean(new Manager(), DeploymentManager.class),
					new ObjectName("com.bea:Name=DeploymentManager,Type=DeploymentManager"));
			serve(domainRuntime, MBeanHelper.MBEANSERVER_DOMAIN_RUNTIME, ip, port, env);
			// This runtime MBean server is left empty, while WebLogic's runtime MBean server holds
			// its RuntimeService and the server's runtime MBeans.
			serve(MBeanServerFactory.newMBeanServer(), MBeanHelper.MBEANSERVER_RUNTIME, ip, port, env);
		} catch (Exception e) {
			throw new LifecycleException("WebLogic MBean servers could not start on " + ip + ":" + port + ": " + e.getMessage(), e);
		}
	}

	public void stop() throws LifecycleException {
		try {
			for (JMXConnectorServer connector : connectors) {
				connector.stop();
			}
			connectors.clear();
			if (rmi != null) {
				rmi.stop();
			}
		} catch (Exception e) {
			throw new LifecycleException("WebLogic MBean servers could not stop: " + e.getMessage(), e);
		}
	}

	/** Binds the MBean server as name in the registry of ip:port, exported on the same port. */
	private void serve(MBeanServer server, String name, String ip, int port, Map<String, Object> env) throws Exception {
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://" + ip + ":" + port + "/jndi/rmi://" + ip + ":" + port + "/" + name);
		JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(url, env, server);
		connector.start();
		connectors.add(connector);
	}

	private static ObjectName deploymentName(String appName) throws Exception {
		return new ObjectName("com.bea:Type=AppDeploymentRuntime,Name=" + appName);
	}

	/** Refuses a path that is not an <app>.ear dir holding <app>.war/WEB-INF/web.xml. */
	private static void check(String appName, File ear) throws Exception {
		if (!ear.getName().equals(appName + ".ear") || !new File(ear, appName + ".war/WEB-INF/web.xml").isFile()) {
			throw new Exception(ear + " is not an " + appName + ".ear dir holding " + appName + ".war/WEB-INF/web.xml");
		}
	}

	private static class ConsoleUser implements JMXAuthenticator {
		private final String[] user;

		ConsoleUser(String name, String password) {
			this.user = new String[] { name, password };
		}

		public Subject authenticate(Object credentials) {
			if (!(credentials instanceof String[]) || !Arrays.equals(user, (String[]) credentials)) {
				throw new SecurityException("Invalid user name or password");
			}
			return new Subject();
		}
	}

	private class Manager implements DeploymentManager {
		/** Registers the application's deployment, started. */
		public void deploy(String appName, String path, String[] targets, String stagingMode, Properties options)
				throws Exception {
			// targets, stagingMode and options are ignored, and no files are copied or staged. In
			// WebLogic the targets choose the servers that get the application.
			File ear = new File(path);
			check(appName, ear);
			domainRuntime.registerMBean(new StandardMBean(new Deployment(appName, ear), AppDeploymentRuntime.class),
					deploymentName(appName));
			JBossHost.report(appName, true);
		}
	}

	private class Deployment implements AppDeploymentRuntime {
		private final String appName;

		private final File ear;

		Deployment(String appName, File ear) {
			this.appName = appName;
			this.ear = ear;
		}

		public void start() {
			// No application code runs or stops here; start and stop only report the new status to
			// the runtime deploy info.
			JBossHost.report(appName, true);
		}

		public void stop() {
			JBossHost.report(appName, false);
		}

		/** Stops the application and starts it again from its ear dir, which must still be one. */
		public void redeploy() throws Exception {
			JBossHost.report(appName, false);
			check(appName, ear);
			JBossHost.report(appName, true);
		}

		public void undeploy() throws Exception {
			domainRuntime.unregisterMBean(deploymentName(appName));
			JBossHost.report(appName, false);
		}
	}
}
