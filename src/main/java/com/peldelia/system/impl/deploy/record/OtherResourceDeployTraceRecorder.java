/*
 * Trace recorder for other resources: its three callbacks ignore the resource, so deploying such
 * resources leaves the hot update event untouched even though the base class stores one.
 */
package com.peldelia.system.impl.deploy.record;

import com.peldelia.system.impl.deploy.hot.HotUpdateEvent;

/**
 * It can be passed wherever an IDeployTraceRecorder is required when changes of this kind must not
 * be recorded.
 */
public class OtherResourceDeployTraceRecorder extends AbstractDeployTraceRecorderSupport {

    public OtherResourceDeployTraceRecorder(boolean isOnline, HotUpdateEvent event) {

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
