package com.allavan.system.resource;

import java.io.Serializable;

/**
 * An entry into a module from the physical file.
 * <p>
 */

public interface IResource extends Serializable {

	/**
	 * The type constant (bit mask) indicating a file resource.
	 */
	public static final int FILE    = 0x01;

	/**
	 * The type constant (bit mask) indicating a folder resource.
	 */
	public static final int FOLDER  = 0x02;

	/**
	 * The type constant (bit mask) indicating a module resource.
	 */
	public static final int MODULE  = 0x04;

	/**
	 * The type constant (bit mask) indicating a application resource.
	 */
	public static final int APPLICATION = 0x08;
	
	/**
	 * Return the full physical file path.This path can be truncated from module's full path.
	 * 
	 * @return File path.
	 */
	public String getFullPath();

	/**
	 * Return the relative path from the root directory.This may differ between different deployed applications.
	 * Path represents a logical location.It contains no device or drive IDs,and no supression of parent or current path
	 * segments(. and ..)
	 * 
	 * @return
	 */
	public String getPath();

	/**
	 * Gets this resource's application.
	 */
	public IApplication getApplication();

	/**
	 *  Gets this resource's module.
	 *  This may be null for resources outside a module.
	 */
	public IModule getModule();

	/**
	 * Return this directory's resource type.
	 */
	public int getResourceType();

	/**
	 * Returns the directory last modify time.
	 * 
	 * @return
	 */
	public long lastModify();
	
	/**
	 * Returns a handle to this resource's parent.
	 * 
	 * @return IFolder
	 */
	public IFolder getParent();
	
	/**
	 * Returns the resource name.
	 * 
	 * @return
	 */
	public String getName();
	
}
