package com.allavan.system.resource.deploy;

import com.allavan.system.resource.IResourceChangeListener;
import com.allavan.system.resource.IResourceEvent;
import com.allavan.system.resource.IWorkspaceRoot;

/**
 * Represents the workspace of Server.
 *
 * <li>Workspace provide IResourceChangeListener register.</li>
 *
 */

public interface IWorkspace {

    /**
     * Returns the workspace root.
     *
     * @return the workspace root
     */
    public IWorkspaceRoot getWorkspaceRoot();

    /**
     * Adds the specified listener to the list of resource change listeners.
     *
     * @param listener the listener
     */
    public void addResourceChangeListener(IResourceChangeListener listener);

    /**
     * Removes the specified listener from the list of resource change listeners.
     * Has no effect if the listener is not in the list.
     *
     * @param listener the listener
     */
    public void removeResourceChangeListener(IResourceChangeListener listener);

    /**
     * Fire listeners resource has changed.
     * 
     * @param event Resource changed event.
     */
   
    public void fireResourceChange(IResourceEvent event);
}
