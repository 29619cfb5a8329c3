/*
 * Stores the verb, target, application and optional contribution name of a failed contribution
 * operation, and builds the message from them on every getMessage call. The class and its
 * constructor are package-private.
 */
package com.allavan.system.exception;

/**
 * The message of the contribution exceptions: "Fails to <operation> contribution [<name>] of application <app> on
 * <target>" followed by the cause text.
 */
abstract class ContributionOperationException extends DeployException {
	private static final long serialVersionUID = 1L;
	private String operation;
	private String targetName;
	private String appName;
	private String contributionName;

	ContributionOperationException(String operation, String targetName, String appName, String contributionName,
			String reason, Throwable e) {
		super(reason, e);
		this.operation = operation;
		this.targetName = targetName;
		this.appName = appName;
		this.contributionName = contributionName;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		StringBuffer buf = new StringBuffer("Fails to " + operation + " contribution");
		// The name is optional. With a name, the message reads "Fails to deploy contribution web
		// of application crm on g1"; without one, "contribution" is followed directly by " of
		// application".
		if (this.contributionName != null) {
			buf.append(" ");
			buf.append(this.contributionName);
		}
		buf.append(" of application ");
		buf.append(appName);
		buf.append(" on ");
		buf.append(targetName);
		buf.append(super.getInitCauseMessage());
		return buf.toString();
	}
}
