/*
 * Builds a dynamic proxy from settings collected by the setters, all routed to one
 * IMethodInvocationHandler. The setters fill shared fields: at most one superclass, a list of
 * interfaces, an optional class loader and the handler. getProxy is the final step: with no
 * superclass it calls JdkProxyUtil with the interfaces, otherwise CglibProxyUtil with the
 * superclass and the interfaces. The loader is resolved on the first getProxy call and then
 * cached, so it should be set before that call.
 */
package com.allavan.system.aop;

import com.peldelia.system.aop.impl.CglibProxyUtil;
import com.peldelia.system.aop.impl.CommonClassLoaderReference;
import com.peldelia.system.aop.impl.JdkProxyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 接口/类代理创建工厂.
 * 
 */
public final class ProxyFactory {

    /**
     * Stays null unless a non-interface class is passed to setSuperClass; a later call replaces
     * the earlier one.
     */
    private Class superClass = null;

    /**
     * Filled by both setSuperClass and setInterfaces in call order; duplicates are kept, and its
     * first entry can decide the class loader.
     */
    private List<Class> interfaces = new ArrayList<Class>();

    /**
     * Always stored already passed through CommonClassLoaderReference, whether set here or derived
     * in getClassLoader.
     */
    private ClassLoader loader = null;

    private IMethodInvocationHandler handler = null;

    /**
     * 设置类加载器.
     * 
     * @param loader 类加载器
     */
    public void setLoader(ClassLoader loader) {
        // A null loader is ignored, so an earlier loader stays in place or the loader is derived
        // later.
        if (loader != null) {
            this.loader = CommonClassLoaderReference.getCommonClassLoaderReference(loader);
        }
    }

    /**
     * 设置父类.
     * 
     * @param superClass 父类
     */
    public void setSuperClass(Class superClass) {
        if (superClass != null) {
            // Interfaces given as the "superclass" go to the interface list, so
            // setSuperClass(Runnable.class) with nothing else still yields a JDK proxy.
            if (superClass.isInterface()) {
                interfaces.add(superClass);
            } else {
                this.superClass = superClass;
            }
        }
    }

    /**
     * 设置接口.
     * 
     * @param interfaceClasses 接口数组
     */
    public void setInterfaces(Class[] interfaceClasses) {
        if (interfaceClasses != null && interfaceClasses.length > 0) {
            for (Class clazz : interfaceClasses) {
                if (clazz != null) {
                    // Interfaces earlier in the same array are already in the list when this
                    // throws; null elements are skipped.
                    if (!clazz.isInterface()) {
                        throw new IllegalArgumentException(clazz.getName() + "is not interface!");
                    }
                    interfaces.add(clazz);
                }
            }
        }
    }

    /**
     * 设置方法拦截器.
     * 
     * @param handler 拦截器
     */
    public void setHandler(IMethodInvocationHandler handler) {
        this.handler = handler;
    }

    /**
     * 获取动态代理.
     * 
     * @return 代理
     */
    @SuppressWarnings( {
        "unchecked", "rawtypes"
    })
    public <T> T getProxy() {
        ClassLoader classLoader = getClassLoader();
        if (superClass == null) {
            // An empty interface list is still passed here when neither a superclass nor
            // interfaces were set.
            return (T) JdkProxyUtil.createProxy(classLoader, interfaces.toArray(new Class[0]), handler);
        } else {
            return (T) CglibProxyUtil.createProxy(classLoader, superClass, interfaces.toArray(new Class[0]), handler);
        }
    }
    
    private Object lock = new Object();
    private static void empty() {}

    /**
     * 获取类加载器.
     * 
     * @return 类加载器
     */
    private ClassLoader getClassLoader() {
        // Once a loader is stored it is returned as is, so a superclass or interface added after
        // the first getProxy does not change it.
        if (loader == null) {
            synchronized(lock) {
            	empty();
            	// Checked again inside the lock because another thread may have stored the loader
            	// while this one waited.
            	if (loader == null) {
                    if (superClass == null) {
                        // Loader source order: superclass, then the first interface, then the
                        // loader that loaded ProxyFactory itself.
                        if (interfaces.size() == 0) {
                            loader = CommonClassLoaderReference.getCommonClassLoaderReference(ProxyFactory.class.getClassLoader());
                        } else {
                            loader = CommonClassLoaderReference.getCommonClassLoaderReference(interfaces.get(0).getClassLoader());
                        }
                    } else {
                        loader = CommonClassLoaderReference.getCommonClassLoaderReference(superClass.getClassLoader());
                    }
                }
            }
        }
        return loader;
    }
}
