/*
 * Deploys one contribution jar, or every .jar file in a directory, without a running server,
 * driven by command-line flags. main parses the flags into paths and a system flag, and requires
 * the source jar or directory to exist. It creates the working and war directories when they are
 * absent, then passes each jar to ContributionDeployerHelper.deployContributionJarOffline. For
 * each deployed jar it prints the returned contribution's name and current version.
 */
package com.peldelia.ext.system.helper;

import com.allavan.system.application.mbean.ContributionModel;
import com.peldelia.system.impl.deploy.ContributionDeployerHelper;

import java.io.File;

public class ContributionOfflineDeployerMain {
	
	public static void main(String[] args) {
		// With no arguments the usage is printed here and argCnt stays 0, so the count check below
		// prints it again and exits with status 1.
		if (args.length == 0) {
			usage();
		}
		String jarPath = null;
		String jarDirPath = null;
		String appWorkingDir = null;
		String warDir = null;
		boolean isSystem = false;
		boolean batchMode = false;
		int argCnt = 0;
		// Each recognised flag consumes the argument after it. A value flag given last indexes
		// past the end, and the empty catch then stops parsing, keeping what was read so far.
		try {
			for (int i=0; i<args.length; i++) {
				if ("-jar".equals(args[i]) || "-jarDir".equals(args[i])) {
					if ("-jar".equals(args[i])) {
						jarPath = args[++i];
					} else {
						jarDirPath = args[++i];
						// Seeing -jarDir anywhere switches to batch mode, so -jarDir wins over
						// -jar when both are given.
						batchMode = true;
					}
					argCnt++;
				} else if ("-work".equals(args[i])) {
					appWorkingDir = args[++i];
					argCnt++;
				} else if ("-war".equals(args[i])) {
					warDir = args[++i];
					argCnt++;
				} else if ("-system".equals(args[i])) {
					// -system is not counted; parseBoolean yields true only for "true" in any
					// letter case, and anything else gives false.
					isSystem = Boolean.parseBoolean(args[++i]);
				}
			}
		} catch (Exception e) {
			
		}
		// Three counted flags are needed, e.g. -jar a.jar -work /w -war /x gives argCnt 3.
		if (argCnt < 3) {
			usage();
			System.exit(1);
		}
		if (batchMode) {
			if (!new File(jarDirPath).exists()) {
				System.err.println(jarDirPath+" not found.");
				System.exit(-1);
			}
		} else {
			if (!new File(jarPath).exists()) {
				System.err.println(jarPath+" not found.");
				System.exit(-1);
			}
		}
		File workdir = new File(appWorkingDir);
		if (!workdir.exists()) {
			try {
				workdir.mkdirs();
			} catch (Exception e) {
				System.err.println(appWorkingDir+" not found.");
				System.exit(-1);
			}
		}
		File wardir = new File(warDir);
		if (!wardir.exists()) {
			try {
				wardir.mkdirs();
			} catch (Exception e) {
				System.err.println(warDir+" not found.");
				System.exit(-1);
			}
		}
		// The try wraps the whole loop, so in batch mode the first failing jar skips the remaining
		// ones and exits with -1.
		try {
			if (batchMode) {
				File[] files = new File(jarDirPath).listFiles();
				for (File file : files) {
					if (file.getName().endsWith(".jar")) {
						ContributionModel con = ContributionDeployerHelper.
							deployContributionJarOffline(file.getAbsolutePath(), isSystem, appWorkingDir, warDir);
						System.out.println("Contribution "+con.getName()+" "+con.getCurrentVersion()+" is deployed.");
					}
				}
			} else {
				ContributionModel con = ContributionDeployerHelper.
					deployContributionJarOffline(jarPath, isSystem, appWorkingDir, warDir);
				System.out.println("Contribution "+con.getName()+" "+con.getCurrentVersion()+" is deployed.");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		
	}
	
	public static void usage() {
		System.out.println("Usage: com.peldelia.ext.system.helper.ContributionOfflineDeployerMain -jar <filePath> -work <absolutePath> \n\t-war <absolutePath> [ -system <true|false> ]");
		System.out.println("       com.peldelia.ext.system.helper.ContributionOfflineDeployerMain -jarDir <dirPath> -work <absolutePath> \n\t-war <absolutePath> [ -system <true|false> ]");
		System.out.println("\nOptions descriptions:");
		System.out.println("  -jar \n\t contribution's jar file 's absolute path.");
		System.out.println("  -jarDir \n\t contribution's jar file's directory's absolute path.");
		System.out.println("  -work \n\t application's working dir's absolute path, eg. /eosserver/working/eos-default.");
		System.out.println("  -war \n\t war dir's absolute path of J2EE application in application server.");
		System.out.println("  -system \n\t (optional) flag indicae whether system contribution or not(user contribution),default value is false.");
	}
	
}
