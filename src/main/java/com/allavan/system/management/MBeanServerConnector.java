/*
 * Publishes the LocalMBeanServer through a JMX connector server built from the setters' values.
 * start assembles the URL and environment, registers the connector as an MBean and starts it, and
 * stop stops and unregisters it. The setters must be called before start, which reads them once.
 * The connector and its ObjectName are the state linking start to stop. A single optional user and
 * password are checked by the nested Authenticator.
 */
package com.allavan.system.management;

import com.peldelia.ext.system.management.JmxServiceUrlHelper;
import com.peldelia.ext.system.management.LocalMBeanServerFactory;
import com.peldelia.ext.system.management.RmiService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

/**
 * The JMX connector server over the LocalMBeanServer at
 * service:jmx:&lt;protocol&gt;://host:port/jndi/&lt;protocol&gt;://host:port/jmxDefault. The connector is
 * registered as eos:type=connector,name=&lt;protocol&gt;, so a second start gives
 * InstanceAlreadyExistsException and a second stop InstanceNotFoundException.
 * For rmi the registry of host:port ({@link RmiService}) must run already.
 */
public class MBeanServerConnector {

	private String protocol;
	private String host;
	private int port;
	private Map<String, Object> environment;
	private String userName;
	private String password;

	/**
	 * Both are set only after a successful start, and stop uses them to find what to stop and
	 * unregister.
	 */
	private JMXConnectorServer connectorServer;
	private ObjectName objectName;

	public MBeanServerConnector() {
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setEnvironment(Map<String, Object> environment) {
		this.environment = environment;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void start() throws Exception {
		// A null or empty protocol falls back to the RMI protocol constant, and the connector's
		// ObjectName uses the same value.
		String proto = protocol == null || protocol.length() == 0 ? JmxServiceUrlHelper.RMI_SERVICE_PROTOCOL : protocol;
		JMXServiceURL url = new JMXServiceURL(JmxServiceUrlHelper.buildServiceUrl(proto, host, port, null));

		// Copies the caller's map, so adding the authenticator and socket factories never changes
		// the map passed to setEnvironment.
		Map<String, Object> env = new HashMap<String, Object>();
		if (environment != null) {
			env.putAll(environment);
		}
		// Authentication is on only when a user name is set. With a user but a null password,
		// every login is refused.
		if (userName != null) {
			env.put(JMXConnectorServer.AUTHENTICATOR, new Authenticator(userName, password));
		}
		if (JmxServiceUrlHelper.RMI_SERVICE_PROTOCOL.equals(proto)) {
			// Same socket factories as the registry, so both share the port.
			RmiService rmi = RmiService.getRmiService(host, port, null, null);
			if (rmi.getServerSocketFactory() != null) {
				env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, rmi.getServerSocketFactory());
			}
			if (rmi.getClientSocketFactory() != null) {
				env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, rmi.getClientSocketFactory());
			}
		}

		MBeanServer mbs = LocalMBeanServerFactory.getLocalMBeanServer();
		ObjectName name = new ObjectName(ObjectNameFactory.DOMAIN + ":type=connector,name=" + proto);
		JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(url, env, null);
		// Registered before it starts, so a name already taken fails here with
		// InstanceAlreadyExistsException before any port is opened.
		mbs.registerMBean(server, name);
		try {
			server.start();
		} catch (Exception e) {
			// A failed start is unregistered again, so a later start can reuse the same
			// ObjectName.
			mbs.unregisterMBean(name);
			throw e;
		}
		// These are only set once start succeeds, so after a failed start stop still reports the
		// connector as not started.
		connectorServer = server;
		objectName = name;
	}

	public void stop() throws Exception {
		if (connectorServer == null) {
			throw new InstanceNotFoundException("JMX connector not started");
		}
		try {
			// The finally block clears the connector and unregisters it even when stopping fails,
			// so start can be called again afterwards.
			connectorServer.stop();
		} finally {
			connectorServer = null;
			LocalMBeanServerFactory.getLocalMBeanServer().unregisterMBean(objectName);
		}
	}

	/**
	 * Accepts the one user and password given to the connector.
	 */
	private static class Authenticator implements JMXAuthenticator {

		private final String userName;
		private final String password;

		Authenticator(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

		/**
		 * Only a two-element String array whose user and password both match succeeds. Any other
		 * credential shape, including null, gets SecurityException.
		 */
		public Subject authenticate(Object credentials) {
			if (credentials instanceof String[]) {
				String[] pair = (String[]) credentials;
				if (pair.length == 2 && userName.equals(pair[0]) && password != null && password.equals(pair[1])) {
					// The true flag makes the Subject read-only, holding the single JMXPrincipal
					// for the configured user.
					return new Subject(true, Collections.singleton(new JMXPrincipal(userName)),
							Collections.emptySet(), Collections.emptySet());
				}
			}
			throw new SecurityException("Invalid JMX credentials");
		}
	}
}
