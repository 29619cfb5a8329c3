/*
 * Holds the fields shared by the Resource*Exception classes and builds their common message.
 * Subclasses choose only the operation word. Being package-private, it can be extended only within
 * this package.
 */
package com.allavan.system.exception;

/**
 * The message of the resource exceptions that name an operation: "Fails to <operation> resource [ type:..] [ name: ..]."
 * followed by the reason, when set, and the cause text.
 */
abstract class ResourceOperationException extends SystemServiceException {

	private static final long serialVersionUID = 1L;

	private String operation;
	private String type;
	private String name;
	private String reason;

	ResourceOperationException(String operation, String type, String name, String reason, Throwable e0) {
		// Only the cause goes up to SystemServiceException; the reason is kept here and read only
		// by getMessage.
		super(e0);
		this.operation = operation;
		this.type = type;
		this.name = name;
		this.reason = reason;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		StringBuffer buf = new StringBuffer("Fails to " + operation + " resource [ type:");
		buf.append(type);
		buf.append("] [ name: ");
		buf.append(name);
		buf.append("].");

		if (reason != null) {
			buf.append(" Reason: ");
			buf.append(reason);
			// The trailing space separates the reason from the cause text appended next. Without a
			// reason, that text follows "]." directly.
			buf.append(" ");
		}
		buf.append(super.getInitCauseMessage());
		return buf.toString();
	}
}
