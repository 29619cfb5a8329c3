package com.allavan.system.resource.compare;

import com.allavan.system.resource.IApplication;
import com.allavan.system.resource.delta.IResourceDelta;

/**
 * This interface provides global compare directory difference.
 * <p>
 */

public interface IResourceComparator {
	
	/**
	 * 
	 * Returns the delta recurcively.
	 * 
	 * @param 
	 * destResource Compare destination resource
	 * 
	 * @return 
	 * Resource delta
	 */
	IResourceDelta compare(IApplication destResource);
	
	/**
	 * 
	 * Returns the delta.
	 * 
	 * @param 
	 * destResource Compare destination resource.
	 * @param
	 * recurcive Whether recurcive.
	 * 
	 * @return 
	 * Resource delta.
	 */
	IResourceDelta compare(IApplication destResource,boolean recurcive);
}
