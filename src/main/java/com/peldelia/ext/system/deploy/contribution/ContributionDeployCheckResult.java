/*
 * Serializable bean for one pre-deploy warning about a contribution. It holds the contribution
 * name, the deployed version or patch the warning concerns, and the warning text. It only carries
 * data and makes no checks of its own.
 */
package com.peldelia.ext.system.deploy.contribution;

import java.io.Serializable;

/**
 * A warning found before deploying a contribution, with the deployed version it concerns.
 */
public class ContributionDeployCheckResult implements Serializable {
    /**
     * A fixed serial version keeps results written by one build readable by another, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 3178460298853390716L;

    private String contributionName;

    /**
     * When true, patchName and patchNo describe the patch; the bean itself does not tie these
     * fields together.
     */
    private boolean patch;

    private String version;

    private String patchName;

    private String patchNo;

    private String warning;

    public String getContributionName() {
        return contributionName;
    }

    public void setContributionName(String contributionName) {
        this.contributionName = contributionName;
    }

    public boolean isPatch() {
        return patch;
    }

    public void setPatch(boolean patch) {
        this.patch = patch;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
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

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }
}
