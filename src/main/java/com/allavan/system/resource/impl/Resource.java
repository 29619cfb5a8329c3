package com.allavan.system.resource.impl;

import com.allavan.system.resource.IApplication;
import com.allavan.system.resource.IFolder;
import com.allavan.system.resource.IModule;
import com.allavan.system.resource.IResource;

import java.io.File;

/**
 * Resource
 * <p>
 * 
 * @see IResource
 */
public class Resource implements IResource {

    /**
     * These are copied from the parent at construction and keep the values the parent had then.
     */
    private IApplication application;

    private IModule module;

    private String path;

    private String fullPath;

    private IFolder parent;

    private String name;

    /**
     * Constructor
     * 
     * @param parent 父目录
     * @param resourceName 资源名称
     */
    public Resource(IFolder parent, String resourceName) {

        this.parent = parent;
        this.name = resourceName;
        // parent must not be null: it is dereferenced here and again when path is built.
        this.fullPath = new File(parent.getFullPath(), resourceName).getPath();

        if (null != parent) {
            setApplication(parent.getApplication());
            // Stays null for resources directly under an application, because the application sets
            // no module.
            if (null != parent.getModule()) {
                setModule(parent.getModule());
            }

        }

        // A child path is parent path + "/" + name, e.g. "a.txt" under module "/m1" gives
        // "/m1/a.txt".
        path = parent.getPath() + "/" + resourceName;
    }

    protected Resource() {
        super();
    }

    /*
     * (non-Javadoc)
     * @see com.allavan.system.resource.IResource#getApplication()
     */
    public IApplication getApplication() {
        return application;
    }

    /*
     * (non-Javadoc)
     * @see com.allavan.system.resource.IResource#getModule()
     */
    public IModule getModule() {
        return module;
    }

    /*
     * (non-Javadoc)
     * @see com.allavan.system.resource.IResource#getPath()
     */
    public String getPath() {
        return this.path;
    }

    /**
     * Sets the application this resource belongs to.
     * @param application
     */
    protected void setApplication(IApplication application) {
        this.application = application;

    }

    /**
     * Sets the module this resource belongs to.
     * @param module
     */
    protected void setModule(IModule module) {
        this.module = module;
    }

    protected void setParent(IFolder parent) {
        this.parent = parent;

    }

    protected void setPath(String path) {
        this.path = path;
    }

    /*
     * (non-Javadoc)
     * @see com.allavan.system.resource.IResource#lastModify()
     */
    public long lastModify() {

        // Read from disk on each call; File.lastModified returns 0 for a missing file.
        return new File(this.getFullPath()).lastModified();
    }

    /*
     * (non-Javadoc)
     * @see com.allavan.system.resource.IResource#getParent()
     */
    public IFolder getParent() {
        return this.parent;
    }

    /*
     * (non-Javadoc)
     * @see com.allavan.system.resource.IResource#getName()
     */
    public String getName() {
        return this.name;
    }
    
    public void setName(String name){
        this.name = name;
    }

    /*
     * (non-Javadoc)
     * @see com.allavan.system.resource.IResource#getResourceType()
     */
    public int getResourceType() {
        return FILE;
    }

    /**
     * @return the fullPath
     */
    public String getFullPath() {
        return fullPath;
    }
    
    /**
     * @param fullPath the fullPath to set
     */
    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }
}
