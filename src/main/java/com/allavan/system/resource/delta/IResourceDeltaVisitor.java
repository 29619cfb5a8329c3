package com.allavan.system.resource.delta;

import com.allavan.system.resource.exception.EosResourceException;

/**
 * Visitor for deltas. Clients may implement.
 *
 * @see IResourceDelta#accept(IResourceDeltaVisitor)
 */
public interface IResourceDeltaVisitor {
    /**
     * Visits the given resource delta. This method visits
     * the node and not its children.
     *
     * @param delta the resource delta to visit
     * @return <code>true</code> if the resource delta's children should
     *   be visited; <code>false</code> if they should be skipped
     */
    public boolean visit(IResourceDelta delta) throws EosResourceException;
}
