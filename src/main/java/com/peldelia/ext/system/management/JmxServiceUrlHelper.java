package com.peldelia.ext.system.management;

import com.allavan.system.utility.NetUtil;

public class JmxServiceUrlHelper {
	
	/**
	 * 启动服务URL
	 */
	private static final String SERVICE_PROTOCOL_PREFIX = "service:jmx:";
	
	/**
	 * JMXMP协议
	 */
	public static final String JMXMP_SERVICE_PROTOCOL = "jmxmp";
	/**
	 * RMI连接协议
	 */
	public static final String RMI_SERVICE_PROTOCOL = "rmi";
	/**
	 * IIOP连接协议
	 */
	public static final String IIOP_SERVICE_PROTOCOL = "iiop";
	
	/**
	 * 默认的URL连接。
	 */
	public static final String DEFAULT_URL_PATH = "jmxDefault";
	
	
	public static String buildServiceUrl(String protocol, String host, int port, String urlPath){
		StringBuffer serviceUrl = new StringBuffer(SERVICE_PROTOCOL_PREFIX);

		// 协议类型。(jmxmp <-> rmi <-> iiop)
		if (protocol == null || protocol.length() == 0) protocol = RMI_SERVICE_PROTOCOL;
		// The protocol is appended as given, while the rmi/iiop test below ignores case.
		serviceUrl.append(protocol + ":");

		// 本地服务器地址。
		if (host == null || host.length() == 0)
			host = NetUtil.getLocalHostIPAddress();

		// JNDI连接信息。
		if (RMI_SERVICE_PROTOCOL.equalsIgnoreCase(protocol)
				|| IIOP_SERVICE_PROTOCOL.equalsIgnoreCase(protocol)) {
			// This segment always includes the port, even when the port is 0.
			serviceUrl.append("//").append(host).append(":").append(port).append("/jndi/").append(protocol)
					.append(":");
		}

		// JMX连接协议。
		serviceUrl.append("//" + host);
		// A zero port is left out of the final address.
		if (port != 0) {
			serviceUrl.append(":" + port);
		}
		// A path without a leading slash gets one added; a null or empty path falls back to
		// DEFAULT_URL_PATH.
		if (urlPath != null && urlPath.length() > 0) {
			// 添加URL PATH信息。
			if (urlPath.startsWith("/")) {
				serviceUrl.append(urlPath);
			} else {
				serviceUrl.append("/" + urlPath);
			}
		} else {
			serviceUrl.append("/").append(DEFAULT_URL_PATH);
		}
		
		return serviceUrl.toString();
	}
}
