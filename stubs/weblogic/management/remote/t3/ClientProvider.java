// Stand-in for the client of the WebLogic server's t3 JMX connector (the server's client jar cannot be had here), for
// MBeanRemoteConnection: JMXConnectorFactory finds it for the protocol t3 in the package weblogic.management.remote.
// service:jmx:t3://<host>:<port>/jndi/<name> becomes the JDK's RMI connector to the MBean server bound as <name> in the
// RMI registry on <host>:<port> (WebLogicHost in stubs), and the JNDI principal and credentials become its user and password.
package weblogic.management.remote.t3;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class ClientProvider implements JMXConnectorProvider {

	public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException {
		String name = url.getURLPath().replaceFirst("^/jndi/", "");
		JMXServiceURL rmiUrl = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" + url.getPort() + "/" + name);
		// Only the JNDI principal and credentials are passed on as the RMI connector's
		// credentials; every other entry of the caller's environment is dropped.
		Map<String, Object> env = new HashMap<String, Object>();
		env.put(JMXConnector.CREDENTIALS, new String[] { (String) environment.get(Context.SECURITY_PRINCIPAL),
				(String) environment.get(Context.SECURITY_CREDENTIALS) });
		return JMXConnectorFactory.newJMXConnector(rmiUrl, env);
	}
}
