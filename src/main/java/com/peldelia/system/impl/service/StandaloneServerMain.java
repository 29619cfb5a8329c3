/*
 * Wires a server home's listeners to its own lifecycle events. The constructor registers each
 * configured listener in config order, and start and stop fire "start" and "stop" with the
 * ServerContext as data. main keeps the process up until standard input ends.
 */
package com.peldelia.system.impl.service;

import com.allavan.system.LifecycleSupport;
import com.allavan.system.ServerContext;
import com.allavan.system.exception.LifecycleException;
import com.peldelia.ext.system.config.ServerConfig;
import com.peldelia.ext.system.config.ServiceListenerConfig;
import com.peldelia.system.impl.deploy.DomainManager;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Example of the part of the standalone platform server (a host that is not in this tree) that
 * starts the services of a server home: it loads the home's config/config.xml (ServerConfig),
 * loads the domain (DomainManager.init; a managed server, startup mode 2, needs the licence's
 * management mode here), creates each &lt;listener className&gt; (its getInstance() when it has
 * one) and starts them in order with the ServerContext as data. At the end of standard input it
 * stops them in reverse order.
 * 
 * Usage: StandaloneServerMain &lt;server home&gt;
 */
public class StandaloneServerMain extends LifecycleSupport {

	public StandaloneServerMain(String serverHome) throws Exception {
		// Set first, as an absolute path, so everything after it that reads EOS_HOME sees this
		// home.
		System.setProperty("EOS_HOME", new File(serverHome).getAbsolutePath());
		DomainManager.init(false);
		for (ServiceListenerConfig listener : ServerConfig.getInstance().getListeners()) {
			Class<?> clazz = Class.forName(listener.getClassName());
			Object service;
			try {
				// getMethod finds only a public getInstance, and invoking it with no target needs
				// it to be static; a non-static one throws.
				Method getInstance = clazz.getMethod("getInstance");
				service = getInstance.invoke(null);
			} catch (NoSuchMethodException e) {
				// A class without getInstance is created through its no-arg constructor.
				service = clazz.getDeclaredConstructor().newInstance();
			}
			// A class that is not a LifecycleSupport fails here with ClassCastException and stops
			// the startup.
			addLifecycleListener((LifecycleSupport) service);
		}
	}

	public void start() throws LifecycleException {
		fireLifecycleEvent("start", ServerContext.getInstance());
	}

	public void stop() throws LifecycleException {
		fireLifecycleEvent("stop", ServerContext.getInstance());
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: StandaloneServerMain <server home>");
			System.exit(2);
		}
		StandaloneServerMain server = new StandaloneServerMain(args[0]);
		server.start();
		System.out.println("Server " + ServerContext.getInstance().getServerName() + " started on " + ServerContext.getInstance().getLocalIP() + ":"
				+ ServerContext.getInstance().getAdminPort() + "; end the input (Ctrl-D) to stop it.");
		// Blocks and discards input until end of stream; only then does stop run.
		while (System.in.read() != -1) {
			// wait
		}
		server.stop();
		System.out.println("Server stopped.");
	}
}
