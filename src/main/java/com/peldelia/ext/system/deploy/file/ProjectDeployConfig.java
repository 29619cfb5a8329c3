/*
 * Carries the per-project inputs to FileDeployerHelper.deploy. These are the application name used
 * to look up its management bean, the war dir that roots the runtime context, and an open-ended
 * property set whose non-emptiness selects the RR deployer.
 */
package com.peldelia.ext.system.deploy.file;

import java.io.File;
import java.util.Properties;

/**
 * 文件发布工程配置
 *
 */
public class ProjectDeployConfig {

    private String appName;

    private File projectDir;

    private File configDir;

    /**
     * The server home the files go to; the file deployer sets it from the war dir's WEB-INF/.run.
     */
    private String eosHome;

    private String warDir;

    /**
     * Starts as an empty set. deploy calls size() on it, so setExtProperty must not be given null.
     */
    private Properties extProperty = new Properties();

    // 加一个属性对象，可以自由扩展
    public void addExtProperty(Object key, Object value) {
        // Properties is a Hashtable, so a null key or value throws NullPointerException. Adding
        // any entry switches deploy to the RR path.
        this.extProperty.put(key, value);
    }

    public Object getExtProperty(Object key) {
        return this.extProperty.get(key);
    }

    public Properties getExtProperty() {
        return this.extProperty;
    }

    public void setExtProperty(Properties extProperty) {
        this.extProperty = extProperty;
    }

    public File getConfigDir() {
        return this.configDir;
    }

    public void setConfigDir(File configDir) {
        this.configDir = configDir;
    }

    public File getProjectDir() {
        return this.projectDir;
    }

    public void setProjectDir(File projectDir) {
        this.projectDir = projectDir;
    }

    public String getAppName() {
        return this.appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEosHome() {
        return eosHome;
    }

    public void setEosHome(String eosHome) {
        this.eosHome = eosHome;
    }

    public String getWarDir() {
        return warDir;
    }

    public void setWarDir(String warDir) {
        this.warDir = warDir;
    }
}
