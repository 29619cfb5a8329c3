package com.allavan.system.exception;

public class ContributionDeployException extends DeployException {
	private static final long serialVersionUID = 2475613057980921148L;
	private String targetName;
	private String appName;
	private String contributionName;

	public ContributionDeployException(String targetName, String appName, String reason, Throwable e) {
		super(reason, e);
		this.targetName = targetName;
		this.appName = appName;
	}

	public ContributionDeployException(String targetName, String appName, String contributionName, String reason, Throwable e) {
		this(targetName, appName, reason, e);
		this.contributionName = contributionName;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		StringBuffer buf = new StringBuffer("Fails to deploy contribution");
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
