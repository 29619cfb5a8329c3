/*
 * Records contribution changes into the hot update event: each callback converts the resource to a
 * string with the base class helper and appends it to the event's new, updated or removed
 * contributions collection.
 */
package com.peldelia.system.impl.deploy.record;

import com.peldelia.system.impl.deploy.hot.HotUpdateEvent;

public class ContributionDeployTraceRecorder extends AbstractDeployTraceRecorderSupport {

    public ContributionDeployTraceRecorder(boolean isOnline, HotUpdateEvent event) {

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
        // When the recorder was built without an event, this callback records nothing; the update
        // and remove callbacks use the same guard.
        if (event != null) {
            event.getNewContributions().add(this.resource2String(resource));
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
            // Nothing here checks for duplicates, so whether a repeated update is stored twice
            // depends on the collection the event returns.
            event.getUpdatedContributions().add(this.resource2String(resource));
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
        if (event != null) {
            event.getRemovedContributions().add(this.resource2String(resource));
        }
    }
}
