/*
 * Represents a module directory under an application, building its paths from the application
 * before loading its subtree.
 */
package com.allavan.system.resource.impl;

import com.allavan.system.resource.IApplication;
import com.allavan.system.resource.IModule;

import java.io.File;

/**
 * Module
 * 
 * @see IModule
 */

public class Module extends Folder implements IModule {

    /**
     * @param application
     * @param moduleName
     */
    public Module(IApplication application, String moduleName) {

        setParent(application);
        
        String fullPath = new File(application.getFullPath(), moduleName)
                .getPath();

        setFullPath(fullPath);

        setName(moduleName);

        setApplication(application);

        // Setting the module to itself before loadChildren lets every descendant Resource inherit
        // this module from its parent. The path becomes, for example, "/ecd", from "/" plus the
        // name.
        setModule(this);
        
        setPath(application.getPath() + moduleName);
        
        loadChildren();
    }

   

    /* (non-Javadoc)
     * @see com.allavan.system.resource.impl.Folder#getResourceType()
     */
    @Override
    public int getResourceType() {
        
        return MODULE;
    }

   
}
