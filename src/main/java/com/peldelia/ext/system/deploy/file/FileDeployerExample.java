/*
 * Command-line example that builds a ProjectDeployConfig from three arguments. It hands
 * FileDeployerHelper an action that collects the project's contributions, deploys them in one
 * call, deploys the exf files and prints the new and updated contribution folders.
 */
package com.peldelia.ext.system.deploy.file;

import com.allavan.internal.system.deploy.ApplicationHelper;
import com.allavan.internal.system.deploy.ContributionModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Example of the IDE's part (the IDE is the host and is not in this module): it deploys a project
 * folder to the running server that the war dir's WEB-INF/.run names. The project folder holds
 * contribution folders (each with META-INF/MANIFEST.MF), and may hold eos-web/ and exf/&lt;type&gt;/.
 * 
 * Usage: FileDeployerExample &lt;war dir&gt; &lt;application name&gt; &lt;project dir&gt;
 */
public class FileDeployerExample {

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: FileDeployerExample <war dir> <application name> <project dir>");
			// Exit code 2 signals wrong usage; nothing is deployed.
			System.exit(2);
		}
		// Final so that the anonymous action can capture it.
		final File projectDir = new File(args[2]).getAbsoluteFile();
		ProjectDeployConfig prjConfig = new ProjectDeployConfig();
		prjConfig.setWarDir(new File(args[0]).getAbsolutePath());
		prjConfig.setAppName(args[1]);
		prjConfig.setProjectDir(projectDir);

		FileDeployerHelper.deploy(prjConfig, new IFileDeployAction() {
			public void execute(IFileDeployer deployer) throws Exception {
				List<ContributionDeployConfig> cfgs = new ArrayList<ContributionDeployConfig>();
				for (File dir : projectDir.listFiles()) {
					// Only folders that hold a manifest are treated as contributions; every other
					// entry is skipped.
					if (new File(dir, "META-INF/MANIFEST.MF").exists()) {
						ContributionModel con = ApplicationHelper.parseContributionModel(dir);
						ContributionDeployConfig cfg = new ContributionDeployConfig();
						cfg.setContributionName(con.getName());
						cfg.setContributionFolder(dir);
						cfg.setWebCxtPath(con.getWebCtxPath());
						cfgs.add(cfg);
					}
				}
				// All contributions go into a single deployProject call, passed as an array.
				deployer.deployProject(cfgs.toArray(new ContributionDeployConfig[cfgs.size()]), null);
				File exfDir = new File(projectDir, "exf");
				if (exfDir.isDirectory()) {
					// The exf folder is passed both as the root and as the source of its direct
					// entries.
					deployer.deployExfFiles(exfDir, exfDir.listFiles());
				}
				// Printed after both deploy steps, so the lists reflect what this run created or
				// updated.
				System.out.println("new: " + deployer.getNewContributionFolders() + " updated: "
						+ deployer.getUpdatedContributionFolders());
			}
		});
	}
}
