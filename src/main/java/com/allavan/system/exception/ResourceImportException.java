package com.allavan.system.exception;

public class ResourceImportException extends SystemServiceException {

	private static final long serialVersionUID = 6630219485012946370L;

	private String type;
	private String name;
	private String reason;

	public ResourceImportException(String type, String name, String reason, Throwable e0) {
		super(e0);
		this.type = type;
		this.name = name;
		this.reason = reason;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		StringBuffer buf = new StringBuffer("Fails to import resource [ type:");
		buf.append(type);
		buf.append("] [ name: ");
		buf.append(name);
		buf.append("].");

		if (reason != null) {
			buf.append(" Reason: ");
			buf.append(reason);
			buf.append(" ");
		}
		buf.append(super.getInitCauseMessage());
		return buf.toString();
	}
}
