/*
 * Serializable record of one contribution deployment, copied from a ContributionDeployModel:
 * deploy and export times, version, patch flag and patch name, number and description. For a
 * patch, the model's version string is split at its first underscore into version and
 * smallVersion, and getFullVersion joins them again with an underscore.
 */
package com.peldelia.ext.system.deploy.contribution;

import com.allavan.system.application.mbean.ContributionDeployModel;

import java.io.Serializable;
import java.util.Date;

public class ContributionDeployHistoryItem implements Serializable {
	private static final long serialVersionUID = 5045528053391342422L;

	private Date deployTime;

    private Date exportTime;
    
    private String version;

    private boolean isPatch = false;

    private String smallVersion;

    private String patchName;

    private String patchNo;

    private String patchDesc;

    public ContributionDeployHistoryItem() {
    }

    public ContributionDeployHistoryItem(ContributionDeployModel deployedCon) {
        // The model's times are passed to Date(long), so they are read as milliseconds since the
        // epoch.
        deployTime = new Date( deployedCon.getDeployTime() );
        exportTime = new Date( deployedCon.getExportTime() );
        isPatch = deployedCon.isPatch();
        if( isPatch ){
	        String fullVersion = deployedCon.getCurrentVersion();
	        // For example, "6.5_2.1" gives version "6.5" and smallVersion "2.1". The split uses
	        // only the first underscore, so "6.5_2_1" gives smallVersion "2_1".
	        int pos = fullVersion.indexOf("_");
	        // When there is no underscore, or the underscore is the first character, the whole
	        // string becomes version and smallVersion stays null.
	        if( pos>0 ){
	        	version = fullVersion.substring(0,pos);
	        	smallVersion = fullVersion.substring(pos+1,fullVersion.length());
	        }else{
	        	version = deployedCon.getCurrentVersion();
	        }
        }else{
        	version = deployedCon.getCurrentVersion();
        }
            
        patchName = deployedCon.getPatchName();
        patchNo = deployedCon.getPatchNo();
        patchDesc = deployedCon.getPatchDesc();
    }

    public Date getDeployTime() {
        return deployTime;
    }

    public void setDeployTime(Date deployTime) {
        this.deployTime = deployTime;
    }

    public Date getExportTime() {
        return exportTime;
    }

    public void setExportTime(Date exportTime) {
        this.exportTime = exportTime;
    }

    public boolean isPatch() {
        return isPatch;
    }

    public void setPatch(boolean isPatch) {
        this.isPatch = isPatch;
    }

    public String getPatchDesc() {
        return patchDesc;
    }

    public void setPatchDesc(String patchDesc) {
        this.patchDesc = patchDesc;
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

    public String getSmallVersion() {
        return smallVersion;
    }

    public void setSmallVersion(String smallVersion) {
        this.smallVersion = smallVersion;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFullVersion() {
        // For a non-patch item this returns the version alone. For a patch whose smallVersion is
        // null, string concatenation gives a result such as "6.5_null".
        return version + (isPatch ? "_" + smallVersion : "");
    }
}
