/*
 * Opens one JMX connection per call to a named MBean server over the t3 protocol, authenticating
 * with the given user and password.
 */
package com.peldelia.system.impl.deploy.client.weblogic;

import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

/**
 * The WebLogic JMX connection that MBeanHelper opens: a JMX remote connector on the t3 protocol, whose
 * client (weblogic.management.remote) must be on the class path at run time.
 */
public class MBeanRemoteConnection {

	private final String mbeanServerJndiName;

	public MBeanRemoteConnection(String mbeanServerJndiName) {
		this.mbeanServerJndiName = mbeanServerJndiName;
	}

	public MBeanServerConnection getConnection(String ip, int port, String user, String pwd) throws Exception {
		JMXServiceURL url = new JMXServiceURL("t3", ip, port, "/jndi/" + mbeanServerJndiName);
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.SECURITY_PRINCIPAL, user);
		env.put(Context.SECURITY_CREDENTIALS, pwd);
		// Tells JMXConnectorFactory which package holds the t3 connector provider; when that
		// package is absent, connect fails.
		env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
		// The connector is not kept; callers get only its MBeanServerConnection.
		return JMXConnectorFactory.connect(url, env).getMBeanServerConnection();
	}
}
