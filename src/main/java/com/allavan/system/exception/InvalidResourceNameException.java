/*
 * Describes a rejected resource name by its type, the name itself and an optional reason, which
 * getMessage formats. No message or cause is passed up.
 */
package com.allavan.system.exception;

/**
 * Thrown when a resource name breaks the naming rules.
 */
public class InvalidResourceNameException extends SystemServiceException {
	private static final long serialVersionUID = -6790345186220391745L;
	private String type;
	private String name;
	private String reason;

	public InvalidResourceNameException(String type, String name, String reason) {
		this.type = type;
		this.name = name;
		this.reason = reason;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		StringBuffer buf = new StringBuffer("Invalid name of resource [ type:");
		buf.append(type);
		buf.append("] [ name: ");
		buf.append(name);
		buf.append("].");
		// A null reason ends the text at "].". For example, type app and name x y give "Invalid
		// name of resource [ type:app] [ name: x y].".
		if (reason != null) {
			buf.append(" Reason: ");
			buf.append(reason);
		}
		return buf.toString();
	}
}
