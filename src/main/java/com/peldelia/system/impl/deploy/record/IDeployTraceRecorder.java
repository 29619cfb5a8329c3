/*
 * Callbacks through which each added, updated or removed resource is reported.
 */
package com.peldelia.system.impl.deploy.record;

public interface IDeployTraceRecorder {

    public void addedResource(Object resource);

    public void updatedResource(Object resource);

    public void removedResource(Object resource);

}
