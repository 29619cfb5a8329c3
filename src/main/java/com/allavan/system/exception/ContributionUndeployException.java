package com.allavan.system.exception;

public class ContributionUndeployException extends DeployException {
	private static final long serialVersionUID = -5608912734452039217L;
	private String targetName;
	private String appName;
	private String contributionName;

	public ContributionUndeployException(String targetName, String appName, String reason, Throwable e) {
		super(reason, e);
		this.targetName = targetName;
		this.appName = appName;
	}

	public ContributionUndeployException(String targetName, String appName, String contributionName, String reason, Throwable e) {
		this(targetName, appName, reason, e);
		this.contributionName = contributionName;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		StringBuffer buf = new StringBuffer("Fails to undeploy contribution");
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
