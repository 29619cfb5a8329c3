/*
 * Fixes the operation word to "delete", so the inherited message begins "Fails to delete
 * resource".
 */
package com.allavan.system.exception;

public class ResourceDeleteException extends ResourceOperationException {

	private static final long serialVersionUID = -1953075519806220457L;

	public ResourceDeleteException(String type, String name, String reason, Throwable e0) {
		super("delete", type, name, reason, e0);
	}
}
