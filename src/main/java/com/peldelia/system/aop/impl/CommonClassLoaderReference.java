/*
 * A ClassLoader that finds classes by asking, in turn, a wrapped loader, the thread context loader
 * and the loader of this class. One instance per wrapped loader is cached in a static map and
 * handed out by getCommonClassLoaderReference, because the constructor is private.
 */
package com.peldelia.system.aop.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于支持EOS中AOP功能，负责查找目标类。
 * 
 *
 */
public class CommonClassLoaderReference extends ClassLoader {
	
	/** 
	 * target loader, may be thread context class loader,
	 * class that has been loader and called class initialize method.
	 */
	private ClassLoader loader;

	private static ClassLoader currentSelfLoader = CommonClassLoaderReference.class.getClassLoader();

	private static Map loaderMap = new HashMap();

	private static Object lock = new Object();


	/**
	 * The second check under the lock keeps a wrapper that another thread stored between the first
	 * check and the lock from being replaced.
	 */
	public static CommonClassLoaderReference getCommonClassLoaderReference(ClassLoader classLoader) {
		if(loaderMap.get(classLoader) == null) {
			synchronized(lock) {
				if(loaderMap.get(classLoader) == null) {
					loaderMap.put(classLoader, new CommonClassLoaderReference(classLoader));
				}
			}
		}
		return (CommonClassLoaderReference)loaderMap.get(classLoader);
	}

	/**
	 * Construct method.
	 * @param classLoaer Object of ClassLoader
	 */
	private CommonClassLoaderReference(ClassLoader classLoaer) {
		this.loader = classLoaer;
	}

	/**
	 * Find target class.
	 * @param className String
	 * @return Class
	 * @throws ClassNotFoundException
	 */
	protected Class findClass(String className) throws ClassNotFoundException {
		try {
			// Each delegate is skipped when it equals this instance or a loader already tried, so
			// no loader is asked twice and this loader never loads through itself.
			if(loader == null || loader.equals(this)) {
				throw new ClassNotFoundException(className);
			}
			return loader.loadClass(className);
		} catch(Throwable t) {
			// A null context loader makes the equals call below throw, and the inner catch turns
			// that into the last fallback.
			ClassLoader currentThreadLoader = Thread.currentThread().getContextClassLoader();

			try {
				if(currentThreadLoader.equals(loader) || currentThreadLoader.equals(this)) {
					throw new ClassNotFoundException(className);
				}
				return currentThreadLoader.loadClass(className);
			} catch (Throwable e) {
				if(currentSelfLoader.equals(loader) || currentSelfLoader.equals(this) || currentSelfLoader.equals(currentThreadLoader)) {
					throw new ClassNotFoundException(className);
				}
				return currentSelfLoader.loadClass(className);
			}
		}
	}
	
}
