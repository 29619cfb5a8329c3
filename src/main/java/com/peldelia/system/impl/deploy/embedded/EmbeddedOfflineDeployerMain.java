/*
 * Deploys ecd and epd files offline into a web application dir through
 * EmbeddedContributionDeployerHelper. With three valid arguments it deploys once and ends;
 * otherwise it runs an interactive loop that asks for a mode, then a file or directory, then a war
 * dir. It keeps asking until the user declines to continue. main hands the work to deployEcd or
 * deployEcdsOfDir, which check or ask for their paths and then call deployEcdInternal for each
 * file. All prompts share one reader, and defaultWarDir carries the last accepted war dir into the
 * next prompt as its default.
 */
package com.peldelia.system.impl.deploy.embedded;

import com.allavan.system.application.mbean.ContributionModel;
import com.peldelia.ext.system.embedded.EmbeddedContributionDeployerHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class EmbeddedOfflineDeployerMain {
	/**
	 * Starts empty, so the first war dir prompt shows no bracketed default and a blank answer is
	 * asked again; after each accepted war dir it holds that path.
	 */
	private static String defaultWarDir = ""; //$NON-NLS-1$
	/**
	 * Mode values as typed at the prompt or passed as args[0]: "1" deploys a single file, "2"
	 * deploys every matching file in a directory.
	 */
	private final static String DEPLOY_MODE_FIEL = "1"; //$NON-NLS-1$
	private final static String DEPLOY_MODE_DIR = "2"; //$NON-NLS-1$
	/** One reader for every prompt, so input read ahead (e.g. piped answers) is not lost. */
	private final static BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

	public static void main(String[] args) {
		String path = null;
		String continueYesOrNot = "Y"; //$NON-NLS-1$
		String warDir = null;
		
		String deployMode = DEPLOY_MODE_FIEL;

		// Arguments are used only when there are exactly three of them; any other count leaves
		// path null, so the check below always turns to the prompts.
		if (args.length == 3) {
			deployMode = args[0];
			path = args[1];
			warDir = args[2];
		}

		// One bad argument, such as an unknown mode or a missing path or war dir, discards all
		// three, and everything is asked for interactively.
		if (!(deployMode.equals(DEPLOY_MODE_FIEL) || deployMode.equals(DEPLOY_MODE_DIR)) || path == null || path.length() <= 0 || !(new File(path).exists()) || warDir == null || warDir.length() <= 0 || !(new File(warDir).exists())) {
			System.out.println("Embedded Deployer:\n"); //$NON-NLS-1$
			System.out.println("There are two deploy mode:"); //$NON-NLS-1$
			System.out.println("\t1: deploy one ecd or epd file"); //$NON-NLS-1$
			System.out.println("\t2: deploy all ecds' or epds' files in a direcotry"); //$NON-NLS-1$

			while (true) {
				deployMode = prompt("\nPlease select deploy mode [1]"); //$NON-NLS-1$
				if (deployMode.trim().length() == 0) {
					deployMode = DEPLOY_MODE_FIEL;
				} else {
					while (!(deployMode.trim().equals(DEPLOY_MODE_FIEL) || deployMode.trim().equals(DEPLOY_MODE_DIR))) {
						deployMode = prompt("Invalid mode, please input again"); //$NON-NLS-1$
					}
				}

				if (deployMode.equals(DEPLOY_MODE_FIEL)) {
					// Null arguments make the deploy method prompt for both paths.
					deployEcd(null, null);
				} else {
					deployEcdsOfDir(null, null);
				}

				continueYesOrNot = prompt("\nContinue(y/n)[n]"); //$NON-NLS-1$
				if (continueYesOrNot.trim().length() > 0) {
					// Only the first character counts, so "yes" becomes "Y" and continues. A blank
					// answer stays "" and ends the loop, which makes "n" the default.
					continueYesOrNot = continueYesOrNot.substring(0, 1).toUpperCase();
				}
				if (!continueYesOrNot.equals("Y")) { //$NON-NLS-1$
					break;
				}
			}
		} else {
			if (deployMode.equals(DEPLOY_MODE_FIEL)) {
				deployEcd(path, warDir);
			} else {
				deployEcdsOfDir(path, warDir);
			}
		}

	}

	/**
	 * Deploys every .ecd file directly inside dirPath, then every .epd file, so a patch lands on its
	 * contribution; subdirectories are not searched.
	 * Supplied arguments go through the same checks as typed ones.
	 */
	private static void deployEcdsOfDir(String dirPath, String warDir) {
		boolean valid = true;
		if (dirPath == null) {
			dirPath = prompt("Please input directory's absolute path includes ecds/epds"); //$NON-NLS-1$
		}

		while (true) {
			valid = true;
			dirPath = dirPath.trim();
			if (dirPath.length() == 0) {
				dirPath = prompt("You input nothing, please input again"); //$NON-NLS-1$
				valid = false;
			} else {
				File dir = new File(dirPath.trim());
				if (!dir.exists()) {
					dirPath = prompt(dirPath + " not found! Please input again"); //$NON-NLS-1$
					valid = false;
				} else if (!dir.isDirectory()) {
					dirPath = prompt(dirPath + " is not a directory! Please input again"); //$NON-NLS-1$
					valid = false;
				}
			}

			if (valid) {
				break;
			}
		}
		dirPath = dirPath.trim();

		if (warDir == null) {
			warDir = prompt("Please input war dir's absolute path" + (defaultWarDir.trim().length() > 0 ? " [" + defaultWarDir + "]" : "")); //$NON-NLS-1$
		}

		while (true) {
			valid = true;
			warDir = warDir.trim();
			if (warDir.length() == 0) {
				// A blank answer takes the war dir used last. It is reprompted only when there is
				// no earlier one either.
				warDir = defaultWarDir;
			}
			if (warDir.length() == 0) {
				warDir = prompt("You input nothing, please input again"); //$NON-NLS-1$
				valid = false;
			} else if (warDir.indexOf("/") == -1 && warDir.indexOf("\\") == -1) { //$NON-NLS-1$
				warDir = prompt("Invalid absolute path, please input again"); //$NON-NLS-1$
				valid = false;
			} else {
				File dir = new File(warDir.trim());
				if (!dir.exists()) {
					warDir = prompt(warDir + " not found! Please input again"); //$NON-NLS-1$
					valid = false;
				} else if (!dir.isDirectory()) {
					warDir = prompt(warDir + " is not a directory! Please input again"); //$NON-NLS-1$
					valid = false;
				}
			}

			if (valid) {
				break;
			}
		}
		warDir = warDir.trim();
		defaultWarDir = warDir;

		// Within each suffix pass, files are taken in the order listFiles returns them. A file
		// whose deploy fails is reported, and the loop goes on with the rest.
		File[] files = (new File(dirPath)).listFiles();
		for (String suffix : new String[] { ".ecd", ".epd" }) { //$NON-NLS-1$ //$NON-NLS-2$
			for (File file : files) {
				if (file.getName().endsWith(suffix)) {
					deployEcdInternal(file.getAbsolutePath(), warDir);
				}
			}
		}
	}

	private static void deployEcd(String filePath, String warDir) {
		if (filePath == null) {
			filePath = prompt("Please input ecd or epd file's absolute path"); //$NON-NLS-1$
		}

		boolean valid = true;
		while (true) {
			valid = true;
			if (filePath.trim().length() == 0) {
				filePath = prompt("You input nothing, please input again"); //$NON-NLS-1$
				valid = false;
			} else if (!((filePath.indexOf("/") > -1 || filePath.indexOf("\\") > -1) && (filePath.indexOf(".ecd") > -1 || filePath.indexOf(".epd") > -1))) { //$NON-NLS-1$
				filePath = prompt("Invalid absolute path, please input again"); //$NON-NLS-1$
				valid = false;
			} else {
				File file = new File(filePath.trim());
				if (!file.exists()) {
					filePath = prompt(filePath + " not found! Please input again"); //$NON-NLS-1$
					valid = false;
				} else if (!file.isFile()) {
					filePath = prompt(filePath + " is not a file! Please input again"); //$NON-NLS-1$
					valid = false;
				}
			}

			if (valid) {
				break;
			}
		}
		filePath = filePath.trim();

		if (warDir == null) {
			warDir = prompt("Please input war dir's absolute path" + (defaultWarDir.trim().length() > 0 ? " [" + defaultWarDir + "]" : "")); //$NON-NLS-1$
		}

		while (true) {
			valid = true;
			if (warDir.length() == 0) {
				warDir = defaultWarDir;
			}
			if (warDir.trim().length() == 0) {
				warDir = prompt("You input nothing, please input again"); //$NON-NLS-1$
				valid = false;
			} else if (warDir.indexOf("/") == -1 && warDir.indexOf("\\") == -1) { //$NON-NLS-1$
				warDir = prompt("Invalid absolute path, please input again"); //$NON-NLS-1$
				valid = false;
			} else {
				File dir = new File(warDir.trim());
				if (!dir.exists()) {
					warDir = prompt(warDir + " not found! Please input again"); //$NON-NLS-1$
					valid = false;
				} else if (!dir.isDirectory()) {
					warDir = prompt(warDir + " is not a directory! Please input again"); //$NON-NLS-1$
					valid = false;
				}
			}

			if (valid) {
				break;
			}
		}
		warDir = warDir.trim();
		// Remembered so the next prompt in the interactive loop offers this dir as its default.
		defaultWarDir = warDir;

		deployEcdInternal(filePath, warDir);

	}

	private static void deployEcdInternal(String ecdPath, String warDir) {
		System.out.println("\nBegin to deploy " + ecdPath + " to application server."); //$NON-NLS-1$

		EmbeddedContributionDeployerHelper deployer = EmbeddedContributionDeployerHelper.getInstance();
		// The helper instance is initialised with the war dir again before every file, because
		// each call may target a different dir.
		deployer.init(warDir);

		ContributionModel[] deployedCons = null;
		try {
			// Each returned contribution is printed with its name and current version.
			deployedCons = deployer.deployEcdOffline(ecdPath, true);
			for (ContributionModel con : deployedCons) {
				System.out.println("Contribution " + con.getName() + " " + con.getCurrentVersion() + " is deployed."); //$NON-NLS-1$
			}
		} catch (Exception e) {
			// The failure is only printed and not rethrown, so main and the directory loop carry
			// on after a failed file.
			e.printStackTrace();
		}
	}

	/**
	 * Ends the command at end of input or on a read error, since no further answer can come.
	 */
	private static String prompt(String prompt) {
		// 从标准输入读取字符串
		System.out.print(prompt + ": "); //$NON-NLS-1$
		String s = null;
		try {
			s = in.readLine();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		if (s == null) {
			System.out.println();
			System.exit(-1);
		}
		return s;
	}
}
