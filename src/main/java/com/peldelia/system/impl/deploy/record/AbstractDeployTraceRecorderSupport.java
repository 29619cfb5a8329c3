/*
 * Shared base for the deploy trace recorders: it holds the online flag and hot update event given
 * at construction, and turns a resource object into the string that subclasses record.
 */
package com.peldelia.system.impl.deploy.record;

import com.peldelia.system.impl.deploy.hot.HotUpdateEvent;

import java.io.File;

public abstract class AbstractDeployTraceRecorderSupport implements IDeployTraceRecorder {

    private boolean        isOnline = true;
    private HotUpdateEvent hotEvent;

    public AbstractDeployTraceRecorderSupport(boolean isOnline, HotUpdateEvent event) {

        super();
        this.isOnline = isOnline;
        this.hotEvent = event;
    }

    /**
     * @return the isOnline
     */
    protected boolean isOnline() {

        return this.isOnline;
    }

    /**
     * @return the event
     */
    protected HotUpdateEvent getHotUpdateEvent() {

        return hotEvent;
    }

    protected String resource2String(Object resource) {

        // Null and String pass through unchanged, a File becomes its absolute path, and any other
        // object falls back to its toString.
        if (resource == null || resource instanceof String) {
            return (String)resource;
        }
        if (resource instanceof File) {
            return ((File)resource).getAbsolutePath();
        }

        return resource.toString();
    }
}
