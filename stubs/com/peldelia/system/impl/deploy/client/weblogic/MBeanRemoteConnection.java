// Stand-in for the WebLogic JMX connection that MBeanHelper opens: a plain JMX remote connector on the
// t3 protocol. It needs the app server's JMX client on the class path at run time, which cannot be had here.
package com.peldelia.system.impl.deploy.client.weblogic;

import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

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
		env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
		return JMXConnectorFactory.connect(url, env).getMBeanServerConnection();
	}
}
