/*
 * Builds CGLIB subclass proxies and routes every intercepted call through a HandlerInvoker to the
 * supplied IMethodInvocationHandler. createProxy configures an Enhancer with the superclass,
 * interfaces and class loader, installs one interceptor and creates the instance.
 */
package com.peldelia.system.aop.impl;

import com.allavan.system.aop.IMethodInvocationHandler;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * 采用Cglib动态代理，将IMethodInvocationHandler的调用代理到目标对象上。
 * 
 */
public class CglibProxyUtil {

	/**
	 * 创建代理对象。
	 * 
	 * @param loader 装载器
	 * @param superClass 被代理对象类
	 * @param h 方法拦截器
	 * @return Object
	 */
	public static Object createProxy(ClassLoader loader, Class superClass,
			Class[] interfaces, IMethodInvocationHandler h) {
		Enhancer enhancer = new Enhancer();
		
		enhancer.setSuperclass(superClass);
		enhancer.setInterfaces(interfaces);
		enhancer.setClassLoader(loader);
		// The superclass is handed to the invoker so that, when the handler is null, a
		// non-interface superclass can be instantiated and the method called on it reflectively.
		enhancer.setCallback(new CglibMethodInvocationHandlerWrapper(h,
				superClass));
		return enhancer.create();
	}

	private static class CglibMethodInvocationHandlerWrapper implements
			MethodInterceptor {
		HandlerInvoker invoker;

		public CglibMethodInvocationHandlerWrapper(IMethodInvocationHandler h,
				Class targetClass) {
			invoker = new HandlerInvoker(h);
			invoker.setTargetClass(targetClass);
		}

		public Object intercept(Object obj, Method method, Object[] args,
				MethodProxy proxy) throws Throwable {
			return invoker.invoke(obj, method, args);
		}
	}
}
