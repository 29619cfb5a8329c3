/*
 * Reports a failed resource export by type and name, with an optional reason. getMessage() puts
 * these in front of the cause's message.
 */
package com.allavan.system.exception;

public class ResourceExportException extends SystemServiceException {

	private static final long serialVersionUID = 7268985230273008938L;

	private String type;
	private String name;
	private String reason;
	
	public ResourceExportException(String type, String name, String reason, Throwable e0) {
		super(e0);
		this.type = type;
		this.name = name;
		this.reason = reason;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		StringBuffer buf = new StringBuffer("Fails to export resource [ type:");
		buf.append(type);
		buf.append("] [ name: ");
		buf.append(name);
		buf.append("].");

		// When reason is null this block is skipped, so the cause text follows the closing "]."
		// directly.
		if (reason != null) {
			buf.append(" Reason: ");
			buf.append(reason);
			buf.append(" ");
		}
		buf.append(super.getInitCauseMessage());
		return buf.toString();
	}
}
