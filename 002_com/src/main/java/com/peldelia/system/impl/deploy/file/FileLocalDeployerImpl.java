package com.peldelia.system.impl.deploy.file;

import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.application.mbean.ContributionModel;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.FilenameUtil;
import com.allavan.system.utility.StringUtil;
import com.peldelia.ext.system.deploy.file.ContributionDeployConfig;
import com.peldelia.ext.system.deploy.file.FileDeployerHelper;
import com.peldelia.ext.system.deploy.file.IFileDeployAction;
import com.peldelia.ext.system.deploy.file.IFileDeployer;
import com.peldelia.ext.system.deploy.file.IFolderDeployer;
import com.peldelia.ext.system.deploy.file.ProjectDeployConfig;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.ext.system.helper.ObjectHelper;
import com.peldelia.ext.system.helper.StringHelper;
import com.peldelia.ext.system.helper.SystemHelper;
import com.peldelia.system.impl.deploy.DeployInfoManager;
import com.peldelia.system.impl.helper.CVSFilter;
import com.peldelia.system.impl.helper.ContributionBuilder;
import com.peldelia.system.impl.helper.FileTypeHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;

public class FileLocalDeployerImpl implements IFileDeployer {

	private static Logger log = LogFactory.getLogger(FileLocalDeployerImpl.class);
	
	/**
	 * Static and shared by all instances. It maps a top-level project folder name to the deployer
	 * for that folder, and is filled once during class initialization from
	 * META-INF/folderDeploy.properties resources.
	 */
	private static final Map<String, IFolderDeployer> deployers = new HashMap<String, IFolderDeployer>();
	private ProjectDeployConfig prjConfig;
	
	/**
	 * Reads every META-INF/folderDeploy.properties visible to this class's loader. If the class
	 * loader cannot list the resources, the error is logged and nothing is registered. A later
	 * resource replaces an earlier entry that has the same key.
	 */
	public static final void load() {
		String extConfigFile = "META-INF/folderDeploy.properties";
		Enumeration<URL> enm = null;
		try {
			enm = FileLocalDeployerImpl.class.getClassLoader().getResources(extConfigFile);
		} catch (IOException e) {
			log.error("Load file " + extConfigFile + " error.", e);
		}
		if (enm == null) {
			return;
		}
		while (enm.hasMoreElements()) {
			URL url = (URL) enm.nextElement();
			Properties properties = loadConfig(url);
			if (null == properties) {
				return;
			}
			addDeployers(properties);
		}
	}

