package com.allavan.system.resource;

/**
 * An application is an IFolder with details for a sub-folder
 * hierarchy from the physical file system.
 * <p>
 * 注：目前仅使用文件系统，不使用数据库的实现。
 * <p>
 */

public interface IApplication extends IFolder {

	/**
	 * Gets all modules of this application.
	 * 
	 * @return Module list.
	 */
	public IModule[] getModules();

	/**
	 * Gets the module instance by name.
	 * 
	 * @param moduleName
	 * @return Module instance.
	 */
	public IModule getModule(String moduleName);
}
