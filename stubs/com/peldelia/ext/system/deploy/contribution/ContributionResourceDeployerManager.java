/*
 * Stand-in for the host application's contribution resource deployers, which are not part of this
 * module. It logs each call.
 */
package com.peldelia.ext.system.deploy.contribution;

import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;

import java.io.File;

public class ContributionResourceDeployerManager {

	private static Logger log = LogFactory.getLogger(ContributionResourceDeployerManager.class);

	public static void deployContribution(String appName,
			com.allavan.internal.system.deploy.ContributionModel con, String contributionDir, File[] files) {
		log.info("deployContribution " + appName + " " + con + " " + contributionDir);
	}

	public static void updateContribution(String appName,
			com.allavan.system.application.mbean.ContributionModel con, String contributionDir) {
		log.info("updateContribution " + appName + " " + con + " " + contributionDir);
	}

	public static void removeContribution(String appName,
			com.allavan.internal.system.deploy.ContributionModel con, String contributionDir) {
		log.info("removeContribution " + appName + " " + con + " " + contributionDir);
	}

	public static void removeContribution(String appName,
			com.allavan.system.application.mbean.ContributionModel con, String contributionDir) {
		log.info("removeContribution " + appName + " " + con + " " + contributionDir);
	}
}
