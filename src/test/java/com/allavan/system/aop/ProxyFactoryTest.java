/*
 * Checks that ProxyFactory builds a proxy for the given interfaces and sends every call to the
 * IMethodInvocationHandler set on it, so compareTo("abc") returns the argument's length, 3. With
 * no handler set, getting or calling the proxy throws IllegalArgumentException.
 */
package com.allavan.system.aop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;

import org.junit.Test;

public class ProxyFactoryTest {

	@SuppressWarnings("unchecked")
	@Test
	public void anInterfaceProxyCallsItsHandlerAndThrowsWithoutOne() {
		ProxyFactory factory = new ProxyFactory();
		factory.setInterfaces(new Class[] { Comparable.class });
		factory.setHandler(new IMethodInvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return ((String) args[0]).length();
			}
		});
		assertEquals(3, factory.<Comparable<Object>>getProxy().compareTo("abc"));

		ProxyFactory noHandler = new ProxyFactory();
		noHandler.setInterfaces(new Class[] { Comparable.class });
		try {
			noHandler.<Comparable<Object>>getProxy().compareTo("abc");
			fail("a proxy without a handler answered");
		} catch (IllegalArgumentException expected) {
		}
	}
}
