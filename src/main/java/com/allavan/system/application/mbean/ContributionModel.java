/*
 * Adds to the base contribution record a config time, the owning module's name and a runtime
 * started flag. Its clone copies the base fields and these three fields together.
 */
package com.allavan.system.application.mbean;

/**
 * 模块信息 (deploy.xml 中的 contribution): com.allavan.internal.system.deploy.ContributionModel plus configTime,
 * moduleName and started.
 */
public class ContributionModel extends com.allavan.internal.system.deploy.ContributionModel {

    private static final long   serialVersionUID     = -1093033302433942618L;

    public ContributionModel() {
    }

    public ContributionModel(String name) {
        super(name);
    }

    private long                configTime;

    // 所属平台模块 (Option 的唯一名称)
    private String              moduleName;

    // 运行状态, 不写入 deploy.xml
    private boolean             started;

    public long getConfigTime() {
        return configTime;
    }

    public void setConfigTime(long configTime) {
        this.configTime = configTime;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    @Override
    public Object clone() {
        // Builds the copy with the constructor and setters instead of super.clone, so the result
        // is always exactly a ContributionModel. When called on a subclass, the subclass's extra
        // fields are dropped. Dependences are passed on as the getter returns them.
        ContributionModel con = new ContributionModel(this.getName());
        con.setDisplayName(this.getDisplayName());
        con.setCurrentVersion(this.getCurrentVersion());
        con.setSystem(this.isSystem());
        con.setPatch(this.isPatch());
        con.setDependences(this.getDependences());
        con.setDeployTime(this.getDeployTime());
        con.setExportTime(this.getExportTime());
        con.setWebCtxPath(this.getWebCtxPath());
        con.setConfigTime(this.configTime);
        con.setModuleName(this.moduleName);
        con.setStarted(this.started);
        return con;
    }
}
