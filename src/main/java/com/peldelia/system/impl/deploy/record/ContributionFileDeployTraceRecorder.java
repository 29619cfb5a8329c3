/*
 * Records contribution file changes into the hot update event, which exposes only two file
 * collections, updated and removed, so the three callbacks feed into those two after converting
 * the resource to a string.
 */
package com.peldelia.system.impl.deploy.record;

import com.peldelia.system.impl.deploy.hot.HotUpdateEvent;

public class ContributionFileDeployTraceRecorder extends AbstractDeployTraceRecorderSupport {

    public ContributionFileDeployTraceRecorder(boolean isOnline, HotUpdateEvent event) {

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

        HotUpdateEvent event = this.getHotUpdateEvent();
        if (event != null) {
            // An added file goes into the same updated-files collection as a modified one, so
            // readers of the event cannot tell a new file from a changed one.
            event.getUpdatedFiles().add(this.resource2String(resource));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.peldelia.system.impl.deploy.record.IDeployTraceRecorder#updatedResource(java
     * .lang.Object)
     */
    public void updatedResource(Object resource) {

        HotUpdateEvent event = this.getHotUpdateEvent();
        if (event != null) {
            event.getUpdatedFiles().add(this.resource2String(resource));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.peldelia.system.impl.deploy.record.IDeployTraceRecorder#removedResource(
     * java.lang.Object)
     */
    public void removedResource(Object resource) {

        HotUpdateEvent event = this.getHotUpdateEvent();
        // A null event, as when the recorder was built without one, makes this callback a no-op.
        if (event != null) {
            event.getRemovedFiles().add(this.resource2String(resource));
        }
    }

}
