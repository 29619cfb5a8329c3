/*
 * Reports a failed application start, with "start" as the verb in the built message.
 */
package com.allavan.system.exception;

public class ApplicationStartException extends ApplicationOperationException {
	private static final long serialVersionUID = 1748260953370482157L;

	public ApplicationStartException(String serverName, String appName, String reason, Throwable e) {
		super("start", serverName, appName, reason, e);
	}
}
