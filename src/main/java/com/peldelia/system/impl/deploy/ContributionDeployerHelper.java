/*
 * Deploys, undeploys and version-switches an application's contributions on this server, either
 * online or offline. The online work covers resource deployers, hot-update events and loader
 * unload events. Each deploy path stages zip or jar content in a timestamped temp directory and
 * copies it into the contribution working directory. It then pushes it to the application server's
 * war through a DeployClient, chosen by server type and the online flag, and deletes the temp
 * directory. Every public path except deployContributionJarOffline ends by calling
 * DomainManager.synchronizingAppDeployInfo; in startup mode 2 that call is made only when online.
 * Deploy and switch return whether the web application must be restarted, derived from the bit
 * flags returned by ContributionBuilder.
 */
package com.peldelia.system.impl.deploy;

import com.allavan.system.ServerContext;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.application.mbean.ContributionDeployModel;
import com.allavan.system.application.mbean.ContributionModel;
import com.allavan.system.exception.ApplicationDeployException;
import com.allavan.system.exception.CommonException;
import com.allavan.system.exception.ContributionDeployException;
import com.allavan.system.exception.ContributionSwitchException;
import com.allavan.system.exception.ContributionUndeployException;
import com.allavan.system.exception.ResourceNotFoundException;
import com.allavan.system.exception.ResourceSynchronizeException;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.FilenameUtil;
import com.peldelia.ext.system.deploy.contribution.ContributionLoaderManager;
import com.peldelia.ext.system.deploy.contribution.ContributionResourceDeployerManager;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.ext.system.helper.StringHelper;
import com.peldelia.ext.system.helper.SystemHelper;
import com.peldelia.system.impl.deploy.client.DeployClient;
import com.peldelia.system.impl.deploy.client.DeployClientFactory;
import com.peldelia.system.impl.deploy.hot.HotUpdateEvent;
import com.peldelia.system.impl.deploy.hot.HotUpdateQueue;
import com.peldelia.system.impl.helper.ClassFilter;
import com.peldelia.system.impl.helper.ContributionBuilder;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Manifest;

import org.apache.tools.ant.DirectoryScanner;

/**
 * -Contribution发布帮助类-
 */

public class ContributionDeployerHelper {

	/**
	 * Comma-separated Ant-style patterns for CVS, Subversion and lost+found directories, passed as
	 * the exclude argument when scanning and copying a contribution's webcontent in the offline
	 * deploy.
	 */
	private final static String CVS_FILTER = "**/CVS/**,**/.svn/**,**/lost+found/**";

	/**
	 * The class holds no other state, so every method works only from ServerContext, SystemHelper
	 * and its own arguments.
	 */
	static Logger log = LogFactory.getLogger(ContributionDeployerHelper.class);

	/**
	 * The server home is the base given to ContributionBuilder.getInstance and the same root from
	 * which the relative contribution paths in hot-update and unload events are computed.
	 */
	private static String getEosHome() {
		return ServerContext.getInstance().getServerHome();
	}

	/**
	 * The server type selects which DeployClient implementation DeployClientFactory returns.
	 */
	private static String getServerType() {
		return ServerContext.getInstance().getAppServerType();
	}

