/*
 * Represents a directory as a Resource whose children are read eagerly from disk. The public
 * constructor loads the directory at once, and each subdirectory found becomes another Folder that
 * loads its own, so building one folder reads its whole subtree. Lookups then run in memory,
 * splitting a relative path and walking the children map one name at a time.
 */
package com.allavan.system.resource.impl;

import com.allavan.system.resource.IFolder;
import com.allavan.system.resource.IResource;
import com.allavan.system.resource.ResourceManager;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Folder
 * <p>
 */
public class Folder extends Resource implements IFolder {

	protected Map <String,IResource>children = new TreeMap<String,IResource>();
	
	public Folder(IFolder parent,String folderName) {
		
		super(parent,folderName);
		
		if(null != parent){
			this.setApplication(parent.getApplication());
		}
		
		this.loadChildren();	
	}
	
	/**
	 * Used by subclasses that set their paths themselves before calling loadChildren; it loads
	 * nothing.
	 */
	protected Folder(){
		super();
	}

	/**
	 * @see com.allavan.system.resource.IFolder#getChildren()
	 */
	public IResource[] getChildren() {
		return children.values().toArray(new IResource[children.size()]);
	}

	/**
	 * @see com.allavan.system.resource.IFolder#getFolder(java.lang.String)
	 */
	public IFolder getFolder(String folderPath) {
		
		IResource resource = getResource(folderPath);
		
		// Null is returned both when nothing is found and when the path names a plain file.
		if(!(resource instanceof IFolder)){
			return null;
		}
		
		return (IFolder)resource;

	}

	/**
	 * @see com.allavan.system.resource.IFolder#getResource(java.lang.String)
	 */
	public IResource getResource(String resourcePath) {
		
		String[] segments = ResourceManager.parsePath2Segments(resourcePath);
		
		if(segments.length < 1) return null;
		
		String childName = segments[0];
		
		IResource childResource = children.get(childName);
		
		// On the last segment the child is returned even if it is null. Otherwise the rest of the
		// path goes to the child, so "a/b/c" sends "/b/c" to child "a", and a missing or
		// non-folder child ends in null.
		if(segments.length == 1) return childResource;
		
		if(childResource instanceof IFolder){
			
			IFolder childFolder = (IFolder)childResource;
			
			String[] subSegments = new String[segments.length - 1];
			System.arraycopy(segments, 1, subSegments, 0, subSegments.length);
			return childFolder.getResource(ResourceManager.getPathFromSegments(subSegments));
		}
		
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.allavan.system.resource.impl.Resource#getResourceType()
	 */
	public int getResourceType() {
		return IResource.FOLDER;
	}

	/*
	 * Loads the files and sub folders of this folder from the file system.
	 */
	protected void loadChildren() {
		File dir = new File(getFullPath());
		
		if(!dir.exists()){
			return;
		}
		
		if(dir.isDirectory()){
			
			File[] childrenFiles = dir.listFiles();
			
			for(File file : childrenFiles){
				String name = file.getName();
				if(file.isFile()){

					Resource subFile = new Resource(this,name);
					
					children.put(name, subFile);
				}else if(file.isDirectory()){
					Folder subFolder = new Folder(this,name);
					
					children.put(name, subFolder);
				}
			}
		}
	}
	
}
