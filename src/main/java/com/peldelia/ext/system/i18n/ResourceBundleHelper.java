package com.peldelia.ext.system.i18n;

import com.allavan.system.utility.StringUtil;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * 资源文件读取工具类。<br>
 * 说明：<br>
 * 1.此工具类用于从资源文件(*.properties)读取指定key的值，支持国际化。<br>
 * 2.带参数的方法会用StringUtil.format对读取到的值进行格式化。<br>
 */
public class ResourceBundleHelper {

	/**
	 * Bundle used by the overloads that take no baseName.
	 */
	public static final String MESSAGE_BUNDLE = "com.peldelia.ext.system.i18n.message";

	/**
	 * 获取指定资源文件中指定键的值。
	 * 
	 * 根据当前Locale读取资源文件，若当前Locale为空则使用系统默认Locale。
	 * 
	 * @param baseName
	 *            资源Properties文件名。
	 * @param targetKey
	 *            资源Properties文件中键值名。
	 * @return 获取到的字符串结果。
	 */
	public static String getMessage(String baseName, String targetKey) {
		// Uses the current locale from CurrentLocaleHelper when set, otherwise the JVM default
		// locale.
		Locale locale = CurrentLocaleHelper.getCurrentLocale();
		if (locale == null)
			locale = Locale.getDefault();
		return getMessage(baseName, targetKey, locale);
	}

	/**
	 * 获取指定资源文件中指定键的值，并用参数格式化。
	 * 
	 * 根据当前Locale读取资源文件，若当前Locale为空则使用系统默认Locale。
	 * 
	 * @param baseName
	 *            资源Properties文件名。
	 * @param targetKey
	 *            资源Properties文件中键值名。
	 * @param params
	 *            消息格式化参数。
	 * @return 获取到的字符串结果。
	 */
	public static String getMessage(String baseName, String targetKey,
			Object[] params) {
		Locale locale = CurrentLocaleHelper.getCurrentLocale();
		if (locale == null)
			locale = Locale.getDefault();
		return getMessage(baseName, targetKey, locale, params);
	}

	/**
	 * 获取指定资源文件中指定键的值。
	 * 
	 * 根据指定的Locale读取资源文件，键不存在时抛出MissingResourceException。
	 * 
	 * @param baseName
	 *            资源Properties文件名。
	 * @param targetKey
	 *            资源Properties文件中键值名。
	 * @param locale
	 *            指定的Locale值。
	 * @return 获取到的字符串结果。
	 */
	public static String getMessage(String baseName, String targetKey, Locale locale) {
		ResourceBundle config;
		// getBundle throws MissingResourceException when no bundle matches baseName, and getString
		// throws the same for an unknown key.
		config = ResourceBundle.getBundle(baseName, locale);
		return config.getString(targetKey);
	}

	/**
	 * 获取指定资源文件中指定键的值，并用参数格式化。
	 * 
	 * 根据指定的Locale读取资源文件，键不存在时抛出MissingResourceException。
	 * 
	 * @param baseName
	 *            资源Properties文件名。
	 * @param targetKey
	 *            资源Properties文件中键值名。
	 * @param locale
	 *            指定的Locale值。
	 * @param params
	 *            消息格式化参数。
	 * @return 获取到的字符串结果。
	 */
	public static String getMessage(String baseName, String targetKey, Locale locale,
			Object[] params) {
		ResourceBundle config;
		config = ResourceBundle.getBundle(baseName, locale);
		String cfgValue = config.getString(targetKey);
		if (cfgValue != null) {
			// Formatting is done by StringUtil.format, so the placeholder syntax in the properties
			// values must match that method.
			return StringUtil.format(cfgValue, params);
		}
		return targetKey;
	}

	/**
	 * 根据当前Locale从com.peldelia.ext.system.i18n.message资源文件读取指定键的值。
	 * 
	 * @param targetKey
	 *            资源Properties文件中键值名。
	 * @return 获取到的字符串结果。
	 */
	public static String getMessage(String targetKey) {
		return getMessage(MESSAGE_BUNDLE, targetKey);
	}

	/**
	 * 根据当前Locale从com.peldelia.ext.system.i18n.message资源文件读取指定键的值，并用参数格式化。
	 * 
	 * @param targetKey
	 *            资源Properties文件中键值名。
	 * @param params
	 *            消息格式化参数。
	 * @return 获取到的字符串结果。
	 */
	public static String getMessage(String targetKey, Object[] params) {
		return getMessage(MESSAGE_BUNDLE, targetKey, params);
	}

	/**
	 * 根据指定的Locale从com.peldelia.ext.system.i18n.message资源文件读取指定键的值。
	 * 
	 * @param targetKey
	 *            资源Properties文件中键值名。
	 * @param locale
	 *            指定的Locale值。
	 * @return 获取到的字符串结果。
	 */
	public static String getMessage(String targetKey, Locale locale) {
		return getMessage(MESSAGE_BUNDLE, targetKey, locale);
	}

	/**
	 * 根据指定的Locale从com.peldelia.ext.system.i18n.message资源文件读取指定键的值，并用参数格式化。
	 * 
	 * @param targetKey
	 *            资源Properties文件中键值名。
	 * @param params
	 *            消息格式化参数。
	 * @param locale
	 *            指定的Locale值。
	 * @return 获取到的字符串结果。
	 */
	public static String getMessage(String targetKey, Object[] params,
			Locale locale) {
		return getMessage(MESSAGE_BUNDLE, targetKey, locale, params);
	}

	/**
	 * Prints one entry from the default bundle in the current locale. It shows whether the bundle
	 * and key resolve on the classpath.
	 */
	public static void main(String[] args) {
		final String msg = getMessage(
				"com.peldelia.ext.system.i18n.message", "CON_DEPLOY_W_001");
		System.out.println(msg);
	}

}