	/**
	 * 发布contribution并同步应用
	 */
	public static void deploySynchronizedContributions(ApplicationModel app,
                                                       String contributionsZipFilePath, List<ContributionModel> consToDeploy,
                                                       boolean isOnline) {
		// Rebuilds the application's war with the given contributions, pushes it through the
		// deploy client, then syncs deploy info and the ear to the repository. A null zip path is
		// rejected before anything else, while a null or empty contribution list returns without
		// touching disk.
		if (contributionsZipFilePath == null) {
			throw new IllegalArgumentException(
					"contributionsZipFilePath parameter is not set.");
		}

		if (consToDeploy == null || consToDeploy.size() == 0) {
			return;
		}

		// Each ContributionModel is wrapped in a ContributionDeployModel, because the builder's
		// extract and import calls take a list of that type.
		List<ContributionDeployModel> cons = new ArrayList<ContributionDeployModel>();
		SystemHelper syshelper = SystemHelper.getInstance();
		ContributionBuilder builder = ContributionBuilder
				.getInstance(getEosHome());

		// 准备临时目录和临时war
		String tmpDir = syshelper.getTempDir() + "/ecd"
				+ System.currentTimeMillis();
		// The war is assembled inside the temp dir as <appName>.war, next to the repositories
		// folder the zip is extracted into, so removing tmpDir clears both. Example: temp dir
		// /tmp, timestamp 1000 and app demo give /tmp/ecd1000/demo.war.
		String tmpWarDir = tmpDir + "/" + app.getName() + ".war";

		for (ContributionModel con : consToDeploy) {
			cons.add(new ContributionDeployModel(con));
		}

		log.debug("Extract and deploy contributions to temp dir.");
		// 解压contribution包
		builder.extractContributionsToDir(contributionsZipFilePath, cons, tmpDir
				+ "/repositories");

		DeployClient client = DeployClientFactory.getDeployClient(ServerContext
				.getInstance().getAppServerType(), isOnline);

		try {
			// 将Contribution导入到war包中
			builder.importAllContributionsToWorkingDir(app, cons, tmpDir,
					tmpWarDir);

			// Any failure while importing into the working war or updating the server's war is
			// wrapped in ApplicationDeployException, naming this server and the application.
			client.updateWar(app.getName(), tmpWarDir);

		} catch (Exception e) {
			throw new ApplicationDeployException(ServerContext.getInstance()
					.getServerName(), app.getName(),
					"failed to deploy contributions.", e);
		}

		// 清除临时目录和临时war
		FileHelper.rmdirCascade(tmpDir);
		log.debug(" Synchronized contributions for application "
				+ app.getName());
		// In startup mode 2 the deploy info is synced only when online, and errors are rethrown
		// unlogged. In every other mode it is synced unconditionally, and the error is logged
		// before being rethrown as ResourceSynchronizeException.
		if (ServerContext.getInstance().getStartupMode() == 2) {
			if (isOnline) {
				try {
					log.debug("Synchronizing application " + app.getName()
							+ "'s deploy info from admin server.");
					// 同步应用部署信息文件
					DomainManager.synchronizingAppDeployInfo(app.getName());
				} catch (Exception e) {
					throw new ResourceSynchronizeException("deploy info",
							"deploy.xml", null, e);
				}
			}
		} else {
			try {
				log.debug("Synchronizing application " + app.getName()
						+ "'s deploy info from repository.");
				// 同步应用部署信息文件
				DomainManager.synchronizingAppDeployInfo(app.getName());
			} catch (Exception e) {
				log.error(e);
				throw new ResourceSynchronizeException("deploy info",
						"deploy.xml", null, e);
			}
		}
		// 同步应用包
		client.synchronizeEarToRepository(app.getName());
	}

	/**
	 * 发布contribution（在线）
	 */
	public static boolean deployContributions(String appName,
			String contributionsZipFilePath,
			List<ContributionDeployModel> contributions) {
		// Convenience overload that always deploys online.
		return deployContributions(appName, contributionsZipFilePath,
				contributions, true);
	}

