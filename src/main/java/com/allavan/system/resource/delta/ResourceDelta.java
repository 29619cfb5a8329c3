package com.allavan.system.resource.delta;

import com.allavan.system.resource.IPath;
import com.allavan.system.resource.base.AbstractResourceDelta;

/**
 * Describes changes between directories files and folders.
 *
 * 
 * @see IResourceDelta
 * @see IWorkspaceRoot
 */
public class ResourceDelta extends AbstractResourceDelta{

	/**
	 * Constructs a resource delta object.
	 *
	 * @param path path of the changed resource
	 * @param state change state
	 */
	public ResourceDelta(IPath path, int state) {
		// All behaviour comes from AbstractResourceDelta; this class only makes it instantiable.
		super(path, state);
	}
}
