/*
 * Forwards message and cause unchanged to SystemServiceException, so deploy failures have a type
 * that callers can catch apart from other service failures.
 */
package com.allavan.system.exception;

/**
 * Failure of a deploy operation.
 */
public class DeployException extends SystemServiceException {
	private static final long serialVersionUID = -2291870417301658823L;

	public DeployException(String message) {
		super(message);
	}

	public DeployException(Throwable e) {
		super(e);
	}

	public DeployException(String message, Throwable e) {
		super(message, e);
	}
}
