/*
 * Singleton that reads the JMX credentials file from the embedded system's config dir on every
 * call, with no caching, and returns them as a two-entry map.
 */
package com.peldelia.ext.system.config;

import com.allavan.system.exception.CommonException;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The JMX user and password, read from &lt;config dir&gt;/jmx-security.properties (keys "user" and
 * "password"). Without that file the JMX connector runs with no authentication.
 */
public class JMXSecurityLoader {

	public static final String FILE_NAME = "jmx-security.properties";

	private static final JMXSecurityLoader instance = new JMXSecurityLoader();

	private JMXSecurityLoader() {
	}

	public static JMXSecurityLoader getInstance() {
		return instance;
	}

	/**
	 * @return a map with the keys "user" and "password", or null when the file or its user is missing
	 */
	public Map<String, String> getJMXUserCredential() {
		// No config dir means no credentials, the same as a missing file.
		String configDir = EmbeddedSystemCache.getInstance().getConfigDir();
		if (configDir == null) {
			return null;
		}
		File file = new File(configDir, FILE_NAME);
		if (!file.isFile()) {
			return null;
		}
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			props.load(in);
		} catch (IOException e) {
			// Read errors are wrapped in CommonException rather than treated as a missing file.
			throw new CommonException(e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ignore) {
				// ignore
			}
		}
		String user = props.getProperty("user");
		// A blank user means no credentials; a password without a user is never returned.
		if (user == null || user.trim().length() == 0) {
			return null;
		}
		Map<String, String> credential = new HashMap<String, String>();
		credential.put("user", user.trim());
		// The password is not trimmed and is null when the key is absent.
		credential.put("password", props.getProperty("password"));
		return credential;
	}
}
