/*
 * Fixes the operation word to "import", so the inherited message begins "Fails to import
 * resource".
 */
package com.allavan.system.exception;

public class ResourceImportException extends ResourceOperationException {

	private static final long serialVersionUID = 6630219485012946370L;

	public ResourceImportException(String type, String name, String reason, Throwable e0) {
		super("import", type, name, reason, e0);
	}
}
