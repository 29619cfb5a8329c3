/*
 * A checked exception that extends Exception directly and sits outside the SystemServiceException
 * tree, so callers must declare or catch it. Its constructors only forward to Exception's.
 */
package com.allavan.system.exception;

/**
 * Thrown when a lifecycle service (LifecycleSupport) fails to start or stop.
 */
public class LifecycleException extends Exception {

	private static final long serialVersionUID = 1L;

	public LifecycleException() {
		super();
	}

	public LifecycleException(String message) {
		super(message);
	}

	public LifecycleException(Throwable cause) {
		super(cause);
	}

	public LifecycleException(String message, Throwable cause) {
		super(message, cause);
	}
}
