package com.peldelia.system.impl.exception;

/**
 * 部署异常
 * */
public class ContributionDeployException extends DeployException {
	private static final long serialVersionUID = -638478466530291902L;
	private String targetName;
	private String contributionName;

	public ContributionDeployException(String message, Throwable e) {
		super(message, e);
	}

	public ContributionDeployException(Throwable e) {
		super(e);
	}

	/**
	 * Construct exception with target name, message and throwable
	 * 
	 * @param targetName
	 *            , name of the deploy target
	 * @param message
	 *            , exception message
	 * @param e
	 *            , throwable
	 * */
	public ContributionDeployException(String targetName, String message, Throwable e) {
		// targetName may be null, in which case getMessage leaves out the " on ..." part.
		super(message, e);
		this.targetName = targetName;
	}

	/**
	 * @see Throwable#getMessage()
	 */
	public String getMessage() {
		// Contribution and target names are appended only when non-null. The cause text from
		// getInitCauseMessage always ends the message.
		StringBuffer buf = new StringBuffer("Fails to deploy contribution ");
		if (this.contributionName != null) {
			buf.append(this.contributionName);
		}
		if (this.targetName != null) {
			buf.append(" on ");
			buf.append(this.targetName);
		}
		buf.append(super.getInitCauseMessage());
		return buf.toString();
	}
}
