/*
 * Holds the embedded server's configuration and product info in one static instance for the whole
 * process. getInstance() builds that instance lazily and reads the embedded flag from the version
 * file. initOnlyOnce() instead takes the flag and the EmbeddedConfig from the caller. clear()
 * drops both, so the next call rebuilds the instance. Directory getters build paths from the
 * server home, or from the external config directory plus the application name when one is set.
 * Some getters also write defaults into the shared EmbeddedConfig on first use.
 */
package com.peldelia.ext.system.embedded;

import com.allavan.system.ConstantsUtil;
import com.allavan.system.ProductInfo;
import com.allavan.system.utility.StringUtil;

import java.io.File;

public class EmbeddedSystemCache {

	private boolean embeddedFlag = false;

	private EmbeddedConfig emConfig = new EmbeddedConfig();

	private ProductInfo productInfo;

	private static boolean initFlag = false;

	private static EmbeddedSystemCache instance;

	public boolean isEmbedded() {
		return this.embeddedFlag;
	}

	public ProductInfo getProductInfo() {
		return this.productInfo;
	}

	public int getStartUpMode() {
		return this.emConfig.getStartUpMode();
	}

	private EmbeddedSystemCache(boolean embeddedFlag, EmbeddedConfig emConfig) {
		this.embeddedFlag = embeddedFlag;
		// A null config keeps the empty EmbeddedConfig from the field initializer.
		if (emConfig != null)
			this.emConfig = emConfig;
	}

	public String getLocalIp() {
		if (StringUtil.isNullOrBlank(emConfig.getIp())) {
			return "127.0.0.1";
		} else {
			return emConfig.getIp();
		}
	}

	public int getAdminPort() {
		if (emConfig.getAdminPort() == 0) {
			return 6200;
		} else {
			return emConfig.getAdminPort();
		}
	}

	public String getServerHome() {
		if (StringUtil.isNullOrBlank(emConfig.getServerHome())) {
			// When no home is configured, reads the system property named by the KN_SERVER_HOME
			// constant and stores its value. Later calls return that stored value even if the
			// property changes.
			String serverHomeKey = ConstantsUtil
					.getConstantValue("KN_SERVER_HOME");
			if (serverHomeKey != null) {
				emConfig.setServerHome(System.getProperty(serverHomeKey));
			}
		}
		return emConfig.getServerHome();
	}

	public EmbeddedConfig getEmbeddedConfig() {
		return this.emConfig;
	}

	public String getServerWorkDir() {
		if (StringUtil.isNullOrBlank(emConfig.getServerWorkingDir())) {
			int adminPort = emConfig.getAdminPort();
			if (adminPort == 0)
				adminPort = 6200;
			// Example: user.dir /opt/app with admin port 0 gives /opt/app/_work_6200. The
			// directory is created if missing and the path is cached in the config.
			String serverWorkDir = StringUtil.concat(System
					.getProperty("user.dir"), "/", "_work")
					+ "_" + adminPort;
			File serverWorkDirFile = new File(serverWorkDir);
			if (!serverWorkDirFile.exists()) {
				serverWorkDirFile.mkdirs();
			}
			emConfig.setServerWorkingDir(serverWorkDir);
		}
		return emConfig.getServerWorkingDir();
	}

	public static EmbeddedSystemCache getInstance() {
		if (instance == null) {
			instance = new EmbeddedSystemCache(false, new EmbeddedConfig());
			// Any failure while reading or parsing the version file is swallowed, leaving
			// productInfo null or embeddedFlag false.
			try {
				instance.productInfo = ProductInfo.parse(new File(instance
						.getServerHome(), "version"));
				instance.embeddedFlag = Boolean.parseBoolean(instance.productInfo.getValue("embedded"));
			} catch (Throwable t) {
			}
		}
		return instance;
	}

	public static void initOnlyOnce(boolean embeddedFlag, EmbeddedConfig emConfig) {
		// Only the first call after startup or after clear() takes effect. It also replaces an
		// instance built by getInstance(), because that path never sets initFlag.
		if (!initFlag) {
			instance = new EmbeddedSystemCache(embeddedFlag, emConfig);
			// 读取服务器主目录下的version文件内容
			try {
				instance.productInfo = ProductInfo.parse(new File(instance.getServerHome(), "version"));
			} catch (Throwable t) {
			}
			initFlag = true;
		}
	}
	
	public static void clear() {
		instance = null;
		initFlag = false;
	}

	public String getConfigDir() {
		if (this.emConfig.getExternalConfigDir() == null)
			return StringUtil.concat(getServerHome(), "/config");
		String appName = this.emConfig.getAppName();
		// Example: external dir /ext and app name crm give /ext/crm/config. Without an external
		// dir the result is the server home plus /config.
		return StringUtil.concat(this.emConfig.getExternalConfigDir(),"/",appName, "/config");
	}

	public String getLicenseDir(){
		if (this.emConfig.getExternalConfigDir() == null)
			return getServerHome();
		String appName = this.emConfig.getAppName();
		return StringUtil.concat(this.emConfig.getExternalConfigDir(),"/",appName, "/license");
	}

	public String getDomainDir(){
		if (this.emConfig.getExternalConfigDir() == null)
			return StringUtil.concat(getServerHome(), "/domain");
		String appName = this.emConfig.getAppName();
		return StringUtil.concat(this.emConfig.getExternalConfigDir(),"/",appName, "/domain");
	}

	public String getRepositoryDir(String clusterName) {
		if(this.emConfig.getExternalConfigDir()!=null)
			return StringUtil.concat(this.emConfig.getExternalConfigDir(),"/",this.emConfig.getAppName(), "/repository/clusters/", clusterName);
		return StringUtil.concat(getServerHome(), "/repository/clusters/", clusterName);
	}

	public String getAppWorkingDir() {
		return getServerHome();
	}

	public String getContributionsWorkingDir(boolean isSystem) {
		if (isSystem)
			return getAppWorkingDir() + "/work/system";
		return getAppWorkingDir() + "/work/user";
	}

	public File getTempDir(){
		String serverWork = getServerWorkDir();
		String tmpPath = serverWork+"/sys-tmp";
		File tmpFile = new File(tmpPath);
		if(!tmpFile.exists())
			tmpFile.mkdirs();
		return tmpFile;
	}
}
