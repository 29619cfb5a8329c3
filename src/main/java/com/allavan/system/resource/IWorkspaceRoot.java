package com.allavan.system.resource;

/**
 * A workspace root is a an IFolder with details for a sub-folder
 * hierarchy from the root of the phyiscal file system.
 *
 * <li>Root's sub-folders must be a application.</li>
 *
 */

public interface IWorkspaceRoot extends IFolder {

	/**
	 * Get root children application.
	 * 
	 * @return
	 */
	public IApplication[] getApplications();

	/**
	 * Get the application instance by app name.
	 * 
	 * @param appName Application name.
	 * 
	 * @return
	 */
	public IApplication[] getApplication(String appName);
}
