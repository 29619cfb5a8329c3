package com.allavan.system.exception;

public class ResourcePersistException extends ResourceOperationException {

	private static final long serialVersionUID = 2849315760473851936L;

	public ResourcePersistException(String type, String name, String reason, Throwable e0) {
		super("persist", type, name, reason, e0);
	}
}