	/**
	 * 发布contribution（在线/离线）
	 */
	public static boolean deployContributions(String appName,
			String contributionsZipFilePath,
			List<ContributionDeployModel> contributions, boolean isOnline) {

		// Extracts the zip, copies contributions into the working dir, and pushes eos-web files
		// and lib.sys jars to the app server. Online, it then runs the resource deployers and
		// queues a hot-update event. It returns true when bit 1 of the builder's result is set,
		// when eos-web holds any jar or WEB-INF file, or when lib.sys exists.
		ContributionBuilder builder = ContributionBuilder
				.getInstance(getEosHome());
		SystemHelper syshelper = SystemHelper.getInstance();
		String managedServerName = ServerContext.getInstance().getServerName();

		if (contributionsZipFilePath == null) {
			throw new IllegalArgumentException(
					"contributionsZipFilePath parameter is not set.");
		}
		// 得到应用工作目录，记录新发布的contribution和更新发布的contribution，供热发布用
		List<String> newContributionFolders = new ArrayList<String>(1);
		List<String> updatedContributionFolders = new ArrayList<String>(1);
		if (contributions != null && contributions.size() > 0) {
			String[] contributionNames = new String[contributions.size()];
			// Online only, each contribution is classified by whether its working dir already
			// exists: existing means updated, missing means new. This runs before
			// deployContributionsToWorkingDir, so it sees the state prior to this deploy. Paths
			// are made relative to the server home for the hot-update event.
			if (isOnline) {
				for (int i = 0; i < contributions.size(); i++) {
					ContributionDeployModel con = contributions.get(i);
					contributionNames[i] = con.getName();
					File contributionDir = new File(SystemHelper.getInstance()
							.getContributionWorkingDir(appName,
									contributionNames[i], con.isSystem()));
					String relativePath = FilenameUtil.getRelativePath(
							ServerContext.getInstance().getServerHome(),
							contributionDir.getAbsolutePath());
					if (contributionDir.exists()) {
						updatedContributionFolders.add(relativePath);
					} else {
						newContributionFolders.add(relativePath);
					}
				}
			}
		}

		int ret = 0;
		// The ecd prefix plus a millisecond timestamp names this run's staging dir. Each error
		// path of the copy steps removes it before throwing, and the normal path removes it before
		// the online steps.
		String tmpDir = syshelper.getTempDir() + "/ecd"
				+ System.currentTimeMillis(); // 临时展开目录（目录名加上时间戳）

		/**
		 * 解压出contribution包到临时目录
		 */
		log.debug("Begin to extract contributions in zip to temp dir.");
		// Extraction runs even when contributions is null or empty; the builder receives the list
		// as given.
		builder.extractContributionsToDir(contributionsZipFilePath,
				contributions, tmpDir);
		log.debug("Finished extracting contributions in zip to temp dir.");
		DeployClient client = DeployClientFactory.getDeployClient(
				getServerType(), isOnline);

		if (contributions != null && contributions.size() > 0) {
			try {
				/**
				 * 拷贝到应用工作目录
				 */
				log.debug("Begin to deploy contributions to working directory from temp dir");
				// ret collects bit flags from the builder, where bit 1 requests a restart. A zero
				// result throws "deployed nothing", which the catch below also receives, so the
				// caller sees it as the cause of the working-dir failure after the temp dir is
				// removed.
				ret |= builder.deployContributionsToWorkingDir(appName,
						contributions, tmpDir, client);
				log.debug("Finished deploying contributions to working directory from temp dir");
				if (ret == 0) {
					throw new ContributionDeployException(
							managedServerName, appName, "deployed nothing.",
							null);
				}
			} catch (Exception e) {
				FileHelper.rmdirCascade(tmpDir);
				throw new ContributionDeployException(ServerContext
						.getInstance().getServerName(), appName,
						"Failed to deploy contributions to working dir.", e);
			}
		}

		/**
		 * 处理包含类文件和配置文件的contribution
		 */
		boolean needRestartApp = false;
		// Only bit 1 sets the restart flag. ret == 2 leaves it false, while ret == 1 or ret == 3
		// sets it.
		if ((ret & 2) > 0 || (ret & 1) > 0) {
			if ((ret & 1) > 0) {
				// 需要重新启动
				needRestartApp = true;
				log.debug("contribution include classes file etc.,need reload web application");
			}
		}

		try {
			String webDir = tmpDir + "/" + "eos-web"; // 更新war目录名
			// A jar anywhere in eos-web, or anything under WEB-INF, forces a restart; other web
			// files are pushed without one. Example: eos-web/WEB-INF/web.xml forces a restart,
			// while eos-web/pages/a.jsp alone does not.
			if (new File(webDir).exists()) {
				// 判断是否有jar 文件和配置文件
				DirectoryScanner ds = new DirectoryScanner();
				ds = new DirectoryScanner();
				ds.setBasedir(new File(webDir));
				ds.setIncludes(new String[] { "**/*.jar", "WEB-INF/**" });
				ds.scan();
				if (ds.getIncludedFiles().length > 0) {
					needRestartApp = true;
					log.debug("eos-web Module include classes file etc.,need reload web application");
				}
				// 更新war包
				log.debug("Begin to update war of application server");
				client.updateWar(appName, webDir);
				log.debug("Finished updating war of application server");
			}
		} catch (Exception e) {
			FileHelper.rmdirCascade(tmpDir);
			throw new ContributionDeployException(
					managedServerName,
					appName,
					"Failed to deploy web-module files to application server",
					e);
		}

		/**
		 * 处理需要添加到应用服务器系统jar包中的jar包
		 */
		try {
			// A lib.sys folder holds jars for the app server's system classpath; deploying them
			// always marks the application for restart.
			String jarsDir = tmpDir + "/" + "lib.sys"; // 系统jar目录名
			if (new File(jarsDir).exists()) {
				log.debug("Begin to update system jar of application server");
				client.deploySysJar(jarsDir, true);
				log.debug("Finished updating system jar application server");
				needRestartApp = true;
			}
		} catch (Exception e) {
			FileHelper.rmdirCascade(tmpDir);
			throw new ContributionDeployException(
					managedServerName,
					appName,
					"Failed to deploy system jar files to application server",
					e);
		}

		/**
		 * 处理完成后删除临时目录
		 */
		log.debug("Begin to remove temp dir");
		// Removing the temp dir here is possible because the online steps below read the working
		// dirs, not the staged copy.
		FileHelper.rmdirCascade(tmpDir);
		log.debug("Finished removing temp dir " + tmpDir);

		// The resource deployer and hot-update steps run only online and only for a non-empty
		// list.
		if (contributions != null && contributions.size() > 0 && isOnline) {
			/**
			 * 调用资源发布接口
			 */
			log.debug("Begin to call contribution resource deployer.");
			for (Iterator iterator = contributions.iterator(); iterator
					.hasNext();) {
				ContributionModel con = (ContributionDeployModel) iterator
						.next();
				String contributionDir = syshelper.getContributionsWorkingDir(
						appName, con.isSystem())
						+ "/" + con.getName();
				// A failure in one contribution's resource deployer is caught as Throwable and
				// logged, and does not stop the remaining contributions or the deploy.
				try {
					ContributionResourceDeployerManager.updateContribution(
							appName, con, contributionDir);
				} catch (Throwable e) {
					log
							.error(
									"Error occurs when deploying contribution's resource.",
									e);
				}
			}
			log.debug("Finished calling contribution resource deployer.");
			/**
			 * 通知应用服务框架进行热发布
			 */
			log
					.debug("Begin to hot update of contribution's running enviorment.");
			// The event carries only the non-empty folder lists, and it is handed to
			// HotUpdateQueue rather than applied in this method.
			HotUpdateEvent event = new HotUpdateEvent(appName);
			if (newContributionFolders.size() > 0) {
				event.setNewContributions(newContributionFolders);
			}
			if (updatedContributionFolders.size() > 0) {
				event.setUpdatedContributions(updatedContributionFolders);
			}
			HotUpdateQueue.addEventToQueue(event);
			log
					.debug("Finished hot updating of contribution's running enviorment.");
		}
		/**
		 * 同步应用部署信息文件
		 */
		log.debug("Begin to synchronze application " + appName
				+ "'s deploy info from admin server.");
		// A sync failure here throws after the files have already been deployed and the hot-update
		// event queued.
		if (ServerContext.getInstance().getStartupMode() == 2) {
			if (isOnline) {
				try {
					log.debug("Synchronizing application " + appName
							+ "'s deploy info from admin server.");
					// 同步应用部署信息文件
					DomainManager.synchronizingAppDeployInfo(appName);
				} catch (Exception e) {
					throw new ResourceSynchronizeException(managedServerName
							+ "'s deploy info", "deploy.xml", null, e);
				}
			}
		} else {
			try {
				log.debug("Synchronizing application " + appName
						+ "'s deploy info from repository.");
				// 同步应用部署信息文件
				DomainManager.synchronizingAppDeployInfo(appName);
			} catch (Exception e) {
				log.error(e);
				throw new ResourceSynchronizeException(managedServerName
						+ "'s deploy info", "deploy.xml", null, e);
			}
		}
		log.debug("Finished synchronzing application " + appName
				+ "'s deploy info from admin server.");
		return needRestartApp;
	}

