/*
 * Reports a failed application stop, with "stop" as the verb in the built message.
 */
package com.allavan.system.exception;

public class ApplicationStopException extends ApplicationOperationException {
	private static final long serialVersionUID = -4620839176521094078L;

	public ApplicationStopException(String serverName, String appName, String reason, Throwable e) {
		super("stop", serverName, appName, reason, e);
	}
}
