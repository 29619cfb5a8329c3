/*
 * Reports a failed application deploy. It passes "deploy" as the verb, giving "Fails to deploy
 * application <app> on <server>".
 */
package com.allavan.system.exception;

public class ApplicationDeployException extends ApplicationOperationException {
	private static final long serialVersionUID = 3165508844020117693L;

	public ApplicationDeployException(String serverName, String appName, String reason, Throwable e) {
		super("deploy", serverName, appName, reason, e);
	}
}
