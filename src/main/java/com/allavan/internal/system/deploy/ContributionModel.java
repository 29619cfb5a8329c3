/*
 * Serializable description of a deployable module: its name, version, dependencies, system and
 * patch flags, and deploy and export timestamps. Models sort by name ignoring case. Dependencies
 * are kept as one comma-separated string and parsed on each query. clone copies every field into a
 * fresh instance through the setters.
 */
package com.allavan.internal.system.deploy;

import java.io.Serializable;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * 模块信息
 */
public class ContributionModel implements Serializable, Comparable<ContributionModel>, Cloneable {
    /**
     * isWFContribution compares against this name exactly and case-sensitively.
     */
    private static final String WF_CONTRIBUTION_NAME = "com.peldelia.workflow.core";

    /**
     * A fixed serialVersionUID keeps previously serialized models readable as long as the fields
     * stay compatible.
     */
    private static final long   serialVersionUID     = -1093033302433942618L;

    /**
     * The no-arg constructor leaves name null, and compareTo, isWFContribution and isDependent's
     * callers then depend on setName being called first.
     */
    public ContributionModel() {
    }

    public ContributionModel(String name) {
        this.name = name;
    }

    private boolean             isSystem             = false;

    private String              name;

    private String              displayName;

    // 部署时间
    private long                deployTime;

    /**
     * Like deployTime, a value of 0 or less means unset, and the readable getter returns null.
     */
    private long                exportTime;

    // 当前版本
    private String              currentVersion;

    // 依赖
    private String              dependences;

    // 应用上下文
    private String              webCtxPath;
    
    // 是否是补丁
    private boolean isPatch = false;

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public long getDeployTime() {
        return deployTime;
    }

    public void setDeployTime(long deployedDate) {
        this.deployTime = deployedDate;
    }

    public long getExportTime() {
        return exportTime;
    }

    public void setExportTime(long exportTime) {
        this.exportTime = exportTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWebCtxPath() {
        return webCtxPath;
    }

    public void setWebCtxPath(String webCtxPath) {
        this.webCtxPath = webCtxPath;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public void setSystem(boolean isSystem) {
        this.isSystem = isSystem;
    }

    /**
     * Names are compared ignoring case, so "Crm" and "crm" compare as equal and a TreeSet keeps
     * only one of them. A null name on either side throws a NullPointerException.
     */
    public int compareTo(ContributionModel o) {
        return getName().compareToIgnoreCase(o.getName());
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @param displayName
     *            the displayName to set
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 是否为工作流模块
     * 
     * @return
     */
    public boolean isWFContribution() {
        // 必须是系统级安装、名称为com.peldelia.workflow.core
        if (isSystem && name.equals(WF_CONTRIBUTION_NAME)) {
            // True only when both the system flag and the exact name match. A user-level install
            // with the same name gives false, and a null name with isSystem set throws a
            // NullPointerException.
            return true;
        }
        return false;
    }

    /**
     * Get the dependences. Each dependence split by ','.
     * 
     * @return Returns the dependences.
     */
    public String getDependences() {
        return dependences;
    }

    /**
     * Set the dependences. Format: contributionName,contributionName...
     * 
     * @param dependences
     *            The dependences to set.
     */
    public void setDependences(String dependences) {
        this.dependences = dependences;
    }

    public boolean isPatch() {
		return isPatch;
	}

	public void setPatch(boolean isPatch) {
		this.isPatch = isPatch;
	}

	@Override
    public String toString() {
        // For example, name "crm", version "1.0" and system gives "crm_1.0(system)". A null
        // version drops the suffix, giving "crm(user)".
        return this.name + (currentVersion != null ? "_" + currentVersion : "") + "("
            + (this.isSystem ? "system" : "user") + ")";
    }

    @Override
    public Object clone() {
        // Built through the constructor and setters rather than super.clone. All fields are
        // Strings or primitives, so sharing them is harmless, but any field added later must be
        // copied here too.
        ContributionModel con = new ContributionModel(this.getName());
        con.setDisplayName(this.getDisplayName());
        con.setCurrentVersion(this.getCurrentVersion());
        con.setSystem(this.isSystem);
        con.setPatch(this.isPatch);
        con.setDependences(this.getDependences());
        con.setDeployTime(this.getDeployTime());
        con.setExportTime(this.getExportTime());
        con.setWebCtxPath(this.getWebCtxPath());
        return con;
    }

    /**
     * 是否依赖指定模块
     * 
     * @param contributionName
     * @return
     */
    public boolean isDependent(String contributionName) {
        // With no dependences the model depends on nothing.
        if (dependences == null) {
            return false;
        }

        // Tokens are split on commas and trimmed, and empty tokens are skipped. For example, "a, b
        // ,c" matches "b". The match is case-sensitive, unlike compareTo.
        StringTokenizer token = new StringTokenizer(dependences, ",");

        while (token.hasMoreTokens()) {
            String conName = token.nextToken().trim();
            if (conName.equals(contributionName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 返回本模块在远程仓库中的名字
     * 
     * @return
     */
    public String getJarNameInRepository() {
        // For example, "crm" with version "1.0" gives "crm_1.0.jar". A null version becomes the
        // text "null" in the name.
        return name + "_" + currentVersion + ".jar";
    }

    /**
     * 获取可读部署时间
     * 
     * @return
     */
    public Date getReadableDeployTime() {
        // A value of zero or less means no deploy time was recorded.
        if (deployTime > 0) {
            return new Date(deployTime);
        }
        return null;
    }
    
    public Date getReadableExportTime() {
        if (exportTime > 0) {
            return new Date(exportTime);
        }
        return null;
    }
}
