/*
 * Plain serializable bean naming one package of a contribution within an application: the owning
 * app and contribution names, the dotted package name and its directory path. It holds no logic,
 * and every property stays null until its setter is called.
 */
package com.peldelia.ext.system.helper;

import java.io.Serializable;

/**
 * A package (directory) of a contribution, as listed by ContributionHelper.
 */
public class PackageModel implements Serializable {
    /**
     * A fixed stream version id, so instances serialized earlier still deserialize after
     * compatible changes to the class.
     */
    private static final long serialVersionUID = 6634018375236124501L;

    private String appName;

    private String contributionName;

    // 包名, 如 com.foo.bar
    private String name;

    // 包目录: 工作目录中的路径, 或jar中的目录
    private String path;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getContributionName() {
        return contributionName;
    }

    public void setContributionName(String contributionName) {
        this.contributionName = contributionName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
