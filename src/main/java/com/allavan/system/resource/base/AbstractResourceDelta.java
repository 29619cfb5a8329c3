/*
 * Builds a tree of change records in which each node keeps a path, a state flag and its child
 * nodes keyed by the path's name. accept walks the tree depth first with a visitor, visiting a
 * node before its children and skipping a subtree when the visitor returns false. findMember
 * follows a relative path down the tree one name at a time.
 */
package com.allavan.system.resource.base;

import com.allavan.system.resource.IPath;
import com.allavan.system.resource.ResourceManager;
import com.allavan.system.resource.delta.IResourceDelta;
import com.allavan.system.resource.delta.IResourceDeltaVisitor;
import com.allavan.system.resource.exception.EosResourceException;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * AbstractResourceDelta.
 * <p>
 */

public abstract class AbstractResourceDelta implements IResourceDelta {

	private IPath path;
	
	/**
	 * A TreeMap keeps children sorted by name, so getChildren and accept list them in name order;
	 * adding a second child with the same name replaces the first.
	 */
	private Map<String, IResourceDelta> children = new TreeMap<String, IResourceDelta>();
	
	private int state;
    
    public AbstractResourceDelta(IPath path, int state){
    	this.path = path;
    	this.state = state;
    }
    /*
	 * (non-Javadoc)
	 * 
	 * @see com.allavan.system.resource.delta.IResourceDelta#accept(com.allavan.system.resource.delta.IResourceDeltaVisitor)
	 */
	public void accept(IResourceDeltaVisitor visitor) throws EosResourceException {
			
		//if visit return false,end method.
		if(!visitor.visit(this)){
			return;
		}

		// Each child is visited recursively, so one subtree is fully walked before its next
		// sibling in name order.
		Collection<IResourceDelta> childrenDeltas = children.values();
		
		for (IResourceDelta childDelta : childrenDeltas) {
			childDelta.accept(visitor);
		}
		
	}

	/**
	 * Adds a ResourceDelta to the collection of children.
	 *
	 * @param delta resource delta to add.
	 */

	public void addResourceDelta(IResourceDelta delta) {
		children.put(delta.getPath().getName(), delta);
		
	}
	
	/**
	 * 
	 * Removes a resource delta from its collection of children.
	 *
	 * @param delta resource delta to remove.
	 */
	public void removeResourceDelta(IResourceDelta delta) {
		children.remove(delta.getPath().getName());
	}

	/*
	 * (non-Javadoc)
	 * @see com.allavan.system.resource.delta.IResourceDelta#getChildren()
	 */
	public IResourceDelta[] getChildren() {
		return children.values().toArray(new IResourceDelta[children.size()]);
	}

	/*
	 * (non-Javadoc)
	 * @see com.allavan.system.resource.delta.IResourceDelta#getPath()
	 */
	public IPath getPath() {
		return path;
	}

	/* (non-Javadoc)
	 * @see com.allavan.system.resource.delta.IResourceDelta#getState()
	 */
	public int getState() {
		return state;
	}
	
	public void setState(int state){
		this.state = state;
	}

	/*
	 * @see com.allavan.system.resource.delta.IResourceDelta#findMember(java.lang.String)
	 */
	public IResourceDelta findMember(String findPath){
			
			
		// Only the first name is matched here and the rest is passed to that child: for "a/b/c" it
		// looks up "a" and calls its findMember with "/b/c". An empty or null path, or a missing
		// name at any level, yields null.
		String[] segments = ResourceManager.parsePath2Segments(findPath);
		
		if(segments.length < 1) return null;
		
		String name = segments[0];
		
		IResourceDelta subDelta = children.get(name);
		
		if(null == subDelta){
			return null;
		}
		
		if(segments.length == 1) return subDelta;
		
		String[] subSegments = new String[segments.length - 1];
		System.arraycopy(segments, 1, subSegments, 0, subSegments.length);
		
		return subDelta.findMember(ResourceManager.getPathFromSegments(subSegments));

	}
	


}
