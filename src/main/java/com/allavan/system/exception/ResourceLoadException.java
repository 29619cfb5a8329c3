/*
 * Fixes the operation word to "load", so the inherited message begins "Fails to load resource".
 */
package com.allavan.system.exception;

public class ResourceLoadException extends ResourceOperationException {

	private static final long serialVersionUID = -7421569003150231842L;

	public ResourceLoadException(String type, String name, String reason, Throwable e0) {
		super("load", type, name, reason, e0);
	}
}
