/*
 * Holds the settings for deploying one contribution: its name, its source folder, a web context
 * path and a system flag, each set through a plain setter. The context path is normalized on write
 * so that it begins with a forward slash, and it reads as "/" while unset.
 */
package com.peldelia.ext.system.deploy.file;

import java.io.File;

/**
 * Contribution 发布配置
 *
 */
public final class ContributionDeployConfig {

    private String contributionName;
    private File contributionFolder; // Contribution目录
    private String webCtxPath;

    private boolean isSystem = false;

    public String getContributionName() {
        return this.contributionName;
    }

    public void setContributionName(String contributionName) {
        this.contributionName = contributionName;
    }

    public String getWebCtxPath() {
        if (this.webCtxPath == null) {
            return "/";
        }
        return this.webCtxPath;
    }

    /**
     * Trims the input and forces a leading slash. Null becomes "/", " \app " becomes "/app" (only
     * the first backslash is swapped), "app" becomes "/app", and "" becomes "/".
     */
    public void setWebCxtPath(String webCtxPath) {
        if (webCtxPath == null) {
            this.webCtxPath = "/";
        } else {
            if (webCtxPath.trim().startsWith("\\")) {
                this.webCtxPath = webCtxPath.trim().replaceFirst("\\\\", "/");
            } else if (!webCtxPath.trim().startsWith("/")) {
                this.webCtxPath = "/" + webCtxPath.trim();
            } else {
                this.webCtxPath = webCtxPath.trim();
            }
        }
    }

    public File getContributionFolder() {
        return contributionFolder;
    }

    public void setContributionFolder(File contributionFolder) {
        this.contributionFolder = contributionFolder;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public void setSystem(boolean isSystem) {
        this.isSystem = isSystem;
    }
}