	/**
	 * 卸载contribution（在线）
	 */
	public static void undeployContributions(String appName,
			List<ContributionModel> deletedContributions,
			boolean deleteWebFiles) {
		// Online overload.
		undeployContributions(appName, deletedContributions, deleteWebFiles,
				true);
	}

	/**
	 * 卸载contribution（在线/离线）
	 */
	public static void undeployContributions(String appName,
			List<ContributionModel> deletedContributions,
			boolean deleteWebFiles, boolean isOnline) {
		// A null or empty list does nothing. Otherwise the names are extracted and passed with a
		// null client, so the private overload builds one.
		if (deletedContributions == null || deletedContributions.size() == 0) {
			return;
		}
		List<String> deletedConNames = new ArrayList<String>(5);
		for (ContributionModel con : deletedContributions) {
			deletedConNames.add(con.getName());
		}
		String[] arr = new String[deletedContributions.size()];
		deletedConNames.toArray(arr);
		undeployContributions(appName, arr, deleteWebFiles, isOnline, null);
	}

	/**
	 * 卸载contribution（在线）
	 */
	public static void undeployContributions(String appName,
			String[] contributionNames, boolean deleteWebFiles) {
		// Online overload with a null client.
		undeployContributions(appName, contributionNames, deleteWebFiles, true,
				null);
	}

	/**
	 * 卸载contribution（在线/离线）
	 */
	public static void undeployContributions(String appName,
			String[] contributionNames, boolean deleteWebFiles, boolean isOnline) {
		// A null client makes the private overload create one for this online flag.
		undeployContributions(appName, contributionNames, deleteWebFiles,
				isOnline, null);
	}

