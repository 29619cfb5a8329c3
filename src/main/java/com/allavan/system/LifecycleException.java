/*
 * Subclass of the base lifecycle exception with the four usual constructors. fireLifecycleEvent
 * turns the base type into this one, so its callers catch a single type.
 */
package com.allavan.system;

/**
 * The lifecycle failure thrown by LifecycleSupport.fireLifecycleEvent. It extends the one in the
 * exception package, so start() and stop() may throw either.
 */
public class LifecycleException extends com.allavan.system.exception.LifecycleException {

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
