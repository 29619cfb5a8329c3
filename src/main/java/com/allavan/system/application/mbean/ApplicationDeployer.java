/*
 * Keeps the name of the application that one deployer MBean stands for, fixed at construction. Its
 * management interface declares no operations.
 */
package com.allavan.system.application.mbean;

/**
 * The MBean of one application deployed on this node, registered by SystemMBeanService at
 * JMXHelper.newAppDeployerObjName(appName).
 */
public class ApplicationDeployer implements ApplicationDeployerMBean {

	private final String appName;

	public ApplicationDeployer(String appName) {
		this.appName = appName;
	}
}