	/**
	 * 卸载contribution（在线/离线）
	 */
	private static void undeployContributions(String appName,
			String[] contributionNames, boolean deleteWebFiles,
			boolean isOnline, DeployClient client) {

		// Undeploys by name in four phases. It first collects resources, web files and class files
		// while the working dirs still exist, then fires one unload event, then deletes the
		// working dirs, then deletes the collected files from the war. The collection must come
		// before deletion because it reads the working dirs. An unknown application throws
		// ResourceNotFoundException, and names missing from the runtime application are skipped in
		// both loops.
		ContributionBuilder builder = ContributionBuilder
				.getInstance(getEosHome());
		ServerContext syscontext = ServerContext.getInstance();
		String managedServerName = syscontext.getServerName();
		SystemHelper helper = SystemHelper.getInstance();
		ApplicationModel app = DeployInfoManager
				.findRuntimeServerApplication(appName);

		if (app == null) {
			throw new ResourceNotFoundException("application", appName);
		}

		List<String> contributionFolders = new ArrayList<String>(3);

		String serverType = syscontext.getAppServerType();
		// switchToVersion passes in its own client; the public overloads pass null and get one
		// built here for the server type and online flag.
		if (client == null) {
			client = DeployClientFactory.getDeployClient(serverType, isOnline);
		}

		// 收集应该在war中删除的web文件（相对于war根目录的文件路径）
		List<String> deletedWebfilesRelativePaths = new ArrayList<String>();
		boolean hasWebFilesToDelete = false;

		for (String conName : contributionNames) {
			ContributionModel con = app.getContribution(conName);
			if (con == null) {
				continue;
			}
			// Online only, the resource deployer's removal runs first, and its failures are logged
			// without stopping the undeploy.
			if (isOnline) {
				// 调用资源清除接口
				String contributionDir = SystemHelper.getInstance()
						.getContributionsWorkingDir(appName, con.isSystem())
						+ "/" + con.getName();
				try {
					ContributionResourceDeployerManager.removeContribution(
							appName, con, contributionDir);
				} catch (Throwable e) {
					log
							.error(
									"Error occurs when undeploying contribution's resource.",
									e);
				}
			}
			// Files under the contribution's _webcontent are listed only when deleteWebFiles is
			// true.
			if (deleteWebFiles) {
				// web 资源 _webcontent web文件
				String _webcontentDir = helper.getContributionWorkingDir(
						appName, conName, con.isSystem())
						+ "/"
						+ "_webcontent";

				List<File> filesToDelete = FileHelper.listDirAndFiles(
						new File(_webcontentDir), null);
				if (filesToDelete.size() > 0) {
					for (File file : filesToDelete) {
						deletedWebfilesRelativePaths.add(FilenameUtil
								.getRelativePath(_webcontentDir, file
										.getAbsolutePath()));
					}
					hasWebFilesToDelete = true;
					log
							.debug("Contribution "
									+ conName
									+ "'s related web files will be deleted from war dir");
				}
			}
			// 查找Contribution class 文件
			File conDir = new File(helper.getContributionWorkingDir(
					appName, conName, con.isSystem()));
			// Class files are collected whatever deleteWebFiles says. Top-level directories other
			// than _webcontent, lib and META-INF are searched with ClassFilter through
			// FileHelper.listFiles, and top-level files are checked directly. Each path is the
			// file's path relative to the working dir, prefixed with /WEB-INF/classes, so a class
			// under com/x maps to the same package path under /WEB-INF/classes in the war.
			FileFilter filter = new ClassFilter();
			boolean foundClass = false;
			for (File rootfile : conDir.listFiles()) {
				if (rootfile.isDirectory()) {
					String dirName = rootfile.getName();
					if (dirName
							.equals("_webcontent")
							|| dirName
									.equals("lib")
							|| dirName
									.equals("META-INF")) {
						continue;
					}
					List<File> classFiles = FileHelper.listFiles(rootfile,
							filter);
					if (classFiles.size() > 0) {
						foundClass = true;
						for (File file : classFiles) {
							deletedWebfilesRelativePaths
									.add("/WEB-INF/classes"
											+ FilenameUtil
													.getRelativePath(conDir
															.getAbsolutePath(),
															file
																	.getAbsolutePath()));
						}
						hasWebFilesToDelete = true;
					}

				} else {
					if (filter.accept(rootfile)) {
						foundClass = true;
						deletedWebfilesRelativePaths.add("/WEB-INF/classes"
								+ FilenameUtil.getRelativePath(conDir
										.getAbsolutePath(), rootfile
										.getAbsolutePath()));
					}
				}
			}
			if (foundClass) {
				log
						.debug("Contribution "
								+ conName
								+ "'s related class files will be deleted from war dir");
				hasWebFilesToDelete = true;
			}
			// Online only, unload-event paths are made relative to the server home, the same form
			// used for hot-update events.
			if (isOnline) {
				String path = SystemHelper.getInstance()
						.getContributionWorkingDir(appName, conName,
								con.isSystem());
				String relativePath = FilenameUtil.getRelativePath(
						ServerContext.getInstance().getServerHome(), path);
				contributionFolders.add(relativePath);
			}
		}
		// A single unload event covers every contribution found. It is fired before the working
		// dirs are deleted, and its failures are only logged as warnings.
		if (isOnline) {
			// 从应用服务框架中卸载
			if (contributionFolders.size() > 0) {
				try {
					ContributionLoaderManager.fireUnloadContributionEvent(
							appName, contributionFolders);
				} catch (Throwable e) {
					log.warn(e);
				}
			}
		}

		// 从工作目录中删除
		for (String conName : contributionNames) {
			// Each contribution is deleted separately. The first failure throws
			// ContributionUndeployException naming that contribution, so later ones stay in place
			// and the war step is not reached.
			ContributionModel con = app.getContribution(conName);
			if (con == null) {
				continue;
			}
			try {
				builder.deleteContributionsFromWorkingDir(appName, con
						.isSystem(), new String[] { conName });
				log.debug("Deleted contribution " + conName
						+ " from working directory");
			} catch (Exception e) {
				throw new ContributionUndeployException(managedServerName,
						appName, conName,
						"Fails to delete contributions from working dir", e);
			}
		}

		// 从war包中删除web文件
		try {
			// The delete call is made even with an empty path list; hasWebFilesToDelete only
			// decides whether to log.
			client.deleteWebFilesFrowWar(appName, deletedWebfilesRelativePaths);
			if (hasWebFilesToDelete) {
				log.debug("Web files deleted from war dir");
			}
		} catch (Exception e) {
			throw new ContributionUndeployException(managedServerName, appName,
					"Fails to delete web and class files from war", e);

		}
		// 同步应用部署信息
		if (ServerContext.getInstance().getStartupMode() == 2) {
			// The same startup-mode rule as in deploy applies here, except that no error is logged
			// in either branch before rethrowing.
			if (isOnline) {
				try {
					// 同步应用部署信息文件
					DomainManager.synchronizingAppDeployInfo(appName);
				} catch (Exception e) {
					throw new ResourceSynchronizeException(managedServerName
							+ "'s deploy info", "deploy.xml", null, e);
				}
			}
		} else {
			try {
				// 同步应用部署信息文件
				DomainManager.synchronizingAppDeployInfo(appName);
			} catch (Exception e) {
				throw new ResourceSynchronizeException(managedServerName
						+ "'s deploy info", "deploy.xml", null, e);
			}
		}
	}

