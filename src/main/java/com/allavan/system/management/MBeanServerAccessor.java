/*
 * Turns an ObjectName into a typed proxy over an MBeanServerConnection, first resolving a pattern
 * name to the single MBean it matches.
 */
package com.allavan.system.management;

import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

/**
 * Client-side proxies of MBeans, made by the JDK's MBeanServerInvocationHandler.
 */
public class MBeanServerAccessor {

	private MBeanServerAccessor() {
	}

	/**
	 * @param iface the MBean interface; null (no single match was found) gives InstanceNotFoundException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object newProxyInstance(MBeanServerConnection conn, ObjectName name, Class iface)
			throws Exception {
		if (iface == null) {
			// Reports a null interface as a missing instance, so callers handle it like an unknown
			// name.
			throw new InstanceNotFoundException(String.valueOf(name));
		}
		if (name.isPattern()) {
			// A pattern is resolved to the one MBean it names.
			Set<ObjectName> names = conn.queryNames(name, null);
			// Zero matches and several matches fail alike, so the proxy never picks one MBean out
			// of many.
			if (names.size() != 1) {
				throw new InstanceNotFoundException(String.valueOf(name));
			}
			name = names.iterator().next();
		}
		// The false flag gives a plain proxy that does not implement NotificationBroadcaster.
		return MBeanServerInvocationHandler.newProxyInstance(conn, name, iface, false);
	}
}
