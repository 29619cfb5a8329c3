package com.allavan.system.resource.delta;

import com.allavan.system.resource.IPath;
import com.allavan.system.resource.exception.EosResourceException;

import java.io.Serializable;

/**
 * A resource delta represents changes in the state of a resource tree
 * between two discrete points in time (i.e. updater pre- and post- changes).
 * Note that the <code>ResourceDelta</code> object are created internally
 *  so clients do not supplied any.
 * 
 * <li>getState:it can have following value: NO_CHANGE, ADDED,REMOVED,CHANGED,ALL</li>
 * 
 */

public interface IResourceDelta extends Serializable {
    /**
     * Status constant (bit mask) indicating that there are no changes
     * between the "before" and "after" states.
     */
    public static final int NO_CHANGE = 0;

    /**
     * Status constant (bit mask) indicating that the resource has been
     * added in the "after" state.
     */
    public static final int ADDED = 1;

    /**
     * Status constant (bit mask) indicating that the resource has been
     * removed from the "after" state.
     */
    public static final int REMOVED = 2;

    /**
     * Status constant (bit mask) indicating that the resource has been
     * changed in the "after" state.
     */
    public static final int CHANGED = 4;


    /**
     * Status constant (bit mask) indicating that all flags are set.
     *
     */
    public static final int ALL = ADDED | REMOVED | CHANGED;
    
    /**
     * Return the full resource path.
     * 
     * @return the full resource path.
     */
    public IPath getPath();
    
    /**
     * Returns the change type.
     * 
     * @return the change type.
     */
    public int getState();
    
    /**
     * Accepts the given visitor. The visitor's <code>visit</code> method is called with
     * this resource delta. If the <code>visit</code> method returns
     * <code>true</code>, this method is recursively called on the children of this
     * resource delta.
     *
     * @param visitor the visitor
     * @exception EosResourceException
     * @see IResourceDeltaVisitor#visit(IResourceDelta)
     */
    public void accept(IResourceDeltaVisitor visitor) throws EosResourceException;
    
    /**
     * Returns the resource deltas for this resource delta.
     *
     * @return an array of resource delta
     */
    public IResourceDelta[] getChildren();
    
    /**
     * Returns the resource delta for the potential   
     * direct member of this resource delta.
     * Passed in 'Path' should be relative to this resource delta.
     *
     * @param path a resource path
     * @return the member resource delta
     */
    public IResourceDelta findMember(String path);

}
