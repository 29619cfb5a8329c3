package com.peldelia.system.impl.deploy.file;

import java.io.Serializable;
import java.util.List;

/**
 * One batch of changes for a single application. List entries are paths relative to the server
 * home. A null or empty list means that category is skipped.
 */
public class HotUpdateEvent implements Serializable {

	private static final long serialVersionUID = 909276619610767310L;
	/**
	 * Events wait at the head of the queue until ApplicationManager reports this application as
	 * started.
	 */
	String appName;
	/**
	 * HotUpdateThread applies the lists in this order: new, updated and removed contributions,
	 * then updated and removed files.
	 */
	List<String> newContributions;
	List<String> updatedContributions;
	List<String> removedContributions;
	List<String> updatedFiles;
	List<String> removedFiles;

	/**
	 * construct method
	 */
	public HotUpdateEvent() {

	}

	/**
	 * 
	 * 构造方法
	 * 
	 * @param appName
	 */
	public HotUpdateEvent(String appName) {
		this.appName = appName;
	}

	/**
	 * @return the newContributions
	 */
	public List<String> getNewContributions() {
		return newContributions;
	}

	/**
	 * @param newContributions
	 *            the newContributions to set
	 */
	public void setNewContributions(List<String> newContributions) {
		this.newContributions = newContributions;
	}

	/**
	 * @return the removedContributions
	 */
	public List<String> getRemovedContributions() {
		return removedContributions;
	}

	/**
	 * @param removedContributions
	 *            the removedContributions to set
	 */
	public void setRemovedContributions(List<String> removedContributions) {
		this.removedContributions = removedContributions;
	}

	/**
	 * @return the removedFiles
	 */
	public List<String> getRemovedFiles() {
		return removedFiles;
	}

	/**
	 * @param removedFiles
	 *            the removedFiles to set
	 */
	public void setRemovedFiles(List<String> removedFiles) {
		this.removedFiles = removedFiles;
	}

	/**
	 * @return the updatedContributions
	 */
	public List<String> getUpdatedContributions() {
		return updatedContributions;
	}

	/**
	 * @param updatedContributions
	 *            the updatedContributions to set
	 */
	public void setUpdatedContributions(List<String> updatedContributions) {
		this.updatedContributions = updatedContributions;
	}

	/**
	 * @return the updatedFiles
	 */
	public List<String> getUpdatedFiles() {
		return updatedFiles;
	}

	/**
	 * @param updatedFiles
	 *            the updatedFiles to set
	 */
	public void setUpdatedFiles(List<String> updatedFiles) {
		this.updatedFiles = updatedFiles;
	}

	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @param appName
	 *            the appName to set
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}
}
