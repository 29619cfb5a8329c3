package com.allavan.system.method;

import java.io.Serializable;

/**
 * Describes one method call: the target (or its class or class name), the method name, and the
 * parameter types and/or arguments.
 */
public interface IPortableInput extends Serializable {

	Object getTarget();

	Object[] getArguments();

	@SuppressWarnings("rawtypes")
	Class getTargetClass();

	String getTargetClassName();

	String getMethodName();

	@SuppressWarnings("rawtypes")
	Class[] getParamTypes();
}
