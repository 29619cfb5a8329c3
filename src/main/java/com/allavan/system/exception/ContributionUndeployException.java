/*
 * Fixes the operation word to "undeploy" for ContributionOperationException. The shorter
 * constructor passes a null contribution name, for a failure where no contribution is named.
 */
package com.allavan.system.exception;

public class ContributionUndeployException extends ContributionOperationException {
	private static final long serialVersionUID = -5608912734452039217L;

	public ContributionUndeployException(String targetName, String appName, String reason, Throwable e) {
		super("undeploy", targetName, appName, null, reason, e);
	}

	public ContributionUndeployException(String targetName, String appName, String contributionName, String reason, Throwable e) {
		super("undeploy", targetName, appName, contributionName, reason, e);
	}
}
