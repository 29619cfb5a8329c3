/*
 * Reports the configured JMX protocol and hands out MBeanServerConnections from a static cache of
 * JMXConnectors keyed by URL, user, password and class loader. Repeated calls with the same values
 * share one connection, and a cached connector is probed first and replaced when the probe fails.
 */
package com.allavan.system.management;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * The JMX protocol in use and client connections to a JMX connector server.
 */
public class MBeanServerFactory {

	/** System property choosing the JMX protocol; default "rmi". */
	public static final String JMX_PROTOCOL_PROPERTY = "JmxProtocol";

	private static final String DEFAULT_PROTOCOL = "rmi";

	/** Open connectors by url, user and class loader; a dead one is replaced. */
	private static final Map<String, JMXConnector> connectors = new HashMap<String, JMXConnector>();

	private MBeanServerFactory() {
	}

	/**
	 * @return "rmi" unless the system property JmxProtocol names another ("http", "jmxmp", "iiop")
	 */
	public static String getCurrentJmxProtocol() {
		String protocol = System.getProperty(JMX_PROTOCOL_PROPERTY);
		// Blank or whitespace-only values fall back to "rmi", and other values are trimmed, so "
		// jmxmp " gives "jmxmp".
		if (protocol == null || protocol.trim().length() == 0) {
			return DEFAULT_PROTOCOL;
		}
		return protocol.trim();
	}

	/**
	 * Connects to serviceUrl; user and password are sent as jmx.remote.credentials when both are set.
	 */
	public static MBeanServerConnection getMBeanServer(String serviceUrl, String user, String password,
			ClassLoader loader, Map<String, ?> env) throws IOException {
		// Example: a URL u with no user, no password and no loader gives "u|null|null|0", since
		// System.identityHashCode(null) is 0.
		String key = serviceUrl + "|" + user + "|" + password + "|" + System.identityHashCode(loader);
		// All lookups and connects hold this lock, so two threads with the same key cannot both
		// open a connector. Connecting under the lock does block other callers until it finishes.
		synchronized (connectors) {
			JMXConnector connector = connectors.get(key);
			if (connector != null) {
				try {
					// getConnectionId throws IOException on a broken connection, which serves as a
					// cheap liveness probe before the cached connector is reused.
					connector.getConnectionId();
					return connector.getMBeanServerConnection();
				} catch (IOException e) {
					connectors.remove(key);
					try {
						// Errors while closing are ignored because the connector is already being
						// discarded and replaced below.
						connector.close();
					} catch (IOException ignore) {
						// already broken
					}
				}
			}
			Map<String, Object> environment = new HashMap<String, Object>();
			if (env != null) {
				environment.putAll(env);
			}
			// Credentials are sent only when both user and password are set; one without the other
			// sends none.
			if (user != null && password != null) {
				environment.put(JMXConnector.CREDENTIALS, new String[] { user, password });
			}
			if (loader != null) {
				environment.put(JMXConnectorFactory.DEFAULT_CLASS_LOADER, loader);
			}
			// If connecting throws, nothing is cached, so the next call tries again.
			connector = JMXConnectorFactory.connect(new JMXServiceURL(serviceUrl), environment);
			connectors.put(key, connector);
			return connector.getMBeanServerConnection();
		}
	}
}
