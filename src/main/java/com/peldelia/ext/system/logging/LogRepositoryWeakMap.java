/*
 * Static registry that maps log file paths to LogRepository instances in a plain HashMap holding
 * strong references. put ignores a null path, get returns null for a null key, and keySet returns
 * the map's live key view.
 */
package com.peldelia.ext.system.logging;

import com.allavan.system.logging.LogRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LogRepositoryWeakMap {

	private static Map<String, LogRepository> weakMap = new HashMap<String, LogRepository>();

	public static void put(String filePath, LogRepository r) {
		if (filePath == null)
			return;
		weakMap.put(filePath, r);
	}

	public static LogRepository get(Object key) {
		if (key == null)
			return null;
		return weakMap.get(key);
	}

	public static LogRepository remove(Object key) {
		return weakMap.remove(key);
	}

	public static Set<String> keySet() {
		return weakMap.keySet();
	}

}
