/*
 * Unchecked exception carrying only a message, thrown by the license loader and by
 * ImprimaturUtil.decrypt.
 */
package com.peldelia.ext.common.l7e.exception;

/**
 * Raised when the license cannot be loaded or does not pass its check. Unchecked, so that
 * ImprimaturMgr.getImprimatur() can raise it without a throws clause.
 */
public class EOSImprimaturException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EOSImprimaturException(String message) {
		super(message);
	}
}
