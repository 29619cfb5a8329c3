/*
 * Subclass of the shared status type that adds nothing except its own serial version.
 */
package com.allavan.internal.system.deploy.mbean;

/**
 * Operation status of the internal (embedded) management MBean.
 */
public class BaseOprStatus extends com.allavan.system.BaseOprStatus {
    private static final long serialVersionUID = 5398470915310361538L;
}
