/*
 * Carries no state, so an instance is built with the empty constructor.
 */
package com.allavan.system.domain.mbean;

/**
 * The domain's MBean, registered by SystemMBeanService on an admin server at
 * JMXHelper.newDefaultDomainObjName().
 */
public class Domain implements DomainMBean {

	public Domain() {
	}
}
