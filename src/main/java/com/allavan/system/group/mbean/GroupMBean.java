package com.allavan.system.group.mbean;

/**
 * Management interface of {@link Group}. SystemMBeanService only registers a Group MBean per
 * group and nothing in the tree calls an operation on it, so it has none.
 */
public interface GroupMBean {
}
