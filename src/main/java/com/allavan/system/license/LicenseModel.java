/*
 * Plain holder for one license file and the product family, version, edition and in-use flag set
 * through its setters. Instances sort by the file's name alone.
 */
package com.allavan.system.license;

import java.io.File;
import java.io.Serializable;

/**
 * A license file of the license directory, as listed by LicenseManager. Ordered by file name.
 */
public class LicenseModel implements Serializable, Comparable<LicenseModel> {
    private static final long serialVersionUID = -3390123017352780915L;

    /**
     * Nothing guards this field, and compareTo reads it on both sides, so it must be set before
     * instances are sorted.
     */
    private File licenseFile;

    private String productFamily;

    // license-group 的 release 属性
    private String version;

    private String edition;

    // 是否为正在使用的license
    private boolean inUse;

    public File getLicenseFile() {
        return licenseFile;
    }

    public void setLicenseFile(File licenseFile) {
        this.licenseFile = licenseFile;
    }

    public String getProductFamily() {
        return productFamily;
    }

    public void setProductFamily(String productFamily) {
        this.productFamily = productFamily;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public boolean isInUse() {
        return inUse;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public int compareTo(LicenseModel o) {
        // Compares only file names, case-sensitively, so same-named files in different directories
        // sort as equal. A null licenseFile on either side throws NullPointerException.
        return licenseFile.getName().compareTo(o.licenseFile.getName());
    }
}
