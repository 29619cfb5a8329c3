/*
 * Counts concurrent users separately for each application name. Each name maps to one instance
 * held in a static map. Inside an instance, each caller-chosen key object carries a nesting count:
 * entry raises it, and exit lowers it and removes the key at zero. getConcurrencyCount returns how
 * many distinct keys are active, not the sum of their counts.
 */
package com.peldelia.ext.common.l7e;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <b>功能说明</b>：<br>
 * 管理并发数量.
 * 
 * <b>使用说明</b>：<br>
 * 在调用处的前后分别调用entry方法和exit方法.
 * 
 * <b>设计思路</b>：<br>
 * 用一个map来记录当前的并发数和并发对象列表, 在entry的时候记录对象, 在exit的时候删除.
 */
public class ConcurrencyManager {

	/**
	 * This registry of instances by application name lives as long as the class, or until clear
	 * replaces it.
	 */
	private static Map<String, ConcurrencyManager> instances = new HashMap<String, ConcurrencyManager>();
	/* 应用名称 */
	private String appName;
	/* 默认应用名称 */
	public static String DEFAULT_APP_NAME = "eos-default";
	/* 并发用户数量映射表 */
	private Map<Object, Long> threadCounts = new ConcurrentHashMap<Object, Long>();

	/**
	 * 构造方法.
	 */
	private ConcurrencyManager(String appName) {
		this.appName = appName;
	}

	/**
	 * 获取ConcurrencyManager实例.
	 * @param appName 应用名称
	 * @return ConcurrencyManager实例
	 */
	public static ConcurrencyManager getInstance(String appName) {
		// Null, empty and whitespace-only names share the default instance. Other names are used
		// untrimmed, so " app" and "app" get separate instances.
		if (appName == null || appName.trim().length() == 0) {
			appName = DEFAULT_APP_NAME;
		}
		ConcurrencyManager instance = instances.get(appName);
		if (instance != null) {
			return instance;
		}
		// The first request for a name creates and registers its instance, and later requests
		// return that same object.
		instance = new ConcurrencyManager(appName);
		instances.put(appName, instance);

		return instance;
	}

	/**
	 * 清除所有已生成的实例.
	 */
	public static void clear() {
		// Instances already handed out keep working and keep their counts. A later getInstance for
		// the same name builds a new, empty instance.
		instances = new HashMap<String, ConcurrencyManager>();
	}

	/**
	 * 获取当前应用名称
	 * @return 应用名
	 */
	public String getAppName() {
		return this.appName;
	}

	/**
	 * 并发数量+1.
	 * @param uniqueObject 唯一对象
	 */
	public synchronized void entry(Object uniqueObject) {
		// The key must not be null, because ConcurrentHashMap.get throws NullPointerException for
		// a null key.
		Long concurrencyCount = threadCounts.get(uniqueObject);
		if (concurrencyCount == null) {
			// For example, entry(t) twice stores 2 for t. The first exit(t) leaves 1, and the
			// second removes t.
			threadCounts.put(uniqueObject, increaseOne(0));
		} else {
			threadCounts.put(uniqueObject, increaseOne(concurrencyCount));
		}
	}

	/**
	 * 并发数量-1.
	 * @param uniqueObject 唯一对象
	 */
	public synchronized void exit(Object uniqueObject) {
		// An exit for a key that was never entered, or is already removed, does nothing.
		Long concurrencyCount = threadCounts.get(uniqueObject);
		if (concurrencyCount != null) {
			long result = decreaseOne(concurrencyCount);
			// Removing the key at zero, instead of storing 0, keeps the map size equal to the
			// number of active keys.
			if (result == 0) {
				threadCounts.remove(uniqueObject);
			} else {
				threadCounts.put(uniqueObject, result);
			}
		}
	}

	/**
	 * 返回当前并发数.
	 * @return 当前并发数
	 */
	public synchronized long getConcurrencyCount() {
		// A thread that enters three times with the same key counts once here.
		return threadCounts.size();
	}

	/**
	 * 打印并发对象堆栈.
	 * @param out 输出流
	 */
	public void printConcurrencyObjects(PrintStream out) {
		out.println("--------Concurrency stack----------");
		int i = 0;
		// This loop does not take the lock, and ConcurrentHashMap iteration is weakly consistent.
		// A key removed between next() and get() prints as "null".
		for (Iterator<Object> it = threadCounts.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			Long value = threadCounts.get(key);
			out.println((i++) + "\t" + key + " = " + value);
		}
		out.println();
	}

	/**
	 * 数值+1.
	 * @param number 数字
	 * @return 数字+1
	 */
	private static long increaseOne(long number) {
		// The stored count saturates at Long.MAX_VALUE instead of overflowing.
		if (number >= Long.MAX_VALUE) {
			number = Long.MAX_VALUE;
		} else {
			number = number + 1;
		}
		return number;
	}

	/**
	 * 数值-1.
	 * @param number 数字
	 * @return 数字-1
	 */
	private static long decreaseOne(long number) {
		// The count is clamped so it never drops below zero.
		if (number <= 0) {
			number = 0;
		} else {
			number = number - 1;
		}
		return number;
	}

}
