/*
 * Stores the verb, server and application of a failed operation and rebuilds the message from them
 * on every getMessage call. The class and its constructor are package-private, so only the four
 * subclasses here create one, each passing its own verb.
 */
package com.allavan.system.exception;

/**
 * The message of the application exceptions: "Fails to <operation> application <app> on <server>" followed by the
 * cause text.
 */
abstract class ApplicationOperationException extends DeployException {
	private static final long serialVersionUID = 1L;
	private String operation;
	private String serverName;
	private String appName;

	ApplicationOperationException(String operation, String serverName, String appName, String reason, Throwable e) {
		super(reason, e);
		this.operation = operation;
		this.serverName = serverName;
		this.appName = appName;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		// For example, starting application crm on s1 gives "Fails to start application crm on s1"
		// followed by the getInitCauseMessage text. A null name appears as "null".
		StringBuffer buf = new StringBuffer("Fails to " + operation + " application ");
		buf.append(appName);
		buf.append(" on ");
		buf.append(serverName);
		buf.append(super.getInitCauseMessage());
		return buf.toString();
	}
}
