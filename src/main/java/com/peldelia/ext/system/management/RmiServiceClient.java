/*
 * Fetches a remote stub by rmi URL through Naming.lookup and casts it, throwing ClassCastException
 * when the stub does not implement type.
 */
package com.peldelia.ext.system.management;

import java.rmi.Naming;

/**
 * Looks up the objects an {@link RmiService} publishes.
 */
public class RmiServiceClient {

	private RmiServiceClient() {
	}

	/**
	 * @param url rmi://ip:port/Name
	 */
	public static <T> T getRemoteObject(String url, Class<T> type) throws Exception {
		return type.cast(Naming.lookup(url));
	}
}
