/*
 * Immutable holder for one resource deployment: a resource directory, a local directory, the
 * contribution directories and the arrays of added, updated and removed resources. Deployers read
 * it through the getters; the getters return the stored arrays themselves, so changes to an array
 * are seen by every later reader.
 */
package com.allavan.system.deploy;

import java.io.File;

/**
 * 部署上下文.
 *  
 */
public final class ExfResourceDeployContext {

    private File warDir;

    private File resourceDir;

    /**
     * Unlike the other arrays, this default is overwritten by the constructor even when null is
     * passed, so getContributionDirs can return null.
     */
    private File[] contributionDirs = new File[0];

    private File[] addedResources = new File[0];

    private File[] updatedResources = new File[0];

    private File[] removedResources = new File[0];

    /**
     * 构造方法.
     * 
     * @param resourceDir 资源目录
     * @param warDir 本地目录
     * @param contributionDirs 贡献目录
     * @param addedResources 添加资源目录
     * @param updatedResources 升级资源目录
     * @param removedResources 移除资源目录
     */
    public ExfResourceDeployContext(File resourceDir, File warDir, File[] contributionDirs, File[] addedResources,
        File[] updatedResources, File[] removedResources) {
        this.resourceDir = resourceDir;
        this.warDir = warDir;
        this.contributionDirs = contributionDirs;
        // Null change lists keep the empty-array defaults, so callers can loop over them without a
        // null check.
        if (addedResources != null) {
            this.addedResources = addedResources;
        }
        if (updatedResources != null) {
            this.updatedResources = updatedResources;
        }
        if (removedResources != null) {
            this.removedResources = removedResources;
        }
    }

    /**
     * 获取本地目录.
     * 
     * @return 本地目录
     */
    public File getWarDir() {
        return warDir;
    }

    /**
     * 获取资源本地目录.
     * 
     * @return 资源目录
     */
    public File getResourceDir() {
        return resourceDir;
    }

    /**
     * 获取贡献目录.
     * 
     * @return 贡献目录
     */
    public File[] getContributionDirs() {
        return contributionDirs;
    }

    /**
     * 获取被添加的资源.
     *  
     */
    public File[] getAddedResources() {
        return addedResources;
    }

    /**
     * 获取被移除的资源.
     *  
     */
    public File[] getRemovedResources() {
        return removedResources;
    }

    /**
     * 获取被更新的资源.
     *  
     */
    public File[] getUpdatedResources() {
        return updatedResources;
    }

}
