/*
 * Creates java.lang.reflect.Proxy instances for the given interfaces and routes every call through
 * a HandlerInvoker that holds the supplied handler. No target class is set on that invoker, so
 * with a null handler each proxied call throws IllegalArgumentException.
 */
package com.peldelia.system.aop.impl;

import com.allavan.system.aop.IMethodInvocationHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 采用JDK动态代理，将IMethodInvocationHandler的调用代理到目标对象上。
 * 
 *
 */
public final class JdkProxyUtil {
	/**
	 * 创建代理对象。
	 * 
	 * @param loader 装载器
	 * @param interfaces 被代理的接口类数组
	 * @param h 方法拦截器
	 * @return Object
	 */
	public static Object createProxy(ClassLoader loader, Class[] interfaces,
			IMethodInvocationHandler h) {
		return Proxy.newProxyInstance(loader, interfaces,
				new JdkInvocationHandlerWrapper(h));
	}

	private static class JdkInvocationHandlerWrapper implements InvocationHandler {
		HandlerInvoker invoker;

		public JdkInvocationHandlerWrapper(IMethodInvocationHandler h) {
			invoker = new HandlerInvoker(h);
		}

		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			// proxy is the generated proxy instance and is passed on unchanged as the handler's
			// first argument.
			return invoker.invoke(proxy, method, args);
		}
	}
}
