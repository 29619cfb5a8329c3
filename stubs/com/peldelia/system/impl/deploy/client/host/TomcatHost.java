// Stand-in for the Tomcat that a standalone server runs in (the host is not part of this program): a lifecycle
// service that starts an embedded Tomcat in this JVM on <catalina.home> of config.xml, with its webapps/ auto-deployed
// and its MBeans in the first MBeanServer of the JVM, where TomcatClient looks for them. An application that starts or
// stops reports it to the runtime deploy info, as a deployed application's own runtime would.
package com.peldelia.system.impl.deploy.client.host;

import com.allavan.system.LifecycleSupport;
import com.allavan.system.exception.LifecycleException;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.system.config.ServerConfig;
import com.peldelia.system.impl.deploy.client.TomcatClient;

import java.io.File;

import org.apache.catalina.Container;
import org.apache.catalina.ContainerEvent;
import org.apache.catalina.ContainerListener;
import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.startup.HostConfig;
import org.apache.catalina.startup.Tomcat;

public class TomcatHost extends LifecycleSupport {

	private static Logger log = LogFactory.getLogger(TomcatHost.class);

	private Tomcat tomcat;

	public void start() throws LifecycleException {
		String home = ServerConfig.getInstance().getAttribute(ServerConfig.TOMCAT_HOME);
		try {
			home = new File(home).getCanonicalPath();
			// the HTTP port is the one conf/server.xml gives
			int port = new TomcatClient().findAppServerPorts().get("HTTP");
			new File(home, "webapps").mkdirs();
			// Only the HTTP port is taken from conf/server.xml. An embedded Tomcat does not read
			// the rest of that file (other connectors, hosts, valves), unlike a standalone Tomcat
			// started on the same home.
			tomcat = new Tomcat();
			tomcat.setBaseDir(home);
			tomcat.setPort(port);
			tomcat.getConnector();
			// a Tomcat's engine is named Catalina: its MBeans are Catalina:type=Host,host=localhost and so on
			tomcat.getEngine().setName("Catalina");
			// Tomcat's engine defaults to a 10-second background delay. A delay of 1 second makes
			// the host's auto-deploy check of webapps/ run every second.
			tomcat.getEngine().setBackgroundProcessorDelay(1);
			tomcat.getHost().setAppBase(home + "/webapps");
			tomcat.getHost().setAutoDeploy(true);
			tomcat.getHost().addLifecycleListener(new HostConfig());
			tomcat.getHost().addContainerListener(new ContainerListener() {
				public void containerEvent(ContainerEvent event) {
					if (Container.ADD_CHILD_EVENT.equals(event.getType())) {
						Context context = (Context) event.getData();
						context.addLifecycleListener(new StatusReporter(context));
					}
				}
			});
			tomcat.start();
			log.info("Tomcat started on port " + port + " with " + home + "/webapps");
		} catch (Exception e) {
			throw new LifecycleException("Tomcat could not start in " + home + ": " + e.getMessage(), e);
		}
	}

	public void stop() throws LifecycleException {
		if (tomcat == null) {
			return;
		}
		try {
			tomcat.stop();
			tomcat.destroy();
			tomcat = null;
		} catch (Exception e) {
			throw new LifecycleException("Tomcat could not stop: " + e.getMessage(), e);
		}
	}

	/**
	 * Gives a context the default servlet that a Tomcat's conf/web.xml gives every web application, and
	 * tells the runtime deploy info that the application of the context ("/app") started or stopped.
	 */
	private static class StatusReporter implements LifecycleListener {
		private final Context context;

		private final String appName;

		StatusReporter(Context context) {
			this.context = context;
			this.appName = context.getName().startsWith("/") ? context.getName().substring(1) : context.getName();
		}

		public void lifecycleEvent(LifecycleEvent event) {
			if (Lifecycle.BEFORE_START_EVENT.equals(event.getType()) && context.findChild("default") == null) {
				Tomcat.addServlet(context, "default", "org.apache.catalina.servlets.DefaultServlet");
				context.addServletMappingDecoded("/", "default");
				context.addWelcomeFile("index.html");
			}
			boolean started = Lifecycle.AFTER_START_EVENT.equals(event.getType());
			if (!started && !Lifecycle.AFTER_STOP_EVENT.equals(event.getType())) {
				return;
			}
			JBossHost.report(appName, started);
		}
	}
}
