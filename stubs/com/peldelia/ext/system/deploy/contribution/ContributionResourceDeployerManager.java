/*
 * Stand-in for the host application's contribution resource deployers, which are not part of this
 * module. It logs each call and keeps, per application, the contributions it was told to deploy
 * (name -> working dir).
 */
package com.peldelia.ext.system.deploy.contribution;

import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContributionResourceDeployerManager {

	private static Logger log = LogFactory.getLogger(ContributionResourceDeployerManager.class);

	/** application -> (contribution name -> contribution working dir) */
	private static final Map<String, Map<String, String>> deployed = new HashMap<String, Map<String, String>>();

	public static synchronized void deployContribution(String appName,
			com.allavan.internal.system.deploy.ContributionModel con, String contributionDir, File[] files) {
		log.info("deployContribution " + appName + " " + con + " " + contributionDir);
		deployedOf(appName).put(con.getName(), contributionDir);
	}

	public static synchronized void updateContribution(String appName,
			com.allavan.system.application.mbean.ContributionModel con, String contributionDir) {
		log.info("updateContribution " + appName + " " + con + " " + contributionDir);
		deployedOf(appName).put(con.getName(), contributionDir);
	}

	public static synchronized void removeContribution(String appName,
			com.allavan.internal.system.deploy.ContributionModel con, String contributionDir) {
		log.info("removeContribution " + appName + " " + con + " " + contributionDir);
		deployedOf(appName).remove(con.getName());
	}

	public static synchronized void removeContribution(String appName,
			com.allavan.system.application.mbean.ContributionModel con, String contributionDir) {
		log.info("removeContribution " + appName + " " + con + " " + contributionDir);
		deployedOf(appName).remove(con.getName());
	}

	private static Map<String, String> deployedOf(String appName) {
		Map<String, String> map = deployed.get(appName);
		if (map == null) {
			map = new LinkedHashMap<String, String>();
			deployed.put(appName, map);
		}
		return map;
	}
}
