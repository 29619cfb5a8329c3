/*
 * Loads a container's runtime properties from a properties file and exposes them through typed
 * getters. For a WAR directory it requires the directory, WEB-INF/web.xml and WEB-INF/.run to
 * exist, then reads .run. For a server home it reads startup.conf with no checks. Each factory
 * call builds a new instance and rereads the file.
 */
package com.allavan.internal.system.common;

import com.allavan.system.utility.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class RuntimeContext {

	private Properties contextProperty = new Properties();

	/**
	 * The constructor is private, so the two static factories are the only entry points;
	 * isServerHome selects which file is read.
	 */
	private RuntimeContext(String warHomePath, boolean isServerHome) {
		// 如果不是服务器主目录
		if (!isServerHome) {
			if (StringUtil.isNullOrBlank(warHomePath)) {
				throw new IllegalArgumentException("WarHomeDir is null or blank.");
			}

			File warDir = new File(warHomePath);

			if (!warDir.exists()) {
				throw new IllegalArgumentException(StringUtil.concat("WarHomeDir[", warHomePath, "] is not exist."));
			}

			if (!new File(warDir, "WEB-INF/web.xml").exists()) {
				throw new IllegalArgumentException(StringUtil.concat("WarHomeDir[", warHomePath,
						"] is illegal dir, please check."));
			}

			File runFile = new File(warDir, "WEB-INF/.run");
			// 检查文件是否存在
			if (!runFile.exists()) {
				throw new IllegalArgumentException(StringUtil.concat("WarHomeDir[", warHomePath,
						"] have no '.run' file, please check."));
			}

			// Any read error is swallowed, leaving the properties empty or partly loaded, so the
			// getters return null, 0 or false instead of failing.
			InputStream in = null;
			try {
				in = new FileInputStream(runFile);
				contextProperty.load(in);
			} catch (Throwable t) {
				// ignore
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Throwable t) {
					// ignore
				}
			}
		} else {
			// The server home is not validated. For example, "/srv" reads "/srv/startup.conf", and
			// a missing file simply yields empty properties.
			String _startup_conf = warHomePath + "/" + START_CONF;
			InputStream in = null;
			try {
				in = new FileInputStream(_startup_conf);
				contextProperty.load(in);
			} catch (Throwable t) {
				// ignore
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Throwable t) {
					// ignore
				}
			}
		}
	}

	/**
	 * 根据WEB-INF目录上下文获取运行时上下文信息
	 * 
	 * @param warHomePath
	 * @return
	 */
	public static RuntimeContext getInstance(String warHomePath) {
		return new RuntimeContext(warHomePath, false);
	}
	
	/**
	 * 根据服务器主目录获取运行时上下文信息
	 * 
	 * @param serverHome
	 * @return
	 */
	public static RuntimeContext getInstanceByServerHome(String serverHome) {
		return new RuntimeContext(serverHome, true);
	}

	/**
	 * 服务器容器的IP地址
	 * 
	 * @return
	 */
	public String getIP() {
		return contextProperty.getProperty("LocalIP");
	}

	/**
	 * 服务器容器的管理端口
	 * 
	 * @return
	 */
	public int getAdminPort() {
		try {
			// A missing key or a non-numeric value gives 0.
			return Integer.parseInt(contextProperty.getProperty("AdminPort"));
		} catch (Throwable t) {
			return 0;
		}

	}

	/**
	 * 服务器容器主目录
	 * 
	 * @return
	 */
	public String getServerHome() {
		return contextProperty.getProperty("ServerHome");
	}

	/**
	 * 服务器容器的工作目录
	 * 
	 * @return
	 */
	public String getWorkDir() {
		return contextProperty.getProperty("WorkDir");
	}

	/**
	 * 是否系统应用
	 * 
	 * @return
	 */
	public boolean isSystemApplication() {
		try {
			// parseBoolean never throws; a missing key or any value other than "true" (ignoring
			// case) gives false.
			return Boolean.parseBoolean(contextProperty.getProperty("SystemApplication"));
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * 外部配置文件管理目录
	 * 
	 * @return
	 */
	public String getExternalConfigDir() {
		String externalConfigDir = contextProperty.getProperty("ExternalConfigDir");
		// Blank values are normalized to null, so callers only need a null check.
		if (StringUtil.isNullOrBlank(externalConfigDir)) {
			return null;
		}

		return externalConfigDir;
	}

	public String getProperty(String key) {
		return contextProperty.getProperty(key);
	}

	public final static String START_CONF = "startup.conf";

}
