/*
 * Contract for deploying or removing a project's files according to a ProjectDeployConfig,
 * filtered by a FileFilter. One pair of overloads lets the implementation find the files, and the
 * other takes an explicit File array. All four methods may throw any Exception.
 */
package com.peldelia.ext.system.deploy.file;

import java.io.File;
import java.io.FileFilter;

public interface IFolderDeployer {

    public void deploy(ProjectDeployConfig config, FileFilter fileFilter) throws Exception;

    public void remove(ProjectDeployConfig config, FileFilter fileFilter) throws Exception;

    public void deploy(ProjectDeployConfig config, File[] allFiles, FileFilter fileFilter)
            throws Exception;

    public void remove(ProjectDeployConfig config, File[] allFiles, FileFilter fileFilter)
            throws Exception;
}
