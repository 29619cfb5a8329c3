/*
 * Accepts only a message and never a cause, so it reports a failed check rather than wrapping
 * another error.
 */
package com.allavan.system.exception;

/**
 * Thrown when given data fails validation.
 */
public class ValidationException extends SystemServiceException {
	private static final long serialVersionUID = 7093381257246016635L;

	public ValidationException(String message) {
		super(message);
	}
}
