package com.allavan.system.application.mbean;

/**
 * Management interface of {@link Application}. SystemMBeanService only registers an Application
 * MBean per application of each server and group, and nothing in the tree calls an operation on
 * it, so it has none.
 */
public interface ApplicationMBean {
}
