package com.peldelia.system.impl.deploy.client.weblogic;

import java.io.IOException;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class MBeanHelper {
	/**
	 * This server will contain all domain-wide MBeans (MBeans that may have
	 * instances on multiple Servers, such as the JDBCConnectionPoolMBean ).
	 */
	public static final String MBEANSERVER_DOMAIN_RUNTIME = "weblogic.management.mbeanservers.domainruntime";

	/** This server will contain all Server-specific MBeans for a given Server. */
	public static final String MBEANSERVER_RUNTIME = "weblogic.management.mbeanservers.runtime";
	
	public static final String MBEANSERVER_EDIT = "weblogic.management.mbeanservers.edit";

	/**
	 * Opens a new remote connection on every call; pass one of the MBEANSERVER_ constants above as
	 * the server name.
	 */
	public static MBeanServerConnection getMbeanServer(String ip, int port,
			String username, String password, String mbeanServerName) throws Exception {
		MBeanRemoteConnection mycon = new MBeanRemoteConnection(mbeanServerName);
		return mycon.getConnection(ip, port, username, password);
	}

	/**
	 * Returns every name matching the pattern, in the set's iteration order, or an empty array
	 * (never null) when nothing matches.
	 */
	public static ObjectName[] findMBeans(MBeanServerConnection conn,
			ObjectName objectName) throws IOException {
		Set<ObjectName> allbeans = conn.queryNames(objectName, null);

		if (allbeans.size() == 0)
			return new ObjectName[0];

		ObjectName[] rets = new ObjectName[allbeans.size()];
		allbeans.toArray(rets);
		return rets;
	}

	/**
	 * Returns null when nothing matches; with several matches, the one returned depends on the
	 * set's iteration order.
	 */
	public static ObjectName findMBean(MBeanServerConnection conn,
			ObjectName objectName) throws IOException {
		Set<ObjectName> allbeans = conn.queryNames(objectName, null);
		if (allbeans.size() == 0)
			return null;
		else
			return allbeans.iterator().next();
	}
}
