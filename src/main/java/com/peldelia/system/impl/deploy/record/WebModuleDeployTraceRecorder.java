/*
 * Trace recorder for web modules that accepts all three callbacks and discards the resource, so
 * web module changes are never added to the hot update event passed to the base class.
 */
package com.peldelia.system.impl.deploy.record;

import com.peldelia.system.impl.deploy.hot.HotUpdateEvent;

/**
 * Because no callback converts the resource, even a null resource is accepted without error.
 */
public class WebModuleDeployTraceRecorder extends AbstractDeployTraceRecorderSupport {

    public WebModuleDeployTraceRecorder(boolean isOnline, HotUpdateEvent event) {

        super(isOnline, event);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.peldelia.system.impl.deploy.record.IDeployTraceRecorder#addedResource(java
     * .lang.Object)
     */
    public void addedResource(Object resource) {

        // do nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.peldelia.system.impl.deploy.record.IDeployTraceRecorder#updatedResource(java
     * .lang.Object)
     */
    public void updatedResource(Object resource) {

        // do nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.peldelia.system.impl.deploy.record.IDeployTraceRecorder#removedResource(
     * java.lang.Object)
     */
    public void removedResource(Object resource) {

        // do nothing
    }
}
