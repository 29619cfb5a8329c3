package com.allavan.system.utility;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network helpers of the runtime.
 */
public class NetUtil {

	/**
	 * The IP address of the local host name, as text.
	 * 
	 * @throws IllegalStateException when the host name cannot be resolved
	 */
	public static String getLocalHostIPAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			throw new IllegalStateException("Cannot resolve the local host address", e);
		}
	}
}
