/*
 * Invokes a named method by reflection, as described by an IPortableInput, and reports the outcome
 * in an IPortableResult instead of throwing. call resolves the class, looks the method up, creates
 * a target instance when needed and invokes the method. The result records the arguments and
 * either the return value or a wrapped exception. When only a class name is given, an optional
 * class loader set through setLoader is tried first.
 */
package com.peldelia.ext.system.method;

import com.allavan.system.method.IPortableCaller;
import com.allavan.system.method.IPortableInput;
import com.allavan.system.method.IPortableResult;
import com.allavan.system.utility.ClassUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class LocalMethodCaller implements IPortableCaller {
	/**
	 * Optional; while it is null, class-name lookup starts with Class.forName.
	 */
	private ClassLoader loader = null;

	/**
	 * Each call returns a new caller, so a loader set on one caller is not shared with others.
	 */
	public static LocalMethodCaller getInstance() {
		return new LocalMethodCaller();
	}
	
	protected LocalMethodCaller(){
		super();
	}

	@SuppressWarnings("unchecked")
	public <T> IPortableResult<T> call(IPortableInput in) throws Exception {
		Object target = in.getTarget();
		Object[] args = in.getArguments();
		Class clazz = in.getTargetClass();
		String className = in.getTargetClassName();
		String methodName = in.getMethodName();
		Class[] paramTypes = in.getParamTypes();
		IPortableResult<T> res = new IPortableResult.DefaultImpl<T>();
		res.setArguments(args);
		Method method = null;
		try {
			// The class comes from the explicit target class, then the target object's class, then
			// the configured loader, then Class.forName, and last the context loader. The context
			// loader's failure is caught below and reported in the result.
			if (clazz == null) {
				if (target == null) {
					if(loader != null){
						try{
							clazz = loader.loadClass(className);
						}catch(Exception ignore){}
					}
					if(clazz == null){
						try{
							clazz = Class.forName(className);
						}catch(Exception ignore){}
						
					}
					if(clazz == null){
						clazz = Thread.currentThread().getContextClassLoader().loadClass(className);
					}
				} else {
					clazz = target.getClass();
				}
			}
			// With no declared parameter types the method is matched against the runtime
			// arguments; otherwise against the given types.
			if (paramTypes == null || paramTypes.length == 0) {
				method = ClassUtil.getMethod(clazz, methodName, args);
			} else {
				method = ClassUtil.getMethod(clazz, methodName, paramTypes);
			}
			if (method == null) {
				// The message lists the declared types, or the argument classes if none are
				// declared, e.g. No such method:a.B#run(java.lang.String, null).
				StringBuffer paramBuffer = new StringBuffer("No such method:");
				paramBuffer.append(clazz.getName()).append('#')
						.append(methodName).append('(');
				
				if(paramTypes != null){
					for (int i = 0; i < paramTypes.length; i++) {
						if(paramTypes[i] != null) paramBuffer.append(paramTypes[i].getName());
						else paramBuffer.append("null");
						if(i!=paramTypes.length-1) paramBuffer.append(", ");
					}
				}else if(args != null){
					for (int i = 0; i < args.length; i++) {
						if(args[i] != null) paramBuffer.append(args[i].getClass().getName());
						else paramBuffer.append("null");
						if(i!=args.length-1) paramBuffer.append(", ");
					}
				}
				paramBuffer.append(')');
				throw new NoSuchMethodException(paramBuffer.toString());
			}
			// An instance method with no target gets a fresh object from the class's no-argument
			// constructor.
			if (!Modifier.isStatic(method.getModifiers()) && target == null) {
				target = clazz.newInstance();
			}
			T val = (T) method.invoke(target, args);
			res.value(val);
			
		} catch (Throwable e) {
			Throwable e1 = e;
			// Unwrapping lets the result carry the method's own exception. A null method marks a
			// lookup failure, as opposed to a failure during invocation.
			if (e1 instanceof InvocationTargetException) {
				e1 = e1.getCause();
			}
			if (method == null) {
				res.setException(new RuntimeException("cannot found method \""
						+ methodName + "\" in class\"" + clazz + "\".",e1));
			} else {
				res.setException(new RuntimeException("invoke method \""
						+ method + "\" in class\"" + clazz + "\" has error.",e1));
			}
		}
		return res;
	}
	
	public ClassLoader getLoader() {
		return loader;
	}

	public void setLoader(ClassLoader loader) {
		this.loader = loader;
	}

	
}
