/*
 * Reports a failed contribution undeploy on a named target. getMessage() replaces the message
 * given to the superclass with a sentence naming the contribution and the target, followed by the
 * cause text.
 */
package com.peldelia.system.impl.exception;

/**
 * 卸载部署异常
 * */
public class ContributionUndeployException extends DeployException {
	private static final long serialVersionUID = -4017102736180769456L;
	private String targetName;
	private String contributionName;

	/**
	 * Leaves contributionName null, so getMessage() leaves the contribution name out.
	 */
	public ContributionUndeployException(String targetName, String message, Throwable e) {
		super(message, e);
		this.targetName = targetName;
	}

	public ContributionUndeployException(String targetName, String contributionName, String message, Throwable e) {
		super(message, e);
		this.targetName = targetName;
		this.contributionName = contributionName;
	}

	/**
	 * @see Throwable#getMessage()
	 */
	public String getMessage() {
		StringBuffer buf = new StringBuffer("Fails to undeploy contribution ");
		if (this.contributionName != null) {
			buf.append(this.contributionName + " ");
		}
		buf.append(" on ");
		// targetName is appended even when it is null, in which case StringBuffer writes the text
		// "null".
		buf.append(this.targetName);
		buf.append(super.getInitCauseMessage());
		return buf.toString();
	}
}
