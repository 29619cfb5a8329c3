package com.allavan.system.utility;

import java.lang.reflect.Method;

/**
 * Reflection helpers of the runtime.
 */
public class ClassUtil {

	/**
	 * The public method (declared or inherited) with exactly these parameter types, or null when
	 * there is none.
	 */
	public static Method getMethod(Class clazz, String name, Class[] paramTypes) {
		try {
			return clazz.getMethod(name, paramTypes);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * The first public method with this name whose parameters accept the given arguments, or null
	 * when there is none. A null argument matches any non-primitive parameter; a primitive
	 * parameter accepts its wrapper. A null args array stands for no arguments.
	 */
	public static Method getMethod(Class clazz, String name, Object[] args) {
		Object[] values = args == null ? new Object[0] : args;
		for (Method method : clazz.getMethods()) {
			if (!method.getName().equals(name)) {
				continue;
			}
			Class<?>[] types = method.getParameterTypes();
			if (types.length != values.length) {
				continue;
			}
			boolean match = true;
			for (int i = 0; i < types.length && match; i++) {
				match = accepts(types[i], values[i]);
			}
			if (match) {
				return method;
			}
		}
		return null;
	}

	private static boolean accepts(Class<?> type, Object value) {
		if (value == null) {
			return !type.isPrimitive();
		}
		return wrap(type).isInstance(value);
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == boolean.class) return Boolean.class;
		if (type == double.class) return Double.class;
		if (type == float.class) return Float.class;
		if (type == short.class) return Short.class;
		if (type == byte.class) return Byte.class;
		if (type == char.class) return Character.class;
		return Void.class;
	}
}
