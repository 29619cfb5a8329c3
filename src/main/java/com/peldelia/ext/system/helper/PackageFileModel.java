/*
 * Serializable bean for one file of a package: its name, its path and the PackageModel it belongs
 * to.
 */
package com.peldelia.ext.system.helper;

import java.io.Serializable;

/**
 * A file of a contribution package, as listed by ContributionHelper.
 */
public class PackageFileModel implements Serializable {
    private static final long serialVersionUID = -1755290335126478019L;

    private String name;

    private String path;

    /**
     * Back reference to the package that owns the file.
     */
    private PackageModel pkg;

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

    public PackageModel getPkg() {
        return pkg;
    }

    public void setPkg(PackageModel pkg) {
        this.pkg = pkg;
    }
}