	/**
	 * Returns null on any read or parse error. The stream is always closed, and close errors are
	 * ignored.
	 */
	private static Properties loadConfig(URL url) {
		InputStream inputStream = null;
		try {
			inputStream = url.openStream();
			Properties properties = new Properties();
			properties.load(inputStream);
			return properties;
		} catch (Exception e) {
			return null;
		} finally {
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (Exception e) {
					// nothing.
				}
			}
		}
	}
	
	/**
	 * Entries with an empty key or value are skipped. The class needs a public no-argument
	 * constructor. An instance that is not an IFolderDeployer is silently dropped, and a class
	 * that fails to load is logged without stopping the other entries.
	 */
	private static void addDeployers(Properties properties){
		Iterator iterator = properties.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			if (StringUtil.isNotNull(key) && StringUtil.isNotNull(value)) {
				try {
					Class clazz = Class.forName(value);
					Object object = clazz.newInstance();
					if (object instanceof IFolderDeployer) {
						deployers.put(key, (IFolderDeployer) object);
					}
				} catch (Exception e) {
					log.error("Load class " + value + " error.", e);
				}
			}
		}
	}
	
	public static final IFolderDeployer getFolderDeployer(String folderName) {
		return deployers.get(folderName);
	}
	
	public static final IFolderDeployer[] getFolderDeployers() {
		IFolderDeployer[] results = new IFolderDeployer[deployers.size()];
		deployers.values().toArray(results);
		return results;
	}
	
	/**
	 * Only direct subdirectories of the project dir whose names match a registered key are handed
	 * to a folder deployer. The project dir must exist, since the listing is used without a null
	 * check.
	 */
	private void deployFolders(FileFilter fileFilter) throws Exception{
		File[] files = prjConfig.getProjectDir().listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				IFolderDeployer folderDeployer = FileLocalDeployerImpl.getFolderDeployer(file.getName());
				if (null != folderDeployer) {
					folderDeployer.deploy(prjConfig, fileFilter);
				}
			}
		}
	}
	
	private void removeFolders(FileFilter fileFilter) throws Exception{
		File[] files = prjConfig.getProjectDir().listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				IFolderDeployer folderDeployer = FileLocalDeployerImpl.getFolderDeployer(file.getName());
				if (null != folderDeployer) {
					folderDeployer.remove(prjConfig, fileFilter);
				}
			}
		}
	}
	
	/**
	 * Each file is routed by the first segment of its path relative to the project dir. Files
	 * outside any registered folder are ignored.
	 */
	public void deployExtFiles(File[] files, FileFilter fileFilter) throws Exception {
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String relativePath = FilenameUtil.getRelativePath(prjConfig.getProjectDir(), file);
			String rootFolderName = FileHelper.getPrefixFromRelativePath(relativePath);
			IFolderDeployer folderDeployer = FileLocalDeployerImpl.getFolderDeployer(rootFolderName);
			if (null != folderDeployer) {
				folderDeployer.deploy(prjConfig, new File[]{file}, fileFilter);
			}
		}
	}

	public void removeExtFiles(File[] files, FileFilter fileFilter) throws Exception {
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String relativePath = FilenameUtil.getRelativePath(prjConfig.getProjectDir(), file);
			String rootFolderName = FileHelper.getPrefixFromRelativePath(relativePath);
			IFolderDeployer folderDeployer = FileLocalDeployerImpl.getFolderDeployer(rootFolderName);
			if (null != folderDeployer) {
				folderDeployer.remove(prjConfig , new File[]{file}, fileFilter);
			}
		}
	}

	/**
	 * Name and webCtxPath must be non-empty and the folder non-null. Whether the folder exists is
	 * not checked here.
	 */
	private static void checkContributionConfig(ContributionDeployConfig config) throws Exception {
		if (config == null) {
			throw new IllegalArgumentException(
					"Contribution deploy config parameter not set.");
		}
		if (config.getContributionName() == null
				|| config.getContributionName().length() == 0) {
			throw new IllegalArgumentException(
					"Contribution's name in contribution deploy config parameter not set.");
		}
		if (config.getContributionFolder() == null) {
			throw new IllegalArgumentException(
					"Contribution's folder in contribution deploy config parameter not set.");
		}
		if (config.getWebCtxPath() == null
				|| config.getWebCtxPath().length() ==0) {
			throw new IllegalArgumentException(
					"Contribution's webCtxPath in contribution deploy config parameter not set.");
		}
	}

	public FileLocalDeployerImpl(ProjectDeployConfig prjConfig) {
		this.prjConfig = prjConfig;
	}

	/**
	 * These lists hold paths relative to EOS home and act as sets: every add is guarded by a
	 * contains check. Together they form the session's reload record, which needReloadContributons
	 * reads.
	 */
	private List<String> newContributionFolders = new ArrayList<String>(0);
	private List<String> updatedContributionFolders = new ArrayList<String>(0);
	private List<String> removedContributionFolders = new ArrayList<String>(0);
	private List<String> updateFilePaths = new ArrayList<String>(0);
	private List<String> removedFilePaths = new ArrayList<String>(0);
	private Map<String, Integer> contributionFilesCount = new HashMap<String, Integer>(0);

	// register folder deployers from META-INF/folderDeploy.properties
	static {
		load();
	}

	/**
	 * 部署Contribution。
	 * 
	 * @param fileFilter
	 *            文件过滤器。若为null，则更新所有文件。
	 * @throws Exception
	 */
	public void deployContribution(ContributionDeployConfig contributionConfig,
			FileFilter fileFilter) throws Exception {
		// In local mode the application must already be registered. The check runs before anything
		// is copied.
		if (prjConfig.isLocal()
				&& DeployInfoManager.findRuntimeServerApplication(prjConfig.getAppName()) == null) {
			throw new Exception(prjConfig.getAppName() + " not found.");
		}
		checkContributionConfig(contributionConfig);
		File[] subDirs = contributionConfig.getContributionFolder().listFiles();
		// A missing or empty contribution folder returns here, before the manifest copy and before
		// the runtime registration.
		if (subDirs == null || subDirs.length <= 0) {
			return;
		}

		String contributionWorkingDir = SystemHelper.getInstance().getContributionWorkingDir(
				prjConfig.getAppName(), contributionConfig.getContributionName(),
				contributionConfig.isSystem());
		String contributionRelativePath = FilenameUtil.getRelativePath(
				prjConfig.getEosHome(), contributionWorkingDir);
		// Must be read before any file is copied, because copying creates the working dir and
		// would make every contribution look existing.
		boolean contributionExisted = new File(contributionWorkingDir).exists();
		boolean needReload = false;
		for (File file : subDirs) {
			if (file.isDirectory()) {
				log.debug("Begin to deploy contribution "
						+ contributionConfig.getContributionName() + " ...");
				try {
					if (deploySingleContributionDir(contributionConfig, file,
							fileFilter, true)) {
						needReload = true;
					}
				} catch (Exception e) {
					log.error(e);
					throw e;
				}
				log.debug("Finish to deploy contribution "
						+ contributionConfig.getContributionName()
						+ " .");
			} else {
				// Top-level files are filtered here. For directories, the filter is applied by the
				// listing inside deploySingleContributionDir.
				if (fileFilter == null || fileFilter.accept(file)) {
					try {
						if (deploySingleContributionFile(contributionConfig,
								file, true)) {
							needReload = true;
						}
					} catch (Exception e) {
						log.error(e);
						throw e;
					}
				}
			}
		}

		// 部署manifest文件
		if (!new File(contributionWorkingDir + "/META-INF/MANIFEST.MF").exists()) {
			String metaDirInWorking = contributionWorkingDir
					+ "/META-INF";
			String metaDirInProject = contributionConfig
					.getContributionFolder().getAbsolutePath()
					+ "/META-INF";
			try {
				FileHelper.copyAllFilesToDir(metaDirInProject, metaDirInWorking,
						false);
				log.debug("Copy META-INF files to " + metaDirInWorking);
				needReload = true;
			} catch (Exception e) {
				throw e;
			}
		}

		// 记录更新轨迹
		if (needReload) {
			if (contributionExisted) {
				if (!newContributionFolders
						.contains(contributionRelativePath)
						&& !updatedContributionFolders
								.contains(contributionRelativePath)) {
					updatedContributionFolders
							.add(contributionRelativePath);
				}
				if (removedContributionFolders
						.contains(contributionRelativePath)) {
					removedContributionFolders
							.remove(contributionRelativePath);
				}
			} else {
				if (removedContributionFolders
						.contains(contributionRelativePath)) {
					if (!updatedContributionFolders
							.contains(contributionRelativePath)) {
						updatedContributionFolders
								.add(contributionRelativePath);
					}
					removedContributionFolders
							.remove(contributionRelativePath);
				} else {
					if (!newContributionFolders
							.contains(contributionRelativePath)) {
						newContributionFolders
								.add(contributionRelativePath);
					}
				}
			}
		}

		// 添加契约到运行时配置
		if (this.prjConfig.isLocal()) {
			ApplicationModel app = DeployInfoManager
					.findRuntimeServerApplication(prjConfig.getAppName());
			if (app != null) {
				ContributionModel con = new ContributionModel(
						contributionConfig.getContributionName());
				con.setDisplayName(con.getName());
				con.setDeployTime(System.currentTimeMillis());
				con.setSystem(contributionConfig.isSystem());
				con.setPatch(false);
				con.setWebCtxPath(contributionConfig.getWebCtxPath());
				try {
					// Version and dependencies come from the project-side manifest, not the
					// working copy. A read failure propagates after the files have already been
					// copied.
					Manifest prop = ObjectHelper
							.readManifestFromFile(contributionConfig
									.getContributionFolder()
									+ "/META-INF/MANIFEST.MF");
					con.setCurrentVersion(ContributionBuilder
							.getContributionVersion(prop));
					con.setDependences(ContributionBuilder
							.getContributionDependences(prop));
				} catch (Exception e) {
					throw e;
				}
				app.addContribution(con);
			}
			DeployInfoManager.updateRuntimeServerApplication(app);
		}
	}

	/**
	 * 部署指定契约目录中文件。
	 * 
	 * @param contributionConfig
	 * @param file
	 * @param fileFilter
	 *            文件过滤器。若为null，则更新所有文件。
	 * @throws Exception
	 */
	public void deployContributionFile(ContributionDeployConfig contributionConfig,
			File file, FileFilter fileFilter) throws Exception {
		checkContributionConfig(contributionConfig);
		// Unlike deployContribution, this method does not check that the runtime application
		// exists. The filter applies here only to a plain file.
		if (file == null) {
			throw new IllegalArgumentException(
					"file parameter should not be null");
		}
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath()
					+ " not found.");
		}

		String contributionWorkingDir = SystemHelper.getInstance().getContributionWorkingDir(
				prjConfig.getAppName(), contributionConfig.getContributionName(),
				contributionConfig.isSystem());

		String contributionRelativePath = FilenameUtil.getRelativePath(prjConfig.getEosHome(),
				contributionWorkingDir);

		boolean needReload = false;
		boolean contributionExisted = new File(contributionWorkingDir).exists();
		if (file.isDirectory()) {
			log.debug("Begin to deploy contribution "
					+ contributionConfig.getContributionName() + "'"
					+ " dir " + file.getAbsolutePath() + "("
					+ ((fileFilter != null) ? fileFilter : "no filter")
					+ ")...");
			try {
				needReload = deploySingleContributionDir(contributionConfig,
						file, fileFilter, true);
			} catch (Exception e) {
				log.error(e);
				throw e;
			}
			log.debug("Finish to deploy contribution "
					+ contributionConfig.getContributionName() + "'"
					+ "s dir " + file.getAbsolutePath() + "("
					+ ((fileFilter != null) ? fileFilter : "no filter")
					+ ")!");
		} else {
			if (fileFilter != null && !fileFilter.accept(file)) {
				return;
			}
			try {
				needReload = deploySingleContributionFile(contributionConfig,
						file, true);
			} catch (Exception e) {
				log.error(e);
				throw e;
			}
		}

		// 部署manifest文件
		if (!new File(contributionWorkingDir + "/META-INF/MANIFEST.MF").exists()) {
			String metaDirInWorking = contributionWorkingDir
					+ "/META-INF";
			String metaDirInProject = contributionConfig
					.getContributionFolder().getAbsolutePath()
					+ "/META-INF";
			try {
				FileHelper.copyAllFilesToDir(metaDirInProject, metaDirInWorking,
						false);
				log.debug("Copy META-INF files to " + metaDirInWorking);
				needReload = true;
			} catch (Exception e) {
				throw e;
			}
		}

		// 记录更新轨迹
		if (needReload) {
			if (contributionExisted) {
				if (!newContributionFolders
						.contains(contributionRelativePath)
						&& !updatedContributionFolders
								.contains(contributionRelativePath)) {
					updatedContributionFolders
							.add(contributionRelativePath);
				}
			} else {
				if (removedContributionFolders
						.contains(contributionRelativePath)) {
					if (!updatedContributionFolders
							.contains(contributionRelativePath)) {
						updatedContributionFolders
								.add(contributionRelativePath);
					}
					removedContributionFolders
							.remove(contributionRelativePath);
				} else {
					if (!newContributionFolders
							.contains(contributionRelativePath)) {
						newContributionFolders
								.add(contributionRelativePath);
					}
				}
			}
		}
	}

	/**
	 * 部署指定的文件列表。批量部署多个文件 。
	 * 
	 * @param contributionConfig
	 * @param files
	 * @param fileFilter
	 *            文件过滤器。若为null，则更新所有文件。
	 * @throws Exception
	 */
	public void deployContributionFiles(ContributionDeployConfig contributionConfig,
			File[] files, FileFilter fileFilter) throws Exception {
		// Null or empty input returns before the config is validated.
		if (files == null || files.length == 0) {
			return;
		}
		checkContributionConfig(contributionConfig);

		// Missing files are only logged. They are then skipped, because
		// deploySingleContributionFile returns false for a file that does not exist.
		for (File file : files) {
			if (!file.exists()) {
				log.error(file.getAbsolutePath() + " not found!");
			}
		}

		String contributionWorkingDir = SystemHelper.getInstance().getContributionWorkingDir(
				prjConfig.getAppName(), contributionConfig.getContributionName(),
				contributionConfig.isSystem());
		String contributionRelativePath = FilenameUtil.getRelativePath(prjConfig.getEosHome(),
				contributionWorkingDir);
		boolean needReload = false;
		boolean contributionExisted = new File(contributionWorkingDir).exists();
		for (File file : files) {
			try {
				if (file.isDirectory()) {
					if (deploySingleContributionDir(contributionConfig, file,
							fileFilter, true)) {
						needReload = true;
					}
				} else {
					if (fileFilter == null || fileFilter.accept(file)) {
						if (deploySingleContributionFile(contributionConfig,
								file, true)) {
							needReload = true;
						}
					}
				}
			} catch (Exception e) {
				log.error(e);
				throw e;
			}
		}

		// 部署manifest文件
		if (!new File(contributionWorkingDir + "/META-INF/MANIFEST.MF").exists()) {
			String metaDirInWorking = contributionWorkingDir
					+ "/META-INF";
			String metaDirInProject = contributionConfig
					.getContributionFolder().getAbsolutePath()
					+ "/META-INF";
			try {
				FileHelper.copyAllFilesToDir(metaDirInProject, metaDirInWorking,
						false);
				needReload = true;
			} catch (Exception e) {
				throw e;
			}
		}

		// 记录更新轨迹
		if (needReload) {
			if (contributionExisted) {
				if (!newContributionFolders
						.contains(contributionRelativePath)
						&& !updatedContributionFolders
								.contains(contributionRelativePath)) {
					updatedContributionFolders
							.add(contributionRelativePath);
				}
			} else {
				if (removedContributionFolders
						.contains(contributionRelativePath)) {
					if (!updatedContributionFolders
							.contains(contributionRelativePath)) {
						updatedContributionFolders
								.add(contributionRelativePath);
					}
					removedContributionFolders
							.remove(contributionRelativePath);
				} else {
					if (!newContributionFolders
							.contains(contributionRelativePath)) {
						newContributionFolders
								.add(contributionRelativePath);
					}
				}
			}
		}
	}

	/**
	 * 部署工程所有模块。
	 * 
	 * @param contributionConfigs
	 * @param fileFilter
	 *            文件过滤器。若为null，则更新所有文件。
	 * @throws Exception
	 */
	public void deployProject(ContributionDeployConfig[] contributionConfigs,
			FileFilter fileFilter) throws Exception {
		// Deployment order: registered extension folders first, then eos-web, then the
		// contributions. A null config array deploys only the first two, and null entries are
		// skipped.
		log.debug("Begin to deploy project ...");
		// 部署其他文件夹
		deployFolders(fileFilter);
		
		// 部署web模块
		File eosWebDir = new File(
				prjConfig.getProjectDir().getAbsolutePath() + "/eos-web");
		if (eosWebDir.exists()) {
			log.debug("Begin to deploy web module");
			deployWebModule(eosWebDir, fileFilter);
		}

		// 部署契约模块
		if (contributionConfigs == null) {
			return;
		}
		for (ContributionDeployConfig config : contributionConfigs) {
			if (config == null) {
				continue;
			}
			log.debug("Begin to deploy contribution " + config.getContributionName());
			deployContribution(config, fileFilter);
		}
		log.debug("Finished to deploy project.");
	}

	/**
	 * The webcontent branch only adds creation of the "_webcontent" folder; both branches then
	 * copy every listed file the same way. Returns true if any single copy asks for a reload.
	 */
	private boolean deploySingleContributionDir(ContributionDeployConfig contributionConfig,
			File dir, FileFilter fileFilter, boolean trace) {
		String eosHome = prjConfig.getEosHome();
		String relativePath = FilenameUtil.getRelativePath(contributionConfig.getContributionFolder(),
				dir);
		// Backslashes are turned into "/" so that the "/webcontent" prefix checks also hold for
		// Windows paths.
		relativePath = StringHelper.replace(relativePath, "\\", "/");
		SystemHelper helper = SystemHelper.getInstance(eosHome);
		String contributionWorkingDir = helper.getContributionWorkingDir(
				prjConfig.getAppName(), contributionConfig.getContributionName(),
				contributionConfig.isSystem());
		boolean needReload = false;
		if (relativePath.startsWith("/webcontent/")
				|| relativePath.endsWith("/webcontent")) {
			// 处理碰到webcontent目录.我们都把它"虚拟"成一个文件夹，目录名是/_webcontent
			new File(contributionWorkingDir + "/" + "_webcontent").mkdir();
			List<File> files = FileHelper.listFiles(dir, fileFilter);
			for (File afile : files) {
				if (deploySingleContributionFile(contributionConfig, afile, trace)) {
					needReload = true;
				}
			}
		} else {
			List<File> files = FileHelper.listFiles(dir, fileFilter);
			for (File afile : files) {
				if (deploySingleContributionFile(contributionConfig, afile, trace)) {
					needReload = true;
				}
			}
		}
		return needReload;
	}

	/**
	 * Sorts a file by its directory relative to the contribution folder. Files under webcontent go
	 * to the working "_webcontent" area and to the war directory. META-INF files go to the working
	 * dir. Everything else goes to the working dir, and class files also go to WEB-INF/classes.
	 * The return value says whether this file makes a reload necessary.
	 */
	private boolean deploySingleContributionFile(ContributionDeployConfig contributionConfig,
			File file, boolean trace) {
		if (!file.exists()) {
			return false;
		}
		if (!new CVSFilter().accept(file)) {
			return false;
		}
		String relativePath = FileHelper.getDirPath(FilenameUtil.getRelativePath(
				contributionConfig.getContributionFolder(), file));
		relativePath = StringHelper.replace(relativePath, "\\", "/");
		SystemHelper helper = SystemHelper.getInstance(prjConfig.getEosHome());
		String contributionWorkingDir = helper.getContributionWorkingDir(
				prjConfig.getAppName(), contributionConfig.getContributionName(),
				contributionConfig.isSystem());

		boolean needReload = false;

		// 处理碰到webcontent目录
		if (relativePath.startsWith("/webcontent/")
				|| relativePath.endsWith("/webcontent")) {
			String webfileRelativePath = FilenameUtil.getRelativePath(
					"/webcontent", relativePath);
			// Web files live under "_webcontent" followed by webCtxPath and then the path below
			// webcontent. The same relative path is used inside the war directory.
			String toWorkingDir = contributionWorkingDir + "/" + "_webcontent" + contributionConfig.getWebCtxPath() + webfileRelativePath;
			FileHelper.copyFileToDir(file.getAbsolutePath(), toWorkingDir, true,
					false);
			log.debug("copy web file " + file.getName() + " to " + toWorkingDir);

			String toWarDir = helper.getWarDir(prjConfig.getAppName())
					+ contributionConfig.getWebCtxPath() + webfileRelativePath;
			FileHelper.copyFileToDir(file.getAbsolutePath(), toWarDir, true,
					false);
			log.debug("copy web file " + file.getName() + " to "
					+ toWarDir);

			if (trace) {
				// Only .jsp files among the web files are tracked and counted, but every web file
				// sets needReload.
				if (file.getName().endsWith(".jsp")) {
					String relativeToHomePath = FilenameUtil.getRelativePath(prjConfig
							.getEosHome(), toWorkingDir)
							+ "/" + file.getName();
					if (removedFilePaths.contains(relativeToHomePath)) {
						if (!updateFilePaths.contains(relativeToHomePath)) {
							updateFilePaths.add(relativeToHomePath);
						}
						removedFilePaths.remove(relativeToHomePath);
					} else {
						if (!updateFilePaths.contains(relativeToHomePath)) {
							updateFilePaths.add(relativeToHomePath);
						}
					}
					String contributionRelativePath = FilenameUtil
							.getRelativePath(prjConfig.getEosHome(),
									contributionWorkingDir);
					// Counts tracked copies per contribution. A file copied twice in one session
					// adds 2.
					Integer count = (Integer) contributionFilesCount
							.get(contributionRelativePath);
					if (count == null) {
						contributionFilesCount.put(contributionRelativePath,
								new Integer(1));
					} else {
						contributionFilesCount.put(contributionRelativePath,
								new Integer(count.intValue() + 1));
					}
				}

			}
			needReload = true;
		} else {
			if (relativePath.startsWith("/META-INF")
					|| relativePath.endsWith("/META-INF")) { // metainf下的文件操作
				String targetDir = contributionWorkingDir + relativePath;
				FileHelper.copyFileToDir(file.getAbsolutePath(), targetDir,
						true, false);
				log.debug("copy metainf file " + file.getAbsolutePath()
						+ " to " + targetDir);
				if (trace) {
					String relativeToHomePath = FilenameUtil.getRelativePath(
							prjConfig.getEosHome(), targetDir)
							+ "/" + file.getName();
					if (removedFilePaths.contains(relativeToHomePath)) {
						if (!updateFilePaths.contains(relativeToHomePath)) {
							updateFilePaths.add(relativeToHomePath);
						}
						removedFilePaths.remove(relativeToHomePath);
					} else {
						if (!updateFilePaths.contains(relativeToHomePath)) {
							updateFilePaths.add(relativeToHomePath);
						}
					}
					String contributionRelativePath = FilenameUtil
							.getRelativePath(prjConfig.getEosHome(),
									contributionWorkingDir);
					Integer count = (Integer) contributionFilesCount
							.get(contributionRelativePath);
					if (count == null) {
						contributionFilesCount.put(contributionRelativePath,
								new Integer(1));
					} else {
						contributionFilesCount.put(contributionRelativePath,
								new Integer(count.intValue() + 1));
					}
				}
				needReload = true;
			} else {
				String targetDir = contributionWorkingDir + relativePath;
				String relativeToHomePath = FilenameUtil.getRelativePath(
						prjConfig.getEosHome(), targetDir)
						+ "/" + file.getName();
				// A file named .eos at any depth is neither copied nor tracked. The check runs
				// before the copy on purpose.
				if (relativeToHomePath.endsWith("/.eos")) {
					return false;
				}
				FileTypeHelper fileTypeHelper = FileTypeHelper
						.getInstance(prjConfig.getEosHome());

				FileHelper.copyFileToDir(file.getAbsolutePath(), targetDir,
						true, false);
				log.debug("copy eos file " + file.getAbsolutePath()
						+ " to " + targetDir);

				// Non-EOS files are still copied but do not set needReload.
				if (fileTypeHelper.isEosFile(file.getName())) {
					if (trace) {
						if (removedFilePaths.contains(relativeToHomePath)) {
							if (!updateFilePaths.contains(relativeToHomePath)) {
								updateFilePaths.add(relativeToHomePath);
							}
							removedFilePaths.remove(relativeToHomePath);
						} else {
							if (!updateFilePaths.contains(relativeToHomePath)) {
								updateFilePaths.add(relativeToHomePath);
							}
						}
						// 更新文件统计
						String contributionRelativePath = FilenameUtil
								.getRelativePath(prjConfig.getEosHome(),
										contributionWorkingDir);
						Integer count = (Integer) contributionFilesCount
								.get(contributionRelativePath);
						if (count == null) {
							contributionFilesCount.put(contributionRelativePath,
									new Integer(1));
						} else {
							contributionFilesCount.put(contributionRelativePath,
									new Integer(count.intValue() + 1));
						}
					}
					needReload = true;
				}

				if (fileTypeHelper.isClassesFile(file.getName())) {
					String warClassDir = helper.getWarDir(prjConfig
							.getAppName())
							+ "/WEB-INF/classes" + relativePath;
					FileHelper.copyFileToDir(file.getAbsolutePath(),
							warClassDir, true, false);
					log.debug("copy class file " + file.getName() + " to "
							+ warClassDir);
				}
			}
		}

		return needReload;
	}

	private void deploySingleWebModuleDir(File webModuleDir, File dir,
			FileFilter fileFilter) {
		List<File> files = FileHelper.listFiles(dir, fileFilter);
		for (File file : files) {
			deploySingleWebModuleFile(webModuleDir, file);
		}
	}

	/**
	 * Web-module files are copied into the war directory only. They are never tracked and never
	 * trigger a reload.
	 */
	private void deploySingleWebModuleFile(File webModuleDir, File file) {
		if (!new CVSFilter().accept(file)) {
			return;
		}
		String relativePath = FileHelper.getDirPath(FilenameUtil.getRelativePath(
				webModuleDir, file));
		relativePath = StringHelper.replace(relativePath, "\\", "/");
		SystemHelper helper = SystemHelper.getInstance(prjConfig.getEosHome());
		String toDir = helper.getWarDir(prjConfig.getAppName())
				+ relativePath;
		FileHelper.copyFileToDir(file.getAbsolutePath(), toDir, true, false);
	}

	/**
	 * 部署Web模块。
	 * 
	 * @param webModuleDir
	 * @throws Exception
	 */
	public void deployWebModule(File webModuleDir) throws Exception {
		if (webModuleDir == null) {
			throw new IllegalArgumentException(
					"webModuleDir parameter should not be null");
		}
		deployWebModule(webModuleDir, null);
	}

	/**
	 * 部署Web模块。
	 * 
	 * @param webModuleDir
	 * @param filter
	 *            文件过滤器。若为null，则更新所有文件。
	 * @throws Exception
	 */
	public void deployWebModule(File webModuleDir, FileFilter filter)
			throws Exception {
		if (webModuleDir == null) {
			throw new IllegalArgumentException(
					"webModuleDir parameter should not be null");
		}
		log.debug("Begin to deploy eos-web module ("
			+ webModuleDir.getAbsolutePath() + ") ...");
		try {
			deploySingleWebModuleDir(webModuleDir, webModuleDir, filter);
		} catch (Exception e) {
			log.error(e);
			throw e;
		}
		log.debug("Finished to deploy eos-web module");
	}

	/**
	 * 部署Web模块文件。
	 * 
	 * @param webModuleDir
	 * @param file
	 * @param fileFilter
	 *            文件过滤器。若为null，则更新所有文件。
	 */
	public void deployWebModuleFile(File webModuleDir, File file,
			FileFilter fileFilter) throws Exception {
		if (webModuleDir == null) {
			throw new IllegalArgumentException(
					"webModuleDir parameter should not be null");
		}
		if (file == null) {
			throw new IllegalArgumentException(
					"file parameter should not be null");
		}
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath()
					+ " not found.");
		}
		if (file.isDirectory()) {
			try {
				deploySingleWebModuleDir(webModuleDir, file, fileFilter);
			} catch (Exception e) {
				log.error(e);
				throw e;
			}
		} else {
			if (fileFilter != null && !fileFilter.accept(file)) {
				return;
			}
			try {
				deploySingleWebModuleFile(webModuleDir, file);
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * 部署Web模块文件列表。
	 * 
	 * @param webModuleDir
	 * @param files
	 * @param fileFilter
	 *            文件过滤器。若为null，则更新所有文件。
	 * @throws Exception
	 */
	public void deployWebModuleFiles(File webModuleDir, File[] files,
			FileFilter fileFilter) throws Exception {
		if (webModuleDir == null) {
			throw new IllegalArgumentException(
					"webModuleDir parameter should not be null");
		}
		if (files == null) {
			throw new IllegalArgumentException(
					"files parameter should not be null");
		}
		if (files.length == 0) {
			return;
		}
		// All missing files are logged first. The loop below then stops with FileNotFoundException
		// at the first missing file, after deploying the ones before it.
		for (File file : files) {
			if (!file.exists()) {
				log.error(file.getAbsolutePath() + " not found!");
			}
		}
		for (File file : files) {
			deployWebModuleFile(webModuleDir, file, fileFilter);
		}
	}

	/**
	 * The key must be the contribution working dir relative to EOS home, the same form used in the
	 * tracking lists. An unknown key gives 0.
	 */
	public int getContributionDeployedFilesCount(String contributionFolder) {
		if (contributionFolder == null) {
			throw new IllegalArgumentException(
					"contributionFolder parameter should not be null");
		}
		Integer count = (Integer) contributionFilesCount.get(contributionFolder);
		if (count == null) {
			return 0;
		} else {
			return count.intValue();
		}
	}

	/**
	 * These getters return the internal lists themselves, so changes made by a caller alter the
	 * tracking state.
	 */
	public List<String> getNewContributionFolders() {
		return newContributionFolders;
	}

	public ProjectDeployConfig getProjectDeployConfig() {
		return prjConfig;
	}

	public List<String> getRemovedContributionFolders() {
		return removedContributionFolders;
	}

	public List<String> getRemovedFilePaths() {
		return removedFilePaths;
	}

	public List<String> getUpdatedContributionFolders() {
		return updatedContributionFolders;
	}

	public List<String> getUpdatedFilePaths() {
		return updateFilePaths;
	}

	/**
	 * The file counts are not taken into account, only the five tracking lists.
	 */
	public boolean needReloadContributons() {
		if (newContributionFolders.size() > 0) {
			return true;
		}
		if (updatedContributionFolders.size() > 0) {
			return true;
		}
		if (removedContributionFolders.size() > 0) {
			return true;
		}
		if (updateFilePaths.size() > 0) {
			return true;
		}
		if (removedFilePaths.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Walks the working dir rather than the project folder. A missing working dir returns early,
	 * which also skips the runtime configuration removal.
	 */
	public void removeContribution(ContributionDeployConfig contributionConfig,
			FileFilter fileFilter) throws Exception {
		checkContributionConfig(contributionConfig);

		String eosHome = prjConfig.getEosHome();
		SystemHelper helper = SystemHelper.getInstance(eosHome);
		String contributionWorkingDir = helper.getContributionWorkingDir(
				prjConfig.getAppName(), contributionConfig.getContributionName(),
				contributionConfig.isSystem());
		boolean contributionExisted = new File(contributionWorkingDir).exists();
		if (!contributionExisted) {
			return;
		}
		File[] subFiles = new File(contributionWorkingDir).listFiles();
		if (subFiles != null && subFiles.length > 0) {
			boolean trace = true;
			for (File file : subFiles) {
				String relativePath = FilenameUtil.getRelativePath(
						contributionWorkingDir, file.getAbsolutePath());
				if (file.isDirectory()) {
					try {
						log.debug("Begin to remove contribution dir "
								+ file.getName());
						removeSingleContributionDirFromWorkingDir(contributionConfig,
								relativePath, fileFilter, trace);
					} catch (Exception e) {
						log.error(e);
						throw e;
					}
				} else {
					if (fileFilter == null || fileFilter.accept(file)) {
						try {
							removeSingleContributionFileFromWorkingDir(contributionConfig,
									relativePath, trace);
						} catch (Exception e) {
							log.error(e);
							throw e;
						}
					}
				}
			}

			// 检查contribution文件夹和MANIFEST是否存在
			List<File> remainFiles = FileHelper.listFiles(new File(
					contributionWorkingDir), null);
			// The contribution counts as gone when nothing is left in its working dir or its
			// MANIFEST.MF is missing. The working dir itself is deleted only in the first case.
			if (remainFiles.size() == 0
					|| !new File(contributionWorkingDir + "/META-INF/MANIFEST.MF")
							.exists()) { // contribution被彻底删除
				String contributionRelativePath = FilenameUtil.getRelativePath(
						prjConfig.getEosHome(), contributionWorkingDir);
				// A contribution that was "new" in this session is dropped from tracking outright.
				// An "updated" one moves to "removed". Any other one is added to "removed".
				if (newContributionFolders.contains(contributionRelativePath)) {
					newContributionFolders.remove(contributionRelativePath);
				} else if (updatedContributionFolders
						.contains(contributionRelativePath)) {
					updatedContributionFolders.remove(contributionRelativePath);
					if (!removedContributionFolders
							.contains(contributionRelativePath)) {
						removedContributionFolders.add(contributionRelativePath);
					}
				} else {
					if (!removedContributionFolders
							.contains(contributionRelativePath)) {
						removedContributionFolders.add(contributionRelativePath);
					}
				}
				if (remainFiles.size() == 0) {
					FileHelper.rmdirCascade(contributionWorkingDir);
				}
			}
		}

		// 删除运行时配置
		if (fileFilter == null && prjConfig.isLocal()) {
			ApplicationModel app = DeployInfoManager
					.findRuntimeServerApplication(prjConfig.getAppName());
			if (app != null) {
				app.removeContribution(contributionConfig.getContributionName());
				DeployInfoManager.updateRuntimeServerApplication(app);
			}
		}
	}

	public void removeContributionFile(ContributionDeployConfig contributionConfig,
			File file, FileFilter fileFilter) throws Exception {
		checkContributionConfig(contributionConfig);

		if (file == null) {
			throw new IllegalArgumentException(
					"file parameter should not be null");
		}
		// A path that no longer exists in the project is resolved against the working dir instead,
		// so files deleted from the project can still be undeployed.
		if (!file.exists()) {
			this.removeUnknownContributionFile(contributionConfig, file,
					fileFilter, true);
		} else if (file.isDirectory()) {
			try {
				removeSingleContributionDir(contributionConfig, file,
						fileFilter, true);
				log.debug("Finish to remove contribution "
						+ contributionConfig.getContributionName()
						+ "'"
						+ "s dir "
						+ file.getName()
						+ "("
						+ ((fileFilter != null) ? fileFilter : "no filter")
						+ ")!");
			} catch (Exception e) {
				log.error(e);
				throw e;
			}
		} else {
			if (fileFilter != null && !fileFilter.accept(file)) {
				return;
			}
			try {
				removeSingleContributionFile(contributionConfig, file, true);
			} catch (Exception e) {
				log.error(e);
				throw e;
			}
		}
	}

	public void removeContributionFiles(ContributionDeployConfig contributionConfig,
			File[] files, FileFilter fileFilter) throws Exception {
		// Null input throws, while an empty array returns before the config is validated.
		if (files == null) {
			throw new IllegalArgumentException("files parameter is null");
		}
		if (files.length == 0) {
			return;
		}
		checkContributionConfig(contributionConfig);
		for (File file : files) {
			try {
				if (!file.exists()) {
					this.removeUnknownContributionFile(contributionConfig,
							file, fileFilter, true);
					continue;
				}
				if (file.isDirectory()) {
					removeSingleContributionDir(contributionConfig, file,
							fileFilter, true);
				} else {
					if (fileFilter == null || fileFilter.accept(file)) {
						removeSingleContributionFile(contributionConfig, file, true);
					}
				}
			} catch (Exception e) {
				log.error(e);
				throw e;
			}
		}
	}

	public void removeProject(ContributionDeployConfig[] contributionConfigs,
			FileFilter fileFilter) throws Exception {
		// Unlike deployProject, a null array is rejected here. The removal order is the reverse of
		// deployment: contributions, then eos-web, then extension folders.
		if (contributionConfigs == null) {
			throw new IllegalArgumentException(
					"contributionConfigs parameter is null");
		}

		log.debug("Finished to remove project.");

		for (ContributionDeployConfig config : contributionConfigs) {
			if (config == null) {
				continue;
			}
			log.debug("Begin to remove contribution " + config.getContributionName());
			removeContribution(config, fileFilter);
		}

		// 移除Web模块
		File eosWebDir = new File(
				prjConfig.getProjectDir().getAbsolutePath() + "/eos-web");
		if (eosWebDir.exists()) {
			log.debug("Begin to remove web module");
			removeWebModule(eosWebDir, fileFilter);
		}
		
		// 移除其他文件夹
		removeFolders(fileFilter);
		
		log.debug("Finished to remove project.");
	}

	private boolean removeSingleContributionDir(ContributionDeployConfig contributionConfig,
			File dir, FileFilter fileFilter, boolean trace) {
		String relativePath = FilenameUtil.getRelativePath(
				contributionConfig.getContributionFolder(), dir);
		relativePath = StringHelper.replace(relativePath, "\\", "/");
		return removeSingleContributionDirFromWorkingDir(contributionConfig,
				relativePath, fileFilter, trace);
	}

	/**
	 * Accepts both project-side paths ("/webcontent") and working-dir paths ("/_webcontent"). This
	 * lets it serve removeContribution, which walks the working dir, as well as
	 * removeSingleContributionDir, which walks the project.
	 */
	private boolean removeSingleContributionDirFromWorkingDir(
			ContributionDeployConfig contributionConfig, String relativePath,
			FileFilter fileFilter, boolean trace) {
		String eosHome = prjConfig.getEosHome();
		SystemHelper helper = SystemHelper.getInstance(eosHome);

		String contributionWorkingDir = helper.getContributionWorkingDir(
				prjConfig.getAppName(), contributionConfig.getContributionName(),
				contributionConfig.isSystem());
		ContributionBuilder builder = ContributionBuilder.getInstance(prjConfig
				.getEosHome());
		String warDir = helper.getWarDir(prjConfig.getAppName());

		boolean needReload = false;
		// 处理碰到webcontent目录
		if (relativePath.startsWith("/_webcontent/")
				|| relativePath.endsWith("/_webcontent")
				|| relativePath.startsWith("/webcontent/")
				|| relativePath.endsWith("/webcontent")) {
			String webfileRelativePath = null;
			if (relativePath.startsWith("/_webcontent/")
					|| relativePath.endsWith("/_webcontent")) {// working目录的路径
				webfileRelativePath = FilenameUtil.getRelativePath("/_webcontent",
						relativePath);
			}else{ // project目录的路径
				webfileRelativePath = FilenameUtil.getRelativePath("/webcontent",
						relativePath);		
			}
			String dirInWorking = null;
			if (relativePath.startsWith("/webcontent/")
					|| relativePath.startsWith("/_webcontent/")) {
				dirInWorking = contributionWorkingDir
						+ "/" + "_webcontent" + contributionConfig.getWebCtxPath()
						+ webfileRelativePath;
			} else if (relativePath.endsWith("/webcontent")
					|| relativePath.endsWith("/_webcontent")) {
				dirInWorking = contributionWorkingDir
						+ "/" + "_webcontent";
			}
			List<File> filesToDelete = FileHelper.listDirAndFiles(new File(
					dirInWorking), fileFilter);
			if (filesToDelete.size() > 0) {
				builder.deleteWebFilesFromWarDir(warDir, filesToDelete,
						contributionWorkingDir + "/" + "_webcontent");

				new File(warDir + contributionConfig.getWebCtxPath()
						+ webfileRelativePath).delete();
				log.debug("remove web dir " + relativePath + " from " + warDir);
				for (File aFile : filesToDelete) {
					aFile.delete();
					// Among web files, only .jsp files are tracked, and only they set needReload.
					if (aFile.getName().endsWith(".jsp")) {
						String relativeToHomePath = FilenameUtil
								.getRelativePath(prjConfig.getEosHome(), aFile
										.getAbsolutePath());
						if (trace) {
							if (updateFilePaths.contains(relativeToHomePath)) {
								if (!removedFilePaths
										.contains(relativeToHomePath)) {
									removedFilePaths.add(relativeToHomePath);
								}
								updateFilePaths.remove(relativeToHomePath);
							} else {
								if (!removedFilePaths
										.contains(relativeToHomePath)) {
									removedFilePaths.add(relativeToHomePath);
								}
							}
						}
						needReload = true;
					}
				}
				// File.delete removes a directory only when it is empty, so this succeeds only
				// after every entry below it has gone.
				new File(dirInWorking).delete();
				log.debug("remove web file " + relativePath + " from working dir.");
			}
		} else {
			if (relativePath.startsWith("/META-INF/")
					|| relativePath.endsWith("/META-INF")) {
				String targetDir = contributionWorkingDir + relativePath;
				List<File> filesToDelete = FileHelper.listDirAndFiles(
						new File(targetDir), fileFilter);
				for (File aFile : filesToDelete) {
					if (aFile.isFile()) {
						String relativeToHomePath = FilenameUtil
								.getRelativePath(prjConfig.getEosHome(), aFile
										.getAbsolutePath());
						if (trace) {
							if (updateFilePaths.contains(relativeToHomePath)) {
								if (!removedFilePaths
										.contains(relativeToHomePath)) {
									removedFilePaths.add(relativeToHomePath);
								}
								updateFilePaths.remove(relativeToHomePath);
							} else {
								if (!removedFilePaths
										.contains(relativeToHomePath)) {
									removedFilePaths.add(relativeToHomePath);
								}
							}
						}
						needReload = true;
					}
					aFile.delete();
				}
				new File(contributionWorkingDir + relativePath).delete();
			} else {
				// 删除war下的 classes和contribution文件夹中的文件
				// 删除war下的 classes和contribution文件夹
				String targetDir = contributionWorkingDir + relativePath;
				List<File> deletedFiles = FileHelper.listFiles(new File(
						targetDir), fileFilter);
				if (deletedFiles.size() > 0) {
					for (File afile : deletedFiles) {
						String fileRelativePath = FilenameUtil.getRelativePath(
								contributionWorkingDir, afile.getAbsolutePath());
						// Each file goes through the single-file removal, which also deletes any
						// copy under WEB-INF/classes. The directory is then listed again so that
						// whatever is left, including directories, is passed to the builder and
						// deleted.
						if (removeSingleContributionFileFromWorkingDir(
								contributionConfig, fileRelativePath, trace)) {
							needReload = true;
						}
					}
					deletedFiles = FileHelper.listDirAndFiles(
							new File(targetDir), fileFilter);
					builder.deleteClassFilesFromWarDir(warDir, deletedFiles,
							contributionWorkingDir);
					for (File afile : deletedFiles) {
						afile.delete();
					}
				}
				new File(warDir + "/WEB-INF/classes" + relativePath).delete();
				// delete the dir
				new File(targetDir).delete();
			}
		}
		return needReload;
	}

	private boolean removeSingleContributionFile(ContributionDeployConfig contributionConfig,
			File file, boolean trace) {
		// A file missing from the project is ignored here. removeContributionFile routes such
		// paths through removeUnknownContributionFile instead.
		if (!file.exists()) {
			return false;
		}
		String fileRelativePath = FilenameUtil.getRelativePath(
				contributionConfig.getContributionFolder(), file);
		
		return this.removeSingleContributionFileFromWorkingDir(contributionConfig,
				fileRelativePath, trace);
	}

	/**
	 * Maps a project-relative path to the working-dir layout. "/webcontent/..." goes under
	 * "/_webcontent" plus webCtxPath. "/webcontent" itself maps to the "_webcontent" root plus
	 * webCtxPath. Any other path keeps its form under the working dir.
	 */
	private boolean removeUnknownContributionFile(ContributionDeployConfig contributionConfig,
			File file, FileFilter fileFilter, boolean trace) {
		String fileRelativePath = FilenameUtil.getRelativePath(
				contributionConfig.getContributionFolder(), file);
		SystemHelper helper = SystemHelper.getInstance(prjConfig.getEosHome());
		String contributionWorkingDir = helper.getContributionWorkingDir(
				prjConfig.getAppName(), contributionConfig.getContributionName(),
				contributionConfig.isSystem());
		File fileInWorking = null;
		if (fileRelativePath.startsWith("/webcontent/")) {
			fileRelativePath = StringHelper.replace(fileRelativePath,
					"webcontent", "_webcontent");
			String webdir = "/_webcontent/";
			String filepath = fileRelativePath.substring("/webcontent/"
					.length());
			fileInWorking = new File(contributionWorkingDir + webdir + contributionConfig.getWebCtxPath() + filepath);
		} else if (fileRelativePath.equals("/webcontent")) {
			fileRelativePath = StringHelper.replace(fileRelativePath,
					"webcontent", "_webcontent");
			fileInWorking = new File(contributionWorkingDir + fileRelativePath + contributionConfig.getWebCtxPath());
		} else {
			fileInWorking = new File(contributionWorkingDir
					+ fileRelativePath);
		}

		// A target missing from the working dir is only logged and reported as "no reload".
		if (!fileInWorking.exists()) {
			log.warn(fileInWorking.getAbsolutePath() + " not found!");
		} else {
			if (fileInWorking.isDirectory()) {
				return removeSingleContributionDirFromWorkingDir(
						contributionConfig, fileRelativePath, fileFilter, trace);
			} else {
				if (fileFilter == null || fileFilter.accept(fileInWorking)) {
					return removeSingleContributionFileFromWorkingDir(
							contributionConfig, fileRelativePath, trace);
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Web paths always return true, and so do META-INF paths. Other files return true only when
	 * they are EOS files. The root ".eos" file is deleted but reports false.
	 */
	private boolean removeSingleContributionFileFromWorkingDir(
			ContributionDeployConfig contributionConfig, String fileRelativePath,
			boolean trace) {
		fileRelativePath = StringHelper.replace(fileRelativePath, "\\", "/");
		String filename = FileHelper.getFilenameWithoutDirPath(fileRelativePath);

		SystemHelper helper = SystemHelper.getInstance(prjConfig.getEosHome());
		String contributionWorkingDir = helper.getContributionWorkingDir(
				prjConfig.getAppName(), contributionConfig.getContributionName(),
				contributionConfig.isSystem());
		if (fileRelativePath.startsWith("/webcontent/")
				|| fileRelativePath.startsWith("/_webcontent/")) {
			String webfileRelativePath = FilenameUtil.getRelativePath(
					"/webcontent", fileRelativePath);
			String filepath = contributionWorkingDir
					+ "/" + "_webcontent" + contributionConfig.getWebCtxPath()
					+ webfileRelativePath;
			new File(filepath).delete();
			log.debug("remove web file " + filepath);

			filepath = helper.getWarDir(prjConfig.getAppName())
					+ "/" + contributionConfig.getWebCtxPath() + webfileRelativePath;
			new File(filepath).delete();
			log.debug("remove web file " + filepath);

			if (trace) {
				if (filepath.endsWith(".jsp")) {
					String relativeToHomePath = FilenameUtil.getRelativePath(
							prjConfig.getEosHome(), filepath);
					// A path deployed and then removed in the same session ends up only in
					// removedFilePaths, never in both lists.
					if (updateFilePaths.contains(relativeToHomePath)) {
						if (!removedFilePaths.contains(relativeToHomePath)) {
							removedFilePaths.add(relativeToHomePath);
						}
						updateFilePaths.remove(relativeToHomePath);
					} else {
						if (!removedFilePaths.contains(relativeToHomePath)) {
							removedFilePaths.add(relativeToHomePath);
						}
					}
				}
			}
			return true;
		} else {
			if (fileRelativePath.startsWith("/META-INF/")) {
				String filepath = contributionWorkingDir + fileRelativePath;
				new File(filepath).delete();
				log.debug("remove metainf file " + filepath);
				if (trace) {
					String relativeToHomePath = FilenameUtil.getRelativePath(
							prjConfig.getEosHome(), filepath);
					if (updateFilePaths.contains(relativeToHomePath)) {
						if (!removedFilePaths.contains(relativeToHomePath)) {
							removedFilePaths.add(relativeToHomePath);
						}
						updateFilePaths.remove(relativeToHomePath);
					} else {
						if (!removedFilePaths.contains(relativeToHomePath)) {
							removedFilePaths.add(relativeToHomePath);
						}
					}
				}
				return true;
			}
			boolean needReload = false;
			FileTypeHelper fileTypeHelper = FileTypeHelper.getInstance(prjConfig
					.getEosHome());
			// Class files are deleted from WEB-INF/classes first. The working-dir copy is then
			// deleted for every file type.
			if (fileTypeHelper.isClassesFile(filename)) {
				String warClassFile = helper.getWarDir(prjConfig.getAppName())
						+ "/WEB-INF/classes" + fileRelativePath;
				new File(warClassFile).delete();
				log.debug("remove file " + warClassFile);
			} 
				String filepath = contributionWorkingDir + fileRelativePath;
				new File(filepath).delete();
				log.debug("remove eos file " + filepath);

				if (fileRelativePath.equals("/.eos")) {
					return false;
				}

				if (fileTypeHelper.isEosFile(filename)) {
					if (trace) {
						String relativeToHomePath = FilenameUtil
								.getRelativePath(prjConfig.getEosHome(), filepath);
						if (updateFilePaths.contains(relativeToHomePath)) {
							if (!removedFilePaths.contains(relativeToHomePath)) {
								removedFilePaths.add(relativeToHomePath);
							}
							updateFilePaths.remove(relativeToHomePath);
						} else {
							if (!removedFilePaths.contains(relativeToHomePath)) {
								removedFilePaths.add(relativeToHomePath);
							}
						}
					}
					needReload = true;
				} 
			return needReload;
		}
	}

	private void removeSingleWebModuleDir(File webModuleDir, File dir,
			FileFilter fileFilter) {
		List<File> deletedFiles = FileHelper.listDirAndFiles(dir, fileFilter);
		try {
			// Compared by canonical path so that the module root itself is never added to the
			// deletion list, nor deleted from the war directory. If resolution fails, the
			// directory is simply not added.
			if (!dir.getCanonicalPath().equals(
					webModuleDir.getCanonicalPath())) {
				deletedFiles.add(dir);
			}
		} catch (IOException e1) {
		}

		ContributionBuilder builder = ContributionBuilder.getInstance(prjConfig
				.getEosHome());
		String warDir = SystemHelper.getInstance(prjConfig.getEosHome())
				.getWarDir(prjConfig.getAppName());
		builder.deleteWebFilesFromWarDir(warDir, deletedFiles, webModuleDir
				.getAbsolutePath());
		try {
			if (!dir.getCanonicalPath().equals(
					webModuleDir.getCanonicalPath())) {
				// This deletes the war counterpart of the directory, which succeeds only once it
				// is empty.
				new File(warDir
						+ FilenameUtil.getRelativePath(webModuleDir, dir))
						.delete();
			}
		} catch (Exception e) {
			log.warn(e);
		}

		log.debug("Removed web module dir " + dir.getName());
	}

	/**
	 * Only the copy in the war directory is deleted. The project file is left untouched.
	 */
	private void removeSingleWebModuleFile(File webModuleDir, File file) {
		String fileRelativePath = FilenameUtil.getRelativePath(webModuleDir, file);
		SystemHelper helper = SystemHelper.getInstance(prjConfig.getEosHome());
		String filePathInWar = helper.getWarDir(prjConfig.getAppName())
				+ fileRelativePath;
		new File(filePathInWar).delete();
		log.debug("remove web file " + filePathInWar);
	}

	public void removeWebModule(File webModuleDir) throws Exception {
		removeWebModule(webModuleDir, null);
	}

	public void removeWebModule(File webModuleDir, FileFilter filter)
			throws Exception {
		if (webModuleDir == null) {
			throw new IllegalArgumentException(
					"webModuleDir parameter should not be null");
		}
		log.debug("Begin to remove eos-web module ("
				+ webModuleDir.getAbsolutePath() + ") ...");
		try {
			// The module root is passed as both root and target, so its removal goes through the
			// web.xml-protecting filter.
			removeWebModuleFile(webModuleDir, webModuleDir, filter);
		} catch (Exception e) {
			log.error(e);
			throw e;
		}
		log.debug("Finished to remove eos-web module");
	}

	public void removeWebModuleFile(File webModuleDir, File file,
			FileFilter fileFilter) throws Exception {
		FileFilter newFilter = new WebXmlFilter(fileFilter);

		if (webModuleDir == null) {
			throw new IllegalArgumentException(
					"webModuleDir parameter should not be null");
		}
		if (file == null) {
			throw new IllegalArgumentException(
					"file parameter should not be null");
		}
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath()
					+ " not found.");
		}
		if (file.isDirectory()) {
			try {
				removeSingleWebModuleDir(webModuleDir, file, newFilter);
			} catch (Exception e) {
				log.error(e);
				throw e;
			}
		} else {
			if (!newFilter.accept(file)) {
				return;
			}
			try {
				removeSingleWebModuleFile(webModuleDir, file);
			} catch (Exception e) {
				throw e;
			}
		}
	}

	public void removeWebModuleFiles(File webModuleDir, File[] files,
			FileFilter fileFilter) throws Exception {
		if (files == null) {
			throw new IllegalArgumentException(
					"files parameter should not be null");
		}
		if (files.length == 0) {
			return;
		}
		// Missing files are logged first. The loop below then throws FileNotFoundException at the
		// first missing one.
		for (File file : files) {
			if (!file.exists()) {
				log.error(file.getAbsolutePath() + " not found!");
			}
		}
		if (webModuleDir == null) {
			throw new IllegalArgumentException(
					"webModuleDir parameter should not be null");
		}
		for (File file : files) {
			removeWebModuleFile(webModuleDir, file, fileFilter);
		}
	}

	/**
	 * The tracking lists and counts are kept when the config changes, so they may mix entries from
	 * both projects.
	 */
	public void setProjectDeployConfig(ProjectDeployConfig config) {
		prjConfig = config;
	}

	private static class WebXmlFilter implements FileFilter {

		private FileFilter filter = null;

		WebXmlFilter(FileFilter filter) {
			this.filter = filter;
		}

		public boolean accept(File pathname) {
			// A web.xml is kept only when "WEB-INF" appears after the first character of the path.
			// A null inner filter accepts everything else.
			if (pathname.getPath().indexOf("WEB-INF") > 0
					&& pathname.getName().equals("web.xml")) {
				return false;
			}

			if (filter != null) {
				return filter.accept(pathname);
			}
			return true;
		}
	}

	public static void main(String[] args) {
		ProjectDeployConfig prjconfig = new ProjectDeployConfig();
		prjconfig.setProjectDir(new File("D:\\eos6\\N_EOS60\\governor\\workspace\\project"));
		prjconfig.setAppName("eos-default");
		prjconfig.setEosHome("f:\\primeton\\eosserver");

		try {
			FileDeployerHelper.deploy(prjconfig, new IFileDeployAction() {

				public void execute(IFileDeployer deployer) throws Exception {
					try {
						ContributionDeployConfig contrconfig = new ContributionDeployConfig();
						contrconfig.setContributionName("com.peldelia.mysample");
						contrconfig.setContributionFolder(new File(
								"D:\\eos6\\N_EOS60\\governor\\workspace\\project\\com.peldelia.mysample\\bin"));
						contrconfig.setWebCxtPath("mysample");

						deployer
								.removeContributionFile(
										contrconfig,
										new File(
												"D:\\eos6\\N_EOS60\\governor\\workspace\\project\\com.peldelia.mysample\\bin\\com\\peldelia\\mysample\\createBizLogicCache.flow"),
										null);
						deployer
								.removeContributionFile(
										contrconfig,
										new File(
												"D:\\eos6\\N_EOS60\\governor\\workspace\\project\\com.peldelia.mysample\\bin\\webcontent\\bizcacheEntity_create.jsp"),
										null);
						deployer
								.removeContributionFile(
										contrconfig,
										new File(
												"D:\\eos6\\N_EOS60\\governor\\workspace\\project\\com.peldelia.mysample\\bin\\META-INF\\contribution.eosinf"),
										null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
