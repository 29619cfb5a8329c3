package com.allavan.system.method;

import java.io.Serializable;

/**
 * Outcome of a method call made by an IPortableCaller: the arguments, and the returned value or
 * the exception.
 */
public interface IPortableResult<T> extends Serializable {

	void setArguments(Object[] arguments);

	void value(T value);

	void setException(Throwable exception);

	Object[] getArguments();

	T getValue();

	Throwable getException();

	public static class DefaultImpl<T> implements IPortableResult<T> {

		private static final long serialVersionUID = 1L;

		private Object[] arguments;

		private T value;

		private Throwable exception;

		public DefaultImpl() {
		}

		public void setArguments(Object[] arguments) {
			this.arguments = arguments;
		}

		public void value(T value) {
			this.value = value;
		}

		public void setException(Throwable exception) {
			this.exception = exception;
		}

		public Object[] getArguments() {
			return arguments;
		}

		public T getValue() {
			return value;
		}

		public Throwable getException() {
			return exception;
		}
	}
}
