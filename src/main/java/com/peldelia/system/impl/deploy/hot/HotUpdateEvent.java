package com.peldelia.system.impl.deploy.hot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One batch of changes for a single application. List entries are absolute paths when warDir is
 * set, else paths relative to the server home. A null or empty list means that category is skipped.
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
	List<String> newContributions = new ArrayList<String>();
	List<String> updatedContributions = new ArrayList<String>();
	List<String> removedContributions = new ArrayList<String>();
	List<String> updatedFiles = new ArrayList<String>();
	List<String> removedFiles = new ArrayList<String>();
	/**
	 * The web application dir the changes belong to.
	 */
	String warDir;
	/**
	 * Exf files by exf type (the first path segment below the exf root).
	 */
	Map<String, List<String>> newExfFiles = new HashMap<String, List<String>>();
	Map<String, List<String>> updatedExfFiles = new HashMap<String, List<String>>();
	Map<String, List<String>> removedExfFiles = new HashMap<String, List<String>>();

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

	public String getWarDir() {
		return warDir;
	}

	public void setWarDir(String warDir) {
		this.warDir = warDir;
	}

	public void addNewExfFile(String exfType, String path) {
		addExfFile(newExfFiles, exfType, path);
	}

	public void addUpdatedExfFile(String exfType, String path) {
		addExfFile(updatedExfFiles, exfType, path);
	}

	public void addRemovedExfFile(String exfType, String path) {
		addExfFile(removedExfFiles, exfType, path);
	}

	private static void addExfFile(Map<String, List<String>> exfFiles, String exfType, String path) {
		List<String> paths = exfFiles.get(exfType);
		if (paths == null) {
			paths = new ArrayList<String>();
			exfFiles.put(exfType, paths);
		}
		paths.add(path);
	}

	/**
	 * @return the new exf files by exf type
	 */
	public Map<String, List<String>> getNewExfFiles() {
		return newExfFiles;
	}

	/**
	 * @return the updated exf files by exf type
	 */
	public Map<String, List<String>> getUpdatedExfFiles() {
		return updatedExfFiles;
	}

	/**
	 * @return the removed exf files by exf type
	 */
	public Map<String, List<String>> getRemovedExfFiles() {
		return removedExfFiles;
	}

	/**
	 * @return true when any contribution, file or exf file changed
	 */
	public boolean isNeedHotUpdate() {
		return isNotEmpty(newContributions) || isNotEmpty(updatedContributions)
				|| isNotEmpty(removedContributions) || isNotEmpty(updatedFiles)
				|| isNotEmpty(removedFiles) || !newExfFiles.isEmpty()
				|| !updatedExfFiles.isEmpty() || !removedExfFiles.isEmpty();
	}

	private static boolean isNotEmpty(List<String> list) {
		return list != null && list.size() > 0;
	}
}
