package com.allavan.system.exception;

public class ResourceSynchronizeException extends ResourceOperationException {

	private static final long serialVersionUID = -3380961751292468013L;

	public ResourceSynchronizeException(String type, String name, String reason, Throwable e0) {
		super("synchronize", type, name, reason, e0);
	}
}
