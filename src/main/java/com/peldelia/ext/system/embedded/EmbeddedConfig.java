package com.peldelia.ext.system.embedded;

import com.allavan.system.utility.StringUtil;

public class EmbeddedConfig {

	private String serverHome;

	private String serverWorkingDir;

	private String ip;

	/**
	 * Ports start at 0, and EmbeddedSystemCache treats an admin port of 0 as unset.
	 */
	private int adminPort = 0;
	
	private int jndiPort = 0;

	private int httpPort = 0;
	
	private String externalConfigDir;
	
	private String warDir;
	
	private String appName;
	
	public String getWarDir() {
		return warDir;
	}

	public void setWarDir(String warDir) {
		this.warDir = warDir;
	}

	public String getServerHome() {
		return serverHome;
	}

	public void setServerHome(String serverHome) {
		// Trims surrounding whitespace, so " /opt/srv " is stored as "/opt/srv"; null stays null.
		this.serverHome = (serverHome == null ? null : serverHome.trim());
	}

	public String getServerWorkingDir() {
		return serverWorkingDir;
	}

	public void setServerWorkingDir(String serverWorkingDir) {
		this.serverWorkingDir = serverWorkingDir;
	}

	public int getAdminPort() {
		return adminPort;
	}

	public void setAdminPort(int adminPort) {
		this.adminPort = adminPort;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * Defaults to 2 when never set, and EmbeddedSystemCache.getStartUpMode returns this value as
	 * is.
	 */
	private int startUpMode = 2;

	public int getStartUpMode() {
		return startUpMode;
	}

	public void setStartUpMode(int startUpMode) {
		this.startUpMode = startUpMode;
	}

	public int getJndiPort() {
		return jndiPort;
	}

	public void setJndiPort(int jndiPort) {
		this.jndiPort = jndiPort;
	}

	public String getExternalConfigDir() {
		// A null or blank value both come back as null, so callers need to test only for null.
		if(StringUtil.isNullOrBlank(externalConfigDir))
			return null;
		return externalConfigDir;
	}

	public void setExternalConfigDir(String externalConfigDir) {
		this.externalConfigDir = externalConfigDir;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}
}
