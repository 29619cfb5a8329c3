/*
 * Keeps the target, whether that target is a group, and the application name of one application
 * MBean. All three are set once in the constructor and never change.
 */
package com.allavan.system.application.mbean;

/**
 * The MBean of one application on a server or group of the domain, registered by
 * SystemMBeanService on an admin server at JMXHelper.newAppObjName(target, appName).
 */
public class Application implements ApplicationMBean {

	private final String targetName;

	private final boolean isGroup;

	private final String appName;

	public Application(String targetName, boolean isGroup, String appName) {
		this.targetName = targetName;
		this.isGroup = isGroup;
		this.appName = appName;
	}
}
