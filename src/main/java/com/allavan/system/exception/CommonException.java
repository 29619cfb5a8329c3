/*
 * Adds to RuntimeException a helper that renders the stored message and cause as a suffix, for
 * subclasses that build their own getMessage.
 */
package com.allavan.system.exception;

/**
 * Base of the system's exceptions. Unchecked: callers throw it from methods that declare nothing.
 */
public class CommonException extends RuntimeException {
	private static final long serialVersionUID = -5012397532617349041L;

	public CommonException() {
		super();
	}

	public CommonException(String message) {
		super(message);
	}

	public CommonException(Throwable e) {
		super(e);
	}

	public CommonException(String message, Throwable e) {
		super(message, e);
	}

	/**
	 * The message given at construction and the cause, for subclasses that build their own getMessage.
	 * Empty when there is neither.
	 */
	protected String getInitCauseMessage() {
		StringBuffer buf = new StringBuffer();
		// super.getMessage reads the stored detail message. Calling getMessage here would reach a
		// subclass override that calls this method again, and the two would recurse without end.
		String message = super.getMessage();
		Throwable cause = getCause();
		// With only a cause, Throwable already took cause.toString() as the message.
		if (message != null && (cause == null || !message.equals(cause.toString()))) {
			buf.append(": ");
			buf.append(message);
		}
		if (cause != null) {
			buf.append(" Caused by: ");
			buf.append(cause);
		}
		// For example, a message "bad" with IOException "x" as the cause gives ": bad Caused by:
		// java.io.IOException: x".
		return buf.toString();
	}
}
