/*
 * Stores one locale per thread. Each thread sees only its own value and starts with null, and a
 * pooled thread keeps its value until something sets it again.
 */
package com.peldelia.ext.system.i18n;

import java.util.Locale;

/**
 * Holds the locale of the current thread for ResourceBundleHelper. Null means the JVM default.
 */
public class CurrentLocaleHelper {

	private static final ThreadLocal<Locale> currentLocale = new ThreadLocal<Locale>();

	private CurrentLocaleHelper() {
	}

	public static Locale getCurrentLocale() {
		return currentLocale.get();
	}

	public static void setCurrentLocale(Locale locale) {
		currentLocale.set(locale);
	}
}
