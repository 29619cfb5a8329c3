package com.allavan.system.exception;

public class ResourceNotFoundException  extends SystemServiceException{

	private static final long serialVersionUID = -4366353526253823731L;
	private String type;
	private String name;
	private String reason;
	
	/**
	 * This constructor sets no cause and no reason, so getMessage ends after the "not found" line
	 * and whatever getInitCauseMessage yields.
	 */
	public ResourceNotFoundException(String type, String name) {
		this.type = type;
		this.name = name;
	}
	
	/**
	 * Construct exception with resource type, name, reason and throwable
	 * @param type, error resource type name
	 * @param name, error resource instance name
	 * @param reason, exception reason
	 * @param e0, throwable
	 * */
	public ResourceNotFoundException(String type, String name, String reason, Throwable e0) {
		super(e0);
		this.type = type;
		this.name = name;
		this.reason = reason;
	}

	/**
	 * @see Throwable#getMessage()
	 */
	public String getMessage() {
		// A null type or name leaves an empty slot rather than "null". A newline always follows
		// "not found", and the reason, if set, comes before the cause text.
		StringBuffer buf = new StringBuffer("Resource");
		buf.append(" [type: ");
		if (this.type != null) {
			buf.append(this.type);
		}
		buf.append(" ] [name: ");
		if (this.name != null) {
			buf.append(this.name);
		}
		buf.append(" ] not found. \n");

		if (this.reason != null) {
			buf.append(" Reason: ");
			buf.append(this.reason);
			buf.append(" ");
		}
		buf.append(super.getInitCauseMessage());
		return buf.toString();
	}
}
