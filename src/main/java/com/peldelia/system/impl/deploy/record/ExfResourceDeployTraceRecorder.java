/*
 * Records exf resource changes into the hot update event grouped by type: each callback turns the
 * resource into a path string, derives its type from the path relative to the configured exf root,
 * and passes both to the event's matching add method.
 */
package com.peldelia.system.impl.deploy.record;

import com.allavan.system.utility.FilenameUtil;
import com.peldelia.system.impl.deploy.hot.HotUpdateEvent;

public class ExfResourceDeployTraceRecorder extends AbstractDeployTraceRecorderSupport {

    private String exfRootPath;

    public ExfResourceDeployTraceRecorder(boolean isOnline, HotUpdateEvent event, String exfRootPath) {
        super(isOnline, event);
        this.exfRootPath = exfRootPath;
    }

    // The type is the first path segment below the exf root.
    private String getExfType(String resourcePath) {
        String releativePath = FilenameUtil.getRelativePath(this.exfRootPath, resourcePath);
        // Leading slashes are stripped first so the type is the first real segment; a relative
        // path of "/form/a.xml" becomes "form/a.xml".
        while (releativePath.charAt(0) == '/') {
            releativePath = releativePath.substring(1);
        }
        // Text up to the first '/' gives "form" in that example; a relative path that is empty, or
        // has no '/' after the type, makes charAt or substring throw.
        return releativePath.substring(0, releativePath.indexOf('/'));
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
            // The path and type are derived only when an event exists, so a recorder without an
            // event never runs the type lookup.
            String resourcePath = this.resource2String(resource);
            event.addNewExfFile(getExfType(resourcePath), resourcePath);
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
            String resourcePath = this.resource2String(resource);
            event.addUpdatedExfFile(getExfType(resourcePath), resourcePath);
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
            String resourcePath = this.resource2String(resource);
            event.addRemovedExfFile(getExfType(resourcePath), resourcePath);
        }
    }
}
