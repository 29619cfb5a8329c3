/*
 * Fixes the operation word to "create", so the inherited message begins "Fails to create
 * resource".
 */
package com.allavan.system.exception;

public class ResourceCreateException extends ResourceOperationException {

	private static final long serialVersionUID = 5520983610293178861L;

	public ResourceCreateException(String type, String name, String reason, Throwable e0) {
		super("create", type, name, reason, e0);
	}
}
