package com.allavan.system.aop;

import java.lang.reflect.Method;

/**
 * 方法的拦截器
 */
public interface IMethodInvocationHandler {

    /**
     * 执行代理方法.
     * 
     * @param proxy 代理对象
     * @param method 执行的方法
     * @param args 方法参数
     * @return 方法执行的返回值，方法返回类型为void则也返回null
     * @throws Throwable 执行异常
     */
    Object invoke(Object proxy, Method method, Object[] args) throws Throwable;
}
