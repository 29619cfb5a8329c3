/*
 * Contract for deploying a contribution path within a named application, with a boolean result.
 */
package com.peldelia.ext.system.deploy.contribution;

public interface IExtendFolderDeployer {
    
    boolean deploy(String appName , String relativeContributionPath);
    
}
