/*
 * Deploys .ecd or .epd files into a named application, or undeploys named contributions from it,
 * without a running server. main parses the flags and chooses deploy (the default) or undeploy by
 * whichever of -deploy or -undeploy appears last. It then checks the counted flags, resolves
 * EOS_HOME to a canonical path and sets it as a system property. Finally it calls
 * ContributionHelper.deployContributionsOffline once per file, or undeployContributionsOffline
 * once for all names. deployUsage and undeployUsage print the two command forms.
 */
package com.peldelia.ext.system.helper;

import java.io.File;
import java.io.IOException;

public class EcdOfflineDeployerMain {

	public static void main(String[] args) {
		// With no arguments both usages are printed and parsing finds nothing, so the count check
		// below prints the deploy usage again and exits.
		if (args.length == 0) {
			System.out.println("Wrong usage, please check input correct parameters");
			deployUsage();
			undeployUsage();
		}
		boolean isDeploy = true;
		String eosHome = null;
		String filePath = null;
		String dirPath = null;
		String appName = null;
		boolean isSystem = false;
		boolean batchMode = false;
		String contributionName = null;
		boolean forceUndeploy = false;
		int argCnt = 0;
		// Each recognised flag except -deploy and -undeploy consumes the next argument. A value
		// flag given last indexes past the end, and the empty catch stops parsing there.
		try {
			for (int i=0; i<args.length; i++) {
				if ("-file".equals(args[i]) || "-dir".equals(args[i])) {
					if ("-file".equals(args[i])) {
						filePath = args[++i];
					} else {
						dirPath = args[++i];
						// -dir anywhere selects batch mode, even if -file is also given.
						batchMode = true;
					}
					argCnt++;
				} else if ("-eosHome".equals(args[i])) {
					eosHome = args[++i];
					argCnt++;
				} else if ("-appName".equals(args[i])) {
					appName = args[++i];
					argCnt++;
				} else if ("-system".equals(args[i])) {
					isSystem = Boolean.parseBoolean(args[++i]);
				} else if ("-contribution".equals(args[i])) {
					contributionName = args[++i];
					argCnt++;
				} else if ("-force".equals(args[i])) {
					// parseBoolean gives true only for "true" in any letter case, so -force and
					// -system stay false for any other value.
					forceUndeploy = Boolean.parseBoolean(args[++i]);
				} else if ("-deploy".equals(args[i])) {
					isDeploy = true;
				} else if ("-undeploy".equals(args[i])) {
					isDeploy = false;
				}
			}
		} catch (Exception e) {
			
		}
		// Deploy needs three counted flags: -file or -dir, -eosHome and -appName. Undeploy
		// needs three: -eosHome, -appName and -contribution. -system and -force are never counted.
		if (isDeploy && argCnt < 3) {
			System.out.println("Wrong usage, please check input correct parameters");
			deployUsage();
			System.exit(-1);
		} else if (!isDeploy && argCnt < 3) {
			System.out.println("Wrong usage, please check input correct parameters");
			undeployUsage();
			System.exit(-1);
		}
		// The source file or directory is checked only when deploying; undeploy reads no input
		// file.
		if (isDeploy) {
			if (batchMode) {
				if (!new File(dirPath).exists()) {
					System.err.println(dirPath+" not found.");
					System.exit(-1);
				}
			} else {
				if (!new File(filePath).exists()) {
					System.err.println(filePath+" not found.");
					System.exit(-1);
				}
			}
		}
		File eosHomeDir = new File(eosHome);
		if (!eosHomeDir.exists()) {
			System.err.println("eosHome "+eosHome+" not exists.");
			System.exit(-1);
		} else {
			try {
				// If the canonical path cannot be resolved, the stack trace is printed and the
				// path as given is kept.
				eosHome = eosHomeDir.getCanonicalPath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Set after the path is resolved and before any ContributionHelper call below.
		System.setProperty("EOS_HOME", eosHome);

		if (isDeploy) {
			if (batchMode) {
				// Two passes over the same listing deploy every .ecd file before any .epd file;
				// other files are skipped.
				File[] files = new File(dirPath).listFiles();
				for (File file : files) {
					if (file.getName().endsWith(".ecd")) {
						// A failing file is reported and the loop moves on, so batch mode ends
						// normally even when some files fail.
						try {
							ContributionHelper.deployContributionsOffline(appName, file.getAbsolutePath(), isSystem);
							System.out.println(file.getAbsolutePath()+" is deployed.");
						} catch (Exception e) {
							System.out.println(file.getAbsolutePath()+" failed to deploy.");
							e.printStackTrace();
							System.out.println();
						}
					}
				}
				for (File file : files) {
					if (file.getName().endsWith(".epd")) {
						try {
							ContributionHelper.deployContributionsOffline(appName, file.getAbsolutePath(), isSystem);
							System.out.println(file.getAbsolutePath()+" is deployed.");
						} catch (Exception e) {
							System.out.println(file.getAbsolutePath()+" failed to deploy.");
							e.printStackTrace();
							System.out.println();
						}
					}
				}
			} else {
				try {
					ContributionHelper.deployContributionsOffline(appName, filePath, isSystem);
					System.out.println(filePath+" is deployed.");
				} catch (Exception e) {
					System.out.println(filePath+" failed to deploy.");
					e.printStackTrace();
					System.out.println();
					// Unlike batch mode, a single-file failure ends the process with -1.
					System.exit(-1);
				}
			}
		} else { //undeploy
			// The counted flags do not prove -contribution was given: -undeploy -eosHome h
			// -appName a -file f also reaches argCnt 3 and ends here.
			if (contributionName == null) {
				System.err.println("-contribution parameter not set");
				System.exit(-1);
			}
			// The value of -contribution may name several contributions separated by commas.
			String[] contrNames = contributionName.split(",");
			try {
				// All names go in one call, and the -force value decides both that call's mode and
				// which success message is printed.
				ContributionHelper.undeployContributionsOffline(appName, contrNames, forceUndeploy);
				if (forceUndeploy) {
					System.out.println(contributionName+" is undeployed forcibly.");
				} else {
					System.out.println(contributionName+" is undeployed.");
				}
			} catch (Exception e) {
				System.out.println("Failed to undeploy contribution"+contributionName+".");
				e.printStackTrace();
				System.exit(-1);
			}
			
			
		}
		
	}
	
	public static void deployUsage() {
		System.out.println("\nDeploy contribution operation's Usage:\n" +
				"  com.peldelia.ext.system.helper.EcdOfflineDeployerMain -deploy -eosHome <EOS_HOME> -appName <appName> \n" +
				"\t  -file <filePath> [-system <true|false>]");
		System.out.println("  com.peldelia.ext.system.helper.EcdOfflineDeployerMain -deploy -eosHome <EOS_HOME> -appName <appName> \n" +
				"\t  -dir <dirPath> [-system <true|false>]");
		System.out.println("\nOptions descriptions:");
		System.out.println("  -deploy \n\t deploy ecd(s) or epd(s) command.");
		System.out.println("  -eosHome \n\t EOS_HOME main directory.");
		System.out.println("  -file \n\t ecd or epd file absolute path.");
		System.out.println("  -dir \n\t directory absolute path which contains ecd or epd files.");
		System.out.println("  -appName \n\t name of the application to deploy .");
		System.out.println("  -system \n\t flag indicae whether system contribution or not(user contribution),default value is false.");
	}
	
	public static void undeployUsage() {
		System.out.println("\nUndeploy contribution operation's Usage:\n" +
				"  com.peldelia.ext.system.helper.EcdOfflineDeployerMain -undeploy -eosHome <EOS_HOME> \n\t -appName <appName> -contribution <contr1,contr2,...> [-force <true|false>]");
		System.out.println("\nOptions descriptions:");
		System.out.println("  -undeploy \n\t undeploy contributions command.");
		System.out.println("  -eosHome \n\t EOS_HOME main directory.");
		System.out.println("  -appName \n\t name of the application to deploy .");
		System.out.println("  -contribution \n\t the name of contribution to undeploy,multiple names seperated by comma.");
		System.out.println("  -force \n\t (Optional)Whether undeploy contributions forcibly or not,default false.");
	}

}
