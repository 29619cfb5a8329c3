package com.allavan.system.resource;

/**
 * Interface for classes interested in being called after workspace resource
 * changes (additions, changes, removals).
 *
 * <li>  Resources a client may be interested in are declared in the
 *      <code>IResourceDelta</code> shell interface.
 * </li>
 */

public interface IResourceChangeListener {
    /**
     * Notifies this listener that some resource changes are happening.
     *
     * @param event the event containing the
     *  changes that are taking place.
     * @see IResourceDelta
     */
    public void resourceChange(IResourceEvent event);
}
