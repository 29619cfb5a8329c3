/*
 * Stand-in for the host application's contribution runtime (its contribution loader and file
 * scanner), which is not part of this module. It logs each call and keeps, per application, the
 * contribution dirs and resource files it was told to load.
 */
package com.peldelia.ext.system.deploy.contribution;

import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContributionLoaderManager {

	private static Logger log = LogFactory.getLogger(ContributionLoaderManager.class);

	/** application -> (contribution dir -> "loaded" or "reloaded") */
	private static final Map<String, Map<String, String>> contributions = new HashMap<String, Map<String, String>>();

	/** application -> loaded resource files */
	private static final Map<String, Set<String>> resources = new HashMap<String, Set<String>>();

	private static final Set<String> stoppedScanners = new HashSet<String>();

	public static synchronized void stopScanner(String appName) {
		log.info("stopScanner " + appName);
		stoppedScanners.add(appName);
	}

	public static synchronized void startScanner(String appName) {
		log.info("startScanner " + appName);
		stoppedScanners.remove(appName);
	}

	public static synchronized void fireLoadNewContributionEvent(String appName, List<String> contributionDirs) {
		log.info("fireLoadNewContributionEvent " + appName + " " + contributionDirs);
		for (String dir : contributionDirs) {
			contributionsOf(appName).put(dir, "loaded");
		}
	}

	public static synchronized void fireLoadUpdatedContributionEvent(String appName, List<String> contributionDirs) {
		log.info("fireLoadUpdatedContributionEvent " + appName + " " + contributionDirs);
		for (String dir : contributionDirs) {
			contributionsOf(appName).put(dir, "reloaded");
		}
	}

	public static synchronized void fireUnloadContributionEvent(String appName, List<String> contributionDirs) {
		log.info("fireUnloadContributionEvent " + appName + " " + contributionDirs);
		for (String dir : contributionDirs) {
			contributionsOf(appName).remove(dir);
		}
	}

	public static synchronized void fireLoadResourcesEvent(String appName, List<String> files) {
		log.info("fireLoadResourcesEvent " + appName + " " + files);
		resourcesOf(appName).addAll(files);
	}

	public static synchronized void fireUnloadResourcesEvent(String appName, List<String> files) {
		log.info("fireUnloadResourcesEvent " + appName + " " + files);
		resourcesOf(appName).removeAll(files);
	}

	private static Map<String, String> contributionsOf(String appName) {
		Map<String, String> map = contributions.get(appName);
		if (map == null) {
			map = new LinkedHashMap<String, String>();
			contributions.put(appName, map);
		}
		return map;
	}

	private static Set<String> resourcesOf(String appName) {
		Set<String> set = resources.get(appName);
		if (set == null) {
			set = new HashSet<String>();
			resources.put(appName, set);
		}
		return set;
	}
}
