package com.allavan.system.resource;

/**
 * Represents an IResource that is made of IResource's.
 * <p>
 */

public interface IFolder extends IResource {

	/**
	 * Get direct child of this folder
	 * 
	 * @return Resource children
	 */
	public IResource[] getChildren();

	/**
	 * Get a sub IFolder instance from this folder,the path can be a relative path
	 * 
	 * @param folderPath Folder path may be
	 * 
	 *        <pre>
	 *        aFolder/bFolder
	 *        aFolder/bFolder/cFolder
	 *        </pre>
	 * 
	 * @return IFolder instance
	 */
	public IFolder getFolder(String folderPath);

	/**
	 * Get a IResource instance from this folder,the path can be a relative path
	 * 
	 * @param resourcePath Resource path may be
	 * 
	 *        <pre>
	 *        aFolder/aFile
	 *        aFolder/bFolder/bFile
	 *        </pre>
	 * 
	 * @return IResource instance
	 */
	public IResource getResource(String resourcePath);
}
