/*
 * Holds only the blocked operation's name, and getMessage builds the whole text from it. For
 * example, "deploy" gives "Operation [ deploy ] is locked by another running operation.".
 */
package com.allavan.system.exception;

/**
 * Thrown when another operation holds the lock.
 */
public class OperationLockedException extends SystemServiceException {
	private static final long serialVersionUID = -1207739451306518814L;
	private String operation;

	public OperationLockedException(String operation) {
		this.operation = operation;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		return "Operation [ " + operation + " ] is locked by another running operation.";
	}
}
