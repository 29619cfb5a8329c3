/*
 * Carries the type and name of a resource that already exists, and getMessage builds the whole
 * text from them. No message or cause is passed up.
 */
package com.allavan.system.exception;

/**
 * Thrown when a resource of that type and name already exists.
 */
public class DuplicatedResourceException extends SystemServiceException {
	private static final long serialVersionUID = 8165013302598177432L;
	private String type;
	private String name;

	public DuplicatedResourceException(String type, String name) {
		this.type = type;
		this.name = name;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		// For example, type datasource and name ds1 give "Resource [type: datasource ] [name: ds1
		// ] already exists.".
		StringBuffer buf = new StringBuffer("Resource [type: ");
		buf.append(type);
		buf.append(" ] [name: ");
		buf.append(name);
		buf.append(" ] already exists.");
		return buf.toString();
	}
}
