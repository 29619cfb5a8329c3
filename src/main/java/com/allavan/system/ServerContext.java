/*
 * Answers questions about this server from one cached instance: home, name, startup mode, ports,
 * app server type, product info, licence modes and free-form properties. Each getter first checks
 * whether the process is embedded, then whether a standalone ServerConfig was loaded, and falls
 * back to fixed defaults or to the current IServerTypeAware. The embedded flag and the config are
 * fixed at construction, so a change of mode or of EOS_HOME shows only after clear() and a new
 * getInstance(). ProductInfo and the two licence modes are computed on first call and then kept
 * under the instance lock.
 */
package com.allavan.system;

import com.allavan.internal.system.IServerTypeAware;
import com.allavan.internal.system.ServerTypeAwareManager;
import com.peldelia.ext.common.l7e.ImprimaturMgr;
import com.peldelia.ext.system.config.ServerConfig;
import com.peldelia.ext.system.embedded.EmbeddedConfig;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.system.impl.domain.InternalDomainManager;

import java.io.File;
import java.nio.charset.Charset;

/**
 * One view of this server's settings. In embedded mode they come from EmbeddedSystemCache and its
 * EmbeddedConfig; a standalone server reads config/config.xml under the home named by the EOS_HOME
 * system property (ServerConfig). The instance is cached until clear().
 */
public class ServerContext {

	private static final String LOCAL_SERVER_NAME = "localserver";

	private static final String DEFAULT_LOCAL_IP = "127.0.0.1";

	private static ServerContext instance = null;

	private final boolean embedded;

	/**
	 * Standalone only; null when embedded or when EOS_HOME is not set.
	 */
	private final ServerConfig config;

	/**
	 * Standalone only: read on first use from the home's "version" file.
	 */
	private ProductInfo productInfo;

	/**
	 * null until first asked or set: then taken from the licence's "managermodel".
	 */
	private Boolean managementMode;

	/**
	 * null until first asked or set: then taken from the licence's "cluster".
	 */
	private Boolean clusteredMode;

	/**
	 * An embedded process never loads ServerConfig, even when EOS_HOME is set, so every getter
	 * that reads only config then answers its default.
	 */
	private ServerContext() {
		this.embedded = EmbeddedSystemCache.getInstance().isEmbedded();
		if (!embedded && System.getProperty("EOS_HOME") != null) {
			this.config = ServerConfig.getInstance();
		} else {
			this.config = null;
		}
	}

	/**
	 * @throws RuntimeException when a standalone config.xml cannot be read
	 */
	public static synchronized ServerContext getInstance() {
		// Synchronized so that concurrent first callers share one instance. A constructor that
		// throws leaves instance null, so the next call tries again.
		if (instance == null) {
			instance = new ServerContext();
		}
		return instance;
	}

	/**
	 * The next getInstance() reads the settings again.
	 */
	public static synchronized void clear() {
		instance = null;
	}

	public boolean isEmbedded() {
		return embedded;
	}

	/**
	 * @return the server home, or null when it is not set
	 */
	public String getServerHome() {
		if (embedded) {
			return EmbeddedSystemCache.getInstance().getServerHome();
		}
		return config == null ? null : config.getEosHome();
	}

	public String getEosHome() {
		return getServerHome();
	}

	/**
	 * The name of a managed server in the domain; embedded, the name of the domain's entry with this
	 * server's ip and admin port; otherwise "localserver".
	 */
	public String getServerName() {
		// A blank managed server name counts as unset, so a config holding only spaces falls
		// through to the embedded lookup or to "localserver".
		if (config != null && !isBlank(config.getManagedServerName())) {
			return config.getManagedServerName();
		}
		String name = embedded ? InternalDomainManager.getThisServerName() : null;
		return name == null ? LOCAL_SERVER_NAME : name;
	}

	/**
	 * @return 1 for an admin server, 2 for a managed server
	 */
	public int getStartupMode() {
		if (embedded) {
			return EmbeddedSystemCache.getInstance().getStartUpMode();
		}
		// Standalone, a managed server name or an admin server ip marks a managed server; with
		// neither, or with no config, the server counts as an admin server.
		if (config != null && (!isBlank(config.getManagedServerName()) || !isBlank(config.getAdminServerIP()))) {
			return 2;
		}
		return 1;
	}

	public String getLocalIP() {
		if (embedded) {
			return EmbeddedSystemCache.getInstance().getLocalIp();
		}
		// With no config or a blank ip, standalone falls back to the loopback address; a
		// configured ip is returned trimmed.
		if (config == null || isBlank(config.getLocalIP())) {
			return DEFAULT_LOCAL_IP;
		}
		return config.getLocalIP().trim();
	}

	public int getAdminPort() {
		if (embedded) {
			return EmbeddedSystemCache.getInstance().getAdminPort();
		}
		// -1 means no standalone config; embedded mode always takes the cache's port.
		return config == null ? -1 : config.getAdminPort();
	}

	public String getAdminServerIP() {
		return config == null ? null : config.getAdminServerIP();
	}

	/**
	 * Unlike getAdminPort, a missing config gives 0 here, and embedded mode is never consulted:
	 * both admin-server getters read only ServerConfig.
	 */
	public int getAdminServerPort() {
		return config == null ? 0 : config.getAdminServerPort();
	}

	/**
	 * @return the application server type in lower case, e.g. "tomcat"; "other" when unknown
	 */
	public String getAppServerType() {
		String type = null;
		if (config != null) {
			type = config.getAppServerType();
		}
		// A blank config value defers to the detected server type; " Tomcat " from either source
		// becomes "tomcat".
		if (isBlank(type)) {
			type = getServerTypeAware().getServerType();
		}
		return type.trim().toLowerCase();
	}

