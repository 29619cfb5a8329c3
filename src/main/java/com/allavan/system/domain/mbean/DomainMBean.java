package com.allavan.system.domain.mbean;

/**
 * Management interface of {@link Domain}. SystemMBeanService only registers the Domain MBean and
 * nothing in the tree calls an operation on it, so it has none.
 */
public interface DomainMBean {
}