	/**
	 * 切换Contribution版本
	 * 
	 */
	public static boolean switchToVersion(String appName,
			ContributionDeployModel contribution, String zipFilepath) {

		// Replaces a deployed contribution with its switch version. It optionally backs up config
		// files, undeploys the old version and restores the configs. It then extracts the zip and
		// imports the base version jar and each numbered patch up to the target. Finally it runs
		// the resource deployer, pushes eos-web to the war, queues a hot-update event and syncs
		// deploy info. It returns true when any imported jar set bit 1.
		SystemHelper helper = SystemHelper.getInstance();

		ServerContext context = ServerContext.getInstance();

		// create backup and temp dir
		String tmpDir = helper.getTempDir() + "/" + System.currentTimeMillis();
		String tmpWebDir = tmpDir + "/" + "eos-web";

		FileHelper.mkdir(tmpWebDir);

		String contributionDir = helper.getContributionWorkingDir(appName,
				contribution.getName(), contribution.isSystem());
		String relativePath = FilenameUtil.getRelativePath(ServerContext
				.getInstance().getServerHome(), contributionDir);

		String realMetaDir = contributionDir + "/"
				+ "META-INF" + "/";

		// stop scanner
		ContributionLoaderManager.stopScanner(appName);

		// A single online client is created and handed to undeployContributions, so the undeploy
		// and the war update below use the same instance.
		DeployClient client = DeployClientFactory.getDeployClient(
				getServerType(), true);
		String configBakDir = null;
		// When isOverwriteConfig is false, each existing file from CONTRIBUTION_CONFIG_FILES is
		// copied out of META-INF before undeploy deletes the working dir. A copy failure aborts
		// the switch before anything is removed.
		if (!contribution.isOverwriteConfig()) {

			// backup configs if needed
			configBakDir = tmpDir + "/"
					+ "META-INF" + "/";
			FileHelper.mkdir(configBakDir);
			try {
				for (int i = 0; i < ContributionBuilder.CONTRIBUTION_CONFIG_FILES.length; i++) {
					String logConfigFile = realMetaDir
							+ ContributionBuilder.CONTRIBUTION_CONFIG_FILES[i];
					if ((new File(logConfigFile)).exists()) {
						FileHelper.copyFileToDir(logConfigFile, configBakDir,
								true, true);
						log
								.debug("Backup contribution's config files:"
										+ ContributionBuilder.CONTRIBUTION_CONFIG_FILES[i]);
					}
				}
			} catch (Exception e) {
				throw new ContributionSwitchException(context.getServerName(),
						appName, contribution.getName(), contribution
								.getSwitchVersion(),
						"Failed to backup contribution's config", e);
			}
		}

		try {
			// Any undeploy failure becomes a ContributionSwitchException; at that point the config
			// backup exists only in the temp dir.
			undeployContributions(appName,
					new String[] { contribution.getName() }, true, true, client);

			log.debug("Undeploy contribution " + contribution.getName()
					+ " of " + appName);
		} catch (Exception e) {
			throw new ContributionSwitchException(context.getServerName(),
					appName, contribution.getName(), contribution
							.getSwitchVersion(),
					"Failed to undeployed old version of contribution", e);
		}

		// restore config files
		if (configBakDir != null) {
			// The backed-up configs are written back into the contribution's META-INF before the
			// new version's jars are imported.
			FileHelper.copyFilesToDir(configBakDir, realMetaDir, true, true,
					true, "*.*", null);
			log.debug("Restore contribution config files from backup");
		}

		// build war
		ContributionBuilder builder = ContributionBuilder
				.getInstance(context.getServerHome());

		// The loop below looks for the extracted jars under tmpDir/system or tmpDir/user, named
		// name_version.jar.
		if (zipFilepath != null) {
			try {
				List<ContributionDeployModel> cons = new ArrayList<ContributionDeployModel>(
						1);
				cons.add(contribution);
				builder.extractContributionsToDir(zipFilepath, cons, tmpDir);

				log.debug("Extract contributions jar to temp dir");
			} catch (Exception e) {
				throw new ContributionSwitchException(
						context.getServerName(),
						appName,
						contribution.getName(),
						contribution.getSwitchVersion(),
						"Failed to extract contributions to tmp dir from zip", e);
			}
		}

		String bigVersion = ContributionBuilder.getBigVersion(contribution
				.getSwitchVersion());

		// ret accumulates the builder's bit flags across every imported jar.
		int ret = 0;
		// deployVersion starts at bigVersion. After each import, i grows and the next name is
		// bigVersion + "_" + i, filled to length 4 by fillLeadingZeroToLength. The loop stops when
		// that name compares greater than the switch version as a String. Example: bigVersion 2.0
		// and target 2.0_0002 import 2.0, 2.0_0001 and 2.0_0002, then stop at 2.0_0003. A missing
		// jar for any step throws.
		int i = 0;
		// 依次导入大版本及其补丁版本，直到目标版本
		for (String deployVersion = bigVersion; deployVersion
				.compareTo(contribution.getSwitchVersion()) <= 0; deployVersion = bigVersion
				+ ((i > 0) ? ("_"
						+ StringHelper.fillLeadingZeroToLength(i + "", 4)) : "")) {
			String jarPath = tmpDir
					+ (contribution.isSystem() ? "/system/"
							: "/user/")
					+ contribution.getName()
					+ "_"
					+ deployVersion
					+ ".jar";
			try {
				ret = (ret | builder.importContributionJarToWorkingDir(
						context.getServerHome(), jarPath, tmpWebDir, appName,
						contribution));
				log.debug("Import " + contribution.getName() + "_"
						+ deployVersion + ".jar into working dir");
				i++;
			} catch (Exception e) {
				throw new ContributionSwitchException(context.getServerName(),
						appName, contribution.getName(), contribution
								.getSwitchVersion(),
						"Failed to import " + jarPath + " into working dir", e);
			}
		}

		// call contribution extension deployer
		try {
			// Errors from the resource deployer are logged only; this catch takes Exception,
			// whereas deploy and undeploy catch Throwable.
			ContributionResourceDeployerManager.updateContribution(appName,
					contribution, contributionDir);
		} catch (Exception e) {
			log.error(e);
		}

		log.debug("Call contribution Resource Deployer's update method");

		boolean needRestartApp = false;

		// Bit 1 requests a restart. Either bit triggers pushing tmpDir/eos-web, created at the
		// start, to the war through the shared client.
		if ((ret & 2) > 0
				|| (ret & 1) > 0) {
			if ((ret & 1) > 0) {
				// 需要重新启动
				needRestartApp = true;
				log.debug("WebModule include jars etc.,need reload web application");
			}

			try {
				String webDir = tmpDir + "/" + "eos-web"; // 更新war目录名
				if (new File(webDir).exists()) {
					ret = 2;
					String warDir = helper.getWarDir(appName);
					client.updateWar(appName, webDir);
					log.debug("Deploy web files to " + warDir);
				}
			} catch (Exception e) {
				throw new ContributionSwitchException(context.getServerName(),
						appName, contribution.getName(), contribution
								.getSwitchVersion(),
						"Failed to deploy web-module files to application server", e);
			}
		}

		// The switched contribution's folder, relative to the server home, is reported through
		// setNewContributions of the hot-update event.
		List<String> updatedContributionFolders = new ArrayList<String>(1);
		updatedContributionFolders.add(relativePath);

		HotUpdateEvent event = new HotUpdateEvent(appName);
		event.setNewContributions(updatedContributionFolders);
		HotUpdateQueue.addEventToQueue(event);

		log.debug("Call contribution's loader to (re)load contribution");

		// clear tmp dir.
		FileHelper.rmdirCascade(tmpDir);

		// synchronize deploy info
		try {
			// Unlike the other paths, this sync runs regardless of startup mode or online state.
			DomainManager.synchronizingAppDeployInfo(appName);
		} catch (Exception e) {
			throw new ResourceSynchronizeException(context.getServerName()
					+ "'s deploy info", "deploy.xml", null, e);
		}

		return needRestartApp;
	}

