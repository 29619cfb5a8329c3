/*
 * Base of this package's service exceptions. Each constructor forwards unchanged to
 * CommonException, and subclasses that build their text in getMessage use the no-argument one.
 */
package com.allavan.system.exception;

/**
 * Failure of a system service operation.
 */
public class SystemServiceException extends CommonException {
	private static final long serialVersionUID = 3874128915663428520L;

	public SystemServiceException() {
		super();
	}

	public SystemServiceException(String message) {
		super(message);
	}

	public SystemServiceException(Throwable e) {
		super(e);
	}

	public SystemServiceException(String message, Throwable e) {
		super(message, e);
	}
}
