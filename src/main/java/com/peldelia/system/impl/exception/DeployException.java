/*
 * Adds nothing to the platform's DeployException: its three constructors pass message and cause
 * straight through.
 */
package com.peldelia.system.impl.exception;

/**
 * Base of 001's deploy exceptions (ContributionDeployException, ContributionUndeployException,
 * FileDeployExeption); the same thing as com.allavan.system.exception.DeployException.
 */
public class DeployException extends com.allavan.system.exception.DeployException {
	private static final long serialVersionUID = 6051438276190933716L;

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
