/*
 * Reports a failed switch of one application contribution to another version on a target, keeping
 * the four names apart from the reason and cause passed up to DeployException. getMessage rebuilds
 * the whole text from those names and adds the inherited getInitCauseMessage text.
 */
package com.allavan.system.exception;

public class ContributionSwitchException extends DeployException {
	private static final long serialVersionUID = -3046675283371260459L;
	private String targetName;
	private String appName;
	private String contributionName;
	private String version;

	public ContributionSwitchException(String targetName, String appName, String contributionName, String version, String reason, Throwable e) {
		super(reason, e);
		this.targetName = targetName;
		this.appName = appName;
		this.contributionName = contributionName;
		this.version = version;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		StringBuffer buf = new StringBuffer("Fails to switch contribution ");
		buf.append(contributionName);
		buf.append(" of application ");
		buf.append(appName);
		buf.append(" to version ");
		buf.append(version);
		buf.append(" on ");
		buf.append(targetName);
		// No separator is added before the cause text. For example, contribution c of application
		// a, version 2 and target s give "Fails to switch contribution c of application a to
		// version 2 on s", followed directly by that text.
		buf.append(super.getInitCauseMessage());
		return buf.toString();
	}
}
