package com.allavan.system.method;

/**
 * Calls a method described by an IPortableInput and reports the outcome in an IPortableResult.
 */
public interface IPortableCaller {

	<T> IPortableResult<T> call(IPortableInput in) throws Exception;
}
