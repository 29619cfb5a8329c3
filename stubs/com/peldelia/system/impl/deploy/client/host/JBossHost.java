// Stand-in for the JBoss server that a standalone server runs in (JBoss cannot be had here): a lifecycle service that
// registers, in the first MBeanServer of this JVM, MBeans under the names JBossClient invokes. The deployment scanner
// deploys the <app>.ear/<app>.war dirs of <jboss.home.dir>/server/default/deploy when it starts, the main deployer
// undeploys by URL, the web modules start, stop and reload; every MBean records the calls it gets (attribute Calls), and
// an application that starts or stops reports it to the runtime deploy info, as its own runtime would.
package com.peldelia.system.impl.deploy.client.host;

import com.allavan.system.LifecycleSupport;
import com.allavan.system.exception.LifecycleException;
import com.peldelia.ext.system.config.ServerConfig;
import com.peldelia.system.impl.deploy.DeployInfoManager;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class JBossHost extends LifecycleSupport {

	public interface Recording {
		List<String> getCalls();
	}

	public interface DeploymentScanner extends Recording {
		void start() throws Exception;

		void stop();
	}

	public interface MainDeployer extends Recording {
		void undeploy(String url) throws Exception;
	}

	public interface WebModule extends Recording {
		void start();

		void stop();

		void reload();
	}

	static final String SCANNER = "jboss.deployment:type=DeploymentScanner,flavor=URL";

	static final String MAIN_DEPLOYER = "jboss.system:service=MainDeployer";

	private MBeanServer server;

	private String deployDir;

	private final List<ObjectName> registered = new ArrayList<ObjectName>();

	public void start() throws LifecycleException {
		List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
		server = servers.isEmpty() ? ManagementFactory.getPlatformMBeanServer() : servers.get(0);
		try {
			deployDir = new File(ServerConfig.getInstance().getAttribute(ServerConfig.JBOSS_HOME),
					"server/default/deploy").getCanonicalPath();
			Scanner scanner = new Scanner();
			register(new StandardMBean(scanner, DeploymentScanner.class), new ObjectName(SCANNER));
			register(new StandardMBean(new Deployer(), MainDeployer.class), new ObjectName(MAIN_DEPLOYER));
			scanner.start();
			scanner.calls.clear();
		} catch (Exception e) {
			throw new LifecycleException("JBoss MBeans could not be registered: " + e.getMessage(), e);
		}
	}

	public void stop() throws LifecycleException {
		try {
			for (ObjectName name : new ArrayList<ObjectName>(registered)) {
				unregister(name);
			}
		} catch (Exception e) {
			throw new LifecycleException("JBoss MBeans could not be unregistered: " + e.getMessage(), e);
		}
	}

	private synchronized void register(Object mbean, ObjectName name) throws Exception {
		server.registerMBean(mbean, name);
		registered.add(name);
	}

	private synchronized void unregister(ObjectName name) throws Exception {
		if (server.isRegistered(name)) {
			server.unregisterMBean(name);
		}
		registered.remove(name);
	}

	private static ObjectName webModuleName(String appName) throws Exception {
		return new ObjectName("jboss.web:j2eeType=WebModule,name=//localhost/" + appName
				+ ",J2EEApplication=none,J2EEServer=none");
	}

	/** Tells the runtime deploy info that an application started or stopped; every host stand-in reports through it. */
	static void report(String appName, boolean started) {
		if (DeployInfoManager.findRuntimeServerApplication(appName) != null) {
			DeployInfoManager.updateRuntimeServerApplicationStartupStatus(appName, started, new Date());
		}
	}

	private static String path(String url) {
		String p = url.startsWith("file:") ? url.substring(5) : url;
		return new File("/" + p.replaceAll("^/+", "")).getAbsolutePath();
	}

	private class Scanner implements DeploymentScanner {
		final List<String> calls = new ArrayList<String>();

		public List<String> getCalls() {
			return new ArrayList<String>(calls);
		}

		/** Deploys each <app>.ear dir holding <app>.war/WEB-INF/web.xml that is not deployed yet. */
		public void start() throws Exception {
			calls.add("start");
			File[] ears = new File(deployDir).listFiles();
			if (ears == null) {
				return;
			}
			for (File ear : ears) {
				String name = ear.getName();
				if (!ear.isDirectory() || !name.endsWith(".ear")) {
					continue;
				}
				String appName = name.substring(0, name.length() - 4);
				ObjectName module = webModuleName(appName);
				if (!server.isRegistered(module)
						&& new File(ear, appName + ".war/WEB-INF/web.xml").exists()) {
					register(new StandardMBean(new Module(appName), WebModule.class), module);
					report(appName, true);
				}
			}
		}

		public void stop() {
			calls.add("stop");
		}
	}

	private class Deployer implements MainDeployer {
		final List<String> calls = new ArrayList<String>();

		public List<String> getCalls() {
			return new ArrayList<String>(calls);
		}

		/** Undeploying an ear's URL removes its web module; the URLs of its parts are recorded only. */
		public void undeploy(String url) throws Exception {
			calls.add("undeploy " + url);
			File ear = new File(path(url)).getCanonicalFile();
			String name = ear.getName();
			// Only the web module MBean is unregistered, and nothing under the ear dir is touched.
			// A URL that is not an ear directly in deployDir is only recorded, whereas JBoss's
			// main deployer undeploys whatever deployment the URL names.
			if (name.endsWith(".ear") && ear.getParentFile().getPath().equals(deployDir)) {
				String appName = name.substring(0, name.length() - 4);
				unregister(webModuleName(appName));
				report(appName, false);
			}
		}
	}

	private static class Module implements WebModule {
		final List<String> calls = new ArrayList<String>();

		private final String appName;

		Module(String appName) {
			this.appName = appName;
		}

		public List<String> getCalls() {
			return new ArrayList<String>(calls);
		}

		public void start() {
			calls.add("start");
			report(appName, true);
		}

		public void stop() {
			calls.add("stop");
			report(appName, false);
		}

		/**
		 * No context is really stopped and started again; the reload is only recorded and reported
		 * as a stop followed by a start.
		 */
		public void reload() {
			calls.add("reload");
			report(appName, false);
			report(appName, true);
		}
	}
}
