package com.allavan.system.application.mbean;

/**
 * Management interface of {@link ApplicationDeployer}. SystemMBeanService only registers an
 * ApplicationDeployer MBean per runtime application and nothing in the tree calls an operation on
 * it, so it has none.
 */
public interface ApplicationDeployerMBean {
}
