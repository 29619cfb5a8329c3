/*
 * Stand-in for another component's HTTP JMX transport (the server side of
 * service:jmx:http://ip:port/<app>/jmxDefault.jmx), which cannot be had here.
 * It names the provider package, as JMXService needs, and refuses to make an
 * HTTP connector server, so the rmi protocol (the default) is what runs.
 */
package com.peldelia.ptp.commons.management.spi.jmx.provider.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerProvider;
import javax.management.remote.JMXServiceURL;

public class ServerProvider implements JMXConnectorServerProvider {

	/** The package JMXConnectorServerFactory searches for &lt;package&gt;.&lt;protocol&gt;.ServerProvider. */
	public static String getJmxProviderPackage() {
		return "com.peldelia.ptp.commons.management.spi.jmx.provider";
	}

	public JMXConnectorServer newJMXConnectorServer(JMXServiceURL serviceURL, Map<String, ?> environment,
			MBeanServer mbeanServer) throws IOException {
		// The environment and MBean server arguments are never read; a real connector server
		// provider would serve that MBean server with those settings.
		throw new MalformedURLException("http JMX connector not available: " + serviceURL);
	}
}
