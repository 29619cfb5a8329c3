/*
 * Loads one properties resource beside this class during class initialization and answers every
 * lookup from it for the life of the class.
 */
package com.allavan.system;

import java.io.InputStream;
import java.util.Properties;

/**
 * Product constants, read once from the classpath resource com/allavan/system/constants.properties.
 */
public class ConstantsUtil {

	private static final String RESOURCE = "constants.properties";

	/**
	 * Built once at class init. A missing resource or a read error leaves it empty rather than
	 * failing class loading.
	 */
	private static final Properties constants = load();

	private ConstantsUtil() {
	}

	private static Properties load() {
		Properties props = new Properties();
		try (InputStream in = ConstantsUtil.class.getResourceAsStream(RESOURCE)) {
			if (in != null) {
				props.load(in);
			}
		} catch (Exception e) {
			// no constants: every lookup gives null
		}
		return props;
	}

	/**
	 * @return the constant's value, or null for an unknown key
	 */
	public static String getConstantValue(String key) {
		return constants.getProperty(key);
	}
}
