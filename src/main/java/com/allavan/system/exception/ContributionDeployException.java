/*
 * Reports a failed contribution deploy on a target, with or without naming the contribution.
 */
package com.allavan.system.exception;

public class ContributionDeployException extends ContributionOperationException {
	private static final long serialVersionUID = 2475613057980921148L;

	public ContributionDeployException(String targetName, String appName, String reason, Throwable e) {
		// Passes a null contribution name, so the message reads "Fails to deploy contribution of
		// application ...".
		super("deploy", targetName, appName, null, reason, e);
	}

	public ContributionDeployException(String targetName, String appName, String contributionName, String reason, Throwable e) {
		super("deploy", targetName, appName, contributionName, reason, e);
	}
}
