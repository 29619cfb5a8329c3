/*
 * Reports a failed application undeploy, with "undeploy" as the verb in the built message.
 */
package com.allavan.system.exception;

public class ApplicationUndeployException extends ApplicationOperationException {
	private static final long serialVersionUID = -8830125716904413326L;

	public ApplicationUndeployException(String serverName, String appName, String reason, Throwable e) {
		super("undeploy", serverName, appName, reason, e);
	}
}
