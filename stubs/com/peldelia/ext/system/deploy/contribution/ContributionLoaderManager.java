/*
 * Stand-in for the host application's contribution runtime (its contribution loader and file
 * scanner), which is not part of this module. It logs each call.
 */
package com.peldelia.ext.system.deploy.contribution;

import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;

import java.util.List;

public class ContributionLoaderManager {

	private static Logger log = LogFactory.getLogger(ContributionLoaderManager.class);

	public static void stopScanner(String appName) {
		log.info("stopScanner " + appName);
	}

	public static void startScanner(String appName) {
		log.info("startScanner " + appName);
	}

	public static void fireLoadNewContributionEvent(String appName, List<String> contributionDirs) {
		log.info("fireLoadNewContributionEvent " + appName + " " + contributionDirs);
	}

	public static void fireLoadUpdatedContributionEvent(String appName, List<String> contributionDirs) {
		log.info("fireLoadUpdatedContributionEvent " + appName + " " + contributionDirs);
	}

	public static void fireUnloadContributionEvent(String appName, List<String> contributionDirs) {
		log.info("fireUnloadContributionEvent " + appName + " " + contributionDirs);
	}

	public static void fireLoadResourcesEvent(String appName, List<String> files) {
		log.info("fireLoadResourcesEvent " + appName + " " + files);
	}

	public static void fireUnloadResourcesEvent(String appName, List<String> files) {
		log.info("fireUnloadResourcesEvent " + appName + " " + files);
	}
}