	/**
	 * 离线contribution发布
	 * 
	 */
	public static ContributionModel deployContributionJarOffline(
			String jarPath, boolean isSystem, String appWorkingDir,
			String warDir) {

		// Installs one contribution jar with no deploy client, resource deployer or deploy-info
		// sync. It reads the manifest to build the model and unpacks the jar to a temp dir under
		// appWorkingDir. It copies webcontent into the war and class files from outside
		// webcontent, lib and META-INF into WEB-INF/classes. Whatever remains is copied into the
		// working dir.
		String contributionWorkingDir = null;

		Manifest manifest = null;
		try {
			// A failure to read the manifest is wrapped in CommonException before any directory is
			// created.
			manifest = ContributionBuilder.getContributionManifest(jarPath);
		} catch (Exception e) {
			throw new CommonException(e);
		}
		ContributionModel con = ContributionBuilder
				.newContributionInstance(manifest);
		// The working dir is appWorkingDir/work/system/<name> or appWorkingDir/work/user/<name>.
		// Example: appWorkingDir /apps/demo and user contribution foo give
		// /apps/demo/work/user/foo.
		if (isSystem) {
			contributionWorkingDir = appWorkingDir
					+ "/work/system/"
					+ con.getName();
		} else {
			contributionWorkingDir = appWorkingDir
					+ "/work/user/"
					+ con.getName();
		}

		// Uncompress:
		String tmpDir = appWorkingDir + "/" + System.currentTimeMillis();

		FileHelper.extractFromZipToDir(jarPath, tmpDir);

		// tmpWebBit becomes 2 only when the scan finds at least one file under webcontent.
		int tmpWebBit = 0;

		DirectoryScanner ds = new DirectoryScanner();
		ds.setBasedir(new File(tmpDir));
		ds.setIncludes(new String[] { "webcontent"
				+ "/**" });
		ds.setExcludes(new String[] { CVS_FILTER });
		ds.scan();
		if (ds.getIncludedFiles().length > 0) {
			tmpWebBit = 2;
		}

		String oldWebContentPath = tmpDir + "/"
				+ "webcontent";

		// 得到应用服务器web模块部署目录
		if (tmpWebBit == 2) {

			// After the copy, webcontent is deleted from the temp dir, so the final copy into the
			// working dir leaves it out.
			String webModulePath = warDir;

			// A leading slash is added to the context path if it is missing, so "shop" and "/shop"
			// both give warDir/shop. A null context path copies into the war root.
			if (con.getWebCtxPath() != null) {
				webModulePath = webModulePath
						+ (con.getWebCtxPath().startsWith("/")
								? con.getWebCtxPath()
								: "/" + con.getWebCtxPath());
			}

			// 拷贝到war包中
			FileHelper.copyFilesToDir(oldWebContentPath, webModulePath, true,
					true, false, null, CVS_FILTER);

			// 清除临时目录中war目录
			FileHelper.rmdirCascade(tmpDir + "/"
					+ "webcontent");
		}

		// Find out class files not under webcontent, lib and meta-inf:
		FileFilter filter = new ClassFilter();
		// Each class file is copied into warDir/WEB-INF/classes plus its directory relative to
		// tmpDir, then deleted from the temp dir, so the working dir copy ends up without those
		// class files.
		for (File rootfile : (new File(tmpDir)).listFiles()) {
			// got directory:
			if (rootfile.isDirectory()) {
				String dirName = rootfile.getName();
				if (dirName.equals("webcontent")
						|| dirName
								.equals("lib")
						|| dirName
								.equals("META-INF"))
					continue;

				List<File> classFiles = FileHelper.listFiles(rootfile, filter);
				if (classFiles.size() > 0) {
					for (File file : classFiles) {
						String relativePath = FileHelper.getDirPath(FilenameUtil
								.getRelativePath(tmpDir, file
										.getAbsolutePath()));
						// Backslashes are turned into slashes so Windows-style relative paths join
						// the war path; for example \com\x becomes /com/x.
						relativePath = StringHelper.replace(relativePath, "\\",
								"/");
						String warClassDir = warDir + "/WEB-INF/classes"
								+ relativePath;
						FileHelper.copyFileToDir(file.getAbsolutePath(),
								warClassDir);
						file.delete();
					}
				}
			} else {
				if (filter.accept(rootfile)) {
					String relativePath = FileHelper.getDirPath(FilenameUtil
							.getRelativePath(tmpDir, rootfile.getAbsolutePath()));
					relativePath = StringHelper.replace(relativePath, "\\", "/");
					String warClassDir = warDir + "/WEB-INF/classes"
							+ relativePath;
					FileHelper.copyFileToDir(rootfile.getAbsolutePath(),
							warClassDir);
					rootfile.delete();
				}
			}
		}

		// The remaining content, such as lib, META-INF and non-class files, goes to the working
		// dir. The temp dir is then removed, and the model built from the manifest is returned.
		FileHelper.copyFilesToDir(tmpDir, contributionWorkingDir, true, true,
				false, null, null);

		FileHelper.rmdirCascade(tmpDir);

		return con;

	}
}
