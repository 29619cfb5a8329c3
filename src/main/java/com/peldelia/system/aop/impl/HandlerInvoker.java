/*
 * Dispatches proxied calls for both the JDK and CGLIB wrappers: each call goes to the wrapped
 * IMethodInvocationHandler or, when that is null, runs reflectively against the target class. Only
 * a non-interface target class is kept, so with no handler and no such class every call throws
 * IllegalArgumentException.
 */
package com.peldelia.system.aop.impl;

import com.allavan.system.aop.IMethodInvocationHandler;

import java.lang.reflect.Method;

/**
 * 实现了IMethodInvocationHandler接口，是JDK/Cglib动态代理的具体调用者。
 * 
 *
 */
public class HandlerInvoker implements IMethodInvocationHandler {

	private Class targetClass = null;

	private IMethodInvocationHandler handler;

	/**
	 * Construct method.
	 * @param h IMethodInvocationHandler
	 */
	public HandlerInvoker(IMethodInvocationHandler h) {
		this.handler = h;
	}

	/**
	 * 设置目标类。接口类型将被忽略。
	 * @param targetClass 目标类
	 */
	public void setTargetClass(Class targetClass) {
		if(targetClass != null && !targetClass.isInterface()) {
			this.targetClass = targetClass;
		}
	}

	/**
	 * 代理目标对象JDK/Cglib动态代理的实现方法。
	 * 
	 * @param proxy 代理对象。对于CGLIB是被代理对象。JDK时，该参数将是Proxy代理类。
	 * @param method 代理方法
	 * @param args 方法参数。若方法没有任何参数，该参数可能为null。	
	 */
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		if (handler != null) {
			return handler.invoke(proxy, method, args);
		} else {
			if (targetClass != null) {
				// 实例化失败时以null为目标调用（适用于静态方法）
				Object _nst = null;
				try { 
					// A new instance is made on every call, which needs an accessible no-argument
					// constructor, and no state carries between calls.
					_nst = targetClass.newInstance();
				} catch (Throwable ignore) {
				}
				return method.invoke(_nst, args);
			} else {
				throw new IllegalArgumentException(
						"InvocationHandler is null!");
			}
		}
	}
}
