/*
 * Static holder for the current listener registry, which any thread may set or read.
 */
package com.peldelia.ext.system.cluster;

/**
 * Holds the registry of server lifecycle listeners of this server: the Application MBean while
 * JMXService runs a managed server, null otherwise.
 */
public class ServerLifecycleListenerManager {

	/**
	 * Volatile, so a registry set on one thread is seen by readers on other threads; null means
	 * there is no registry.
	 */
	private static volatile IServerLifecycleListenerRegistry registry;

	private ServerLifecycleListenerManager() {
	}

	public static void setRegistry(IServerLifecycleListenerRegistry r) {
		registry = r;
	}

	public static IServerLifecycleListenerRegistry getRegistry() {
		return registry;
	}
}
