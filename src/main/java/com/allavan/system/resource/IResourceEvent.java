package com.allavan.system.resource;

import com.allavan.system.resource.delta.IResourceDelta;

/**
 * Interface for describing resource events.
 */
public interface IResourceEvent {

    /**
     * Returns a resource delta rooted at the workspace root (old and new).
     *
     * @return the delta
     * @see IWorkspaceRoot
     */
    public IResourceDelta getResourceDelta();
}
