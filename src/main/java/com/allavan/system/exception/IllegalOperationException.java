/*
 * Describes a refused operation by its area, its name and an optional reason, which getMessage
 * formats. No message or cause is passed up to SystemServiceException.
 */
package com.allavan.system.exception;

/**
 * Thrown when an operation is not allowed in the current state.
 */
public class IllegalOperationException extends SystemServiceException {
	private static final long serialVersionUID = 4412867390175583029L;
	private String area;
	private String operation;
	private String reason;

	public IllegalOperationException(String area, String operation, String reason) {
		this.area = area;
		this.operation = operation;
		this.reason = reason;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		StringBuffer buf = new StringBuffer("Illegal operation [ ");
		buf.append(operation);
		buf.append(" ] of ");
		buf.append(area);
		buf.append(".");
		// A null reason drops the whole " Reason: " part. For example, operation stop in area
		// server gives just "Illegal operation [ stop ] of server.".
		if (reason != null) {
			buf.append(" Reason: ");
			buf.append(reason);
		}
		return buf.toString();
	}
}