	public String getAppServerVersion() {
		if (config != null && !isBlank(config.getAppServerVersion())) {
			return config.getAppServerVersion();
		}
		return getServerTypeAware().getCurrentVersion();
	}

	public int getJndiPort() {
		// A loaded config wins even when its port is 0. Embedded, a 0 in EmbeddedConfig means
		// unset and falls through to the server type's own port.
		if (config != null) {
			return config.getJndiPort();
		}
		if (embedded) {
			int port = getEmbeddedConfig().getJndiPort();
			if (port != 0) {
				return port;
			}
		}
		return getServerTypeAware().getJndiPort();
	}

	public String getUsername() {
		return config == null ? null : config.getUsername();
	}

	/**
	 * No config gives an empty password, while getUsername gives null.
	 */
	public String getDecryptedPassword() {
		return config == null ? "" : config.getDecryptedPassword();
	}

	/**
	 * @return null when no external config dir is set
	 */
	public String getExternalConfigDir() {
		if (embedded) {
			return getEmbeddedConfig().getExternalConfigDir();
		}
		return null;
	}

	/**
	 * Never null: a home without a readable "version" file gives a ProductInfo with no values.
	 */
	public synchronized ProductInfo getProductInfo() {
		// Embedded mode prefers the cache's ProductInfo on every call without storing it. Only
		// when the cache has none is the home's version file parsed, and the result is kept in
		// productInfo.
		if (embedded && EmbeddedSystemCache.getInstance().getProductInfo() != null) {
			return EmbeddedSystemCache.getInstance().getProductInfo();
		}
		if (productInfo == null) {
			String home = getServerHome();
			productInfo = ProductInfo.parse(home == null ? null : new File(home, "version"));
		}
		return productInfo;
	}

	public String getEosVersion() {
		return getProductInfo().getVersion();
	}

	public String getOsName() {
		return System.getProperty("os.name");
	}

	public String getEncoding() {
		return Charset.defaultCharset().name();
	}

	/**
	 * Debug mode: the property "DEBUG" (see getProperty) is "true".
	 */
	public boolean isDebug() {
		return getProperty("DEBUG", Boolean.class, Boolean.FALSE).booleanValue();
	}

	/**
	 * Looks the key up in the config.xml attributes, then in the system properties, and converts
	 * the value to the type (String, Integer/int, Long/long or Boolean/boolean).
	 * 
	 * @return def when the key is not set or its value does not convert
	 */
	@SuppressWarnings("unchecked")
	public <T> T getProperty(String key, Class<T> type, T def) {
		String value = null;
		// A config.xml attribute shadows a system property with the same key.
		if (config != null) {
			value = config.getAttribute(key);
		}
		if (value == null) {
			value = System.getProperty(key);
		}
		if (value == null) {
			return def;
		}
		// Trimming comes before conversion, so " 42 " becomes 42 for Integer and " TRUE " becomes
		// true, since Boolean.valueOf ignores case. Any other text, such as "yes", gives false
		// rather than def.
		value = value.trim();
		try {
			if (type == String.class) {
				return (T) value;
			} else if (type == Integer.class || type == int.class) {
				return (T) Integer.valueOf(value);
			} else if (type == Long.class || type == long.class) {
				return (T) Long.valueOf(value);
			} else if (type == Boolean.class || type == boolean.class) {
				return (T) Boolean.valueOf(value);
			}
		} catch (NumberFormatException e) {
			return def;
		}
		// Reached only for a type outside the four handled. A missing key returns def earlier, so
		// an unsupported type fails only once a value is found.
		throw new IllegalArgumentException("Unsupported property type: " + type);
	}

	/**
	 * Domain management needs the licence's "managermodel" to be group or unlimited. With no valid
	 * licence the mode is off until setManagementMode.
	 */
	public synchronized boolean isManagementMode() {
		// The licence is read once. A failed read gives null, which counts as off and is cached,
		// so a licence that becomes valid later is seen only after setManagementMode or clear().
		if (managementMode == null) {
			String value = getLicenceValue("managermodel");
			managementMode = Boolean.valueOf("group".equals(value) || "unlimited".equals(value));
		}
		return managementMode.booleanValue();
	}

	public synchronized void setManagementMode(boolean managementMode) {
		this.managementMode = Boolean.valueOf(managementMode);
	}

	/**
	 * On when the licence's "cluster" is true or unlimited. With no valid licence the mode is off
	 * until setClusteredMode.
	 */
	public synchronized boolean isClusteredMode() {
		// Cached the same way as management mode; only the exact values "true" and "unlimited"
		// switch it on, so "TRUE" stays off.
		if (clusteredMode == null) {
			String value = getLicenceValue("cluster");
			clusteredMode = Boolean.valueOf("true".equals(value) || "unlimited".equals(value));
		}
		return clusteredMode.booleanValue();
	}

	public synchronized void setClusteredMode(boolean clusteredMode) {
		this.clusteredMode = Boolean.valueOf(clusteredMode);
	}

	/**
	 * Any Throwable from the licence lookup, an Error included, becomes null, so the mode getters
	 * never fail because of it.
	 */
	private static String getLicenceValue(String name) {
		try {
			return ImprimaturMgr.getImprimaturPropertyValue(name);
		} catch (Throwable t) {
			return null;
		}
	}

	private EmbeddedConfig getEmbeddedConfig() {
		return EmbeddedSystemCache.getInstance().getEmbeddedConfig();
	}

	private static IServerTypeAware getServerTypeAware() {
		return ServerTypeAwareManager.getCurrentServerTypeAware();
	}

	/**
	 * Whitespace-only strings count as blank.
	 */
	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
