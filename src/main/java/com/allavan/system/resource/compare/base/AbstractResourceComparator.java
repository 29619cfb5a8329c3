/*
 * Supplies the one-argument compare by delegating to the two-argument form with recursion switched
 * on, leaving that form to subclasses.
 */
package com.allavan.system.resource.compare.base;

import com.allavan.system.resource.IApplication;
import com.allavan.system.resource.compare.IResourceComparator;
import com.allavan.system.resource.delta.IResourceDelta;

/**
 * Resource comparator.
 * <p>
 * 
 */

public abstract class AbstractResourceComparator implements IResourceComparator {
	
	public IResourceDelta compare(IApplication destApplication){
		return compare(destApplication,true);
	}
	
}
