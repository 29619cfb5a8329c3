/*
 * Extends the contribution record with the data of one deploy operation: the overwrite choice, the
 * validation result and reason, the archive jar name, patch details and the version to switch to.
 * The copy constructor turns a stored ContributionModel into one of these and leaves every
 * deploy-only field at its default.
 */
package com.allavan.system.application.mbean;

/**
 * A contribution being deployed: the deploy.xml fields of ContributionModel plus the data of one
 * deploy operation (validation result, archive entry, patch information, version to switch to).
 * deploy.xml omits overwriteConfig, valid, existingConfig and jarName.
 */
public class ContributionDeployModel extends ContributionModel {
    private static final long serialVersionUID = 4512283716375201843L;

    // 是否覆盖已有配置文件
    private boolean overwriteConfig;

    // 是否通过校验
    private boolean valid;

    // 校验未通过的原因
    private String reason;

    // 在部署包中的jar文件名
    private String jarName;

    private String patchName;

    private String patchNo;

    private String patchDesc;

    // 切换到的版本
    private String switchVersion;

    /**
     * Only the name is set; every other field keeps its default, so valid is false until it is
     * set.
     */
    public ContributionDeployModel(String name) {
        super(name);
    }

    /**
     * Copies every ContributionModel field of con.
     */
    public ContributionDeployModel(ContributionModel con) {
        // Copies field by field through the getters and setters, so the result is a
        // ContributionDeployModel even when con is a plain ContributionModel. Dependences are
        // handed over exactly as con.getDependences() returns them. overwriteConfig, valid,
        // reason, jarName, the patch fields and switchVersion stay false or null.
        super(con.getName());
        setDisplayName(con.getDisplayName());
        setCurrentVersion(con.getCurrentVersion());
        setSystem(con.isSystem());
        setPatch(con.isPatch());
        setDependences(con.getDependences());
        setDeployTime(con.getDeployTime());
        setExportTime(con.getExportTime());
        setWebCtxPath(con.getWebCtxPath());
        setConfigTime(con.getConfigTime());
        setModuleName(con.getModuleName());
        setStarted(con.isStarted());
    }

    public boolean isOverwriteConfig() {
        return overwriteConfig;
    }

    public void setOverwriteConfig(boolean overwriteConfig) {
        this.overwriteConfig = overwriteConfig;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getJarName() {
        return jarName;
    }

    public void setJarName(String jarName) {
        this.jarName = jarName;
    }

    public String getPatchName() {
        return patchName;
    }

    public void setPatchName(String patchName) {
        this.patchName = patchName;
    }

    public String getPatchNo() {
        return patchNo;
    }

    public void setPatchNo(String patchNo) {
        this.patchNo = patchNo;
    }

    public String getPatchDesc() {
        return patchDesc;
    }

    public void setPatchDesc(String patchDesc) {
        this.patchDesc = patchDesc;
    }

    public String getSwitchVersion() {
        return switchVersion;
    }

    public void setSwitchVersion(String switchVersion) {
        this.switchVersion = switchVersion;
    }
}
