/*
 * Deploys a studio project's output into a local server and takes it back out. Contribution files
 * go to serverHome/work/{system|user}/<name> and onward to the war. The eos-web folder goes
 * straight into the war directory, and exf files go under serverHome/exf or an application config
 * dir. Other top-level project folders go to folder deployers registered by folder name. A static
 * initializer fills the shared name-to-deployer map before any instance exists, and each instance
 * pairs a project config with a HotUpdateEvent that every trace recorder it creates is given.
 * deployProject runs folders, then the web module, then contributions; removeProject runs them in
 * the reverse order.
 */
package com.peldelia.system.impl.deploy.studio;

import com.allavan.internal.system.common.RuntimeContext;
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
import com.peldelia.ext.system.helper.StringHelper;
import com.peldelia.system.impl.deploy.InternalDeployHelper;
import com.peldelia.system.impl.deploy.hot.HotUpdateEvent;
import com.peldelia.system.impl.deploy.record.ContributionDeployTraceRecorder;
import com.peldelia.system.impl.deploy.record.ContributionFileDeployTraceRecorder;
import com.peldelia.system.impl.deploy.record.ExfResourceDeployTraceRecorder;
import com.peldelia.system.impl.deploy.record.IDeployTraceRecorder;
import com.peldelia.system.impl.deploy.record.OtherResourceDeployTraceRecorder;
import com.peldelia.system.impl.deploy.record.WebModuleDeployTraceRecorder;
import com.peldelia.system.impl.helper.CVSFilter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FileLocalDeployerImpl implements IFileDeployer {

	private static Logger log = LogFactory.getLogger(FileLocalDeployerImpl.class);
	
	/**
	 * Shared by all instances and keyed by top-level folder name; filled only by load() during
	 * class initialization, and a later properties entry with the same key replaces an earlier
	 * one.
	 */
	private static final Map<String, IFolderDeployer> deployers = new HashMap<String, IFolderDeployer>();
	/**
	 * Source of project dir, app name and eosHome; the constructor writes the server home into its
	 * eosHome, and every working-dir and exf path below is built from that value.
	 */
	private ProjectDeployConfig prjConfig;
	/** Filled as files are copied; FileDeployerHelper sends it to the server afterwards. */
	private HotUpdateEvent event;
	/**
	 * When blank, exf "config" files go to the server home; otherwise they go to a per-application
	 * folder under this directory.
	 */
	private String externalConfigDir;
	
	/**
	 * Every resource of that name visible to the class loader is read, so each jar can add its own
	 * deployers. If getResources fails, nothing is registered. A resource that cannot be read ends
	 * the scan, so resources after it add nothing.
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
			URL url = enm.nextElement();
			Properties properties = loadConfig(url);
			if (null == properties) {
				return;
			}
			addDeployers(properties);
		}
	}

	/**
	 * Any failure while opening or parsing gives null rather than an exception; the stream is
	 * closed in every case and errors from close are ignored.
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
	 * Each entry maps a folder name to a class name, and the class is built through its
	 * no-argument constructor. For example "foo=com.x.FooDeployer" registers a FooDeployer under
	 * "foo". Empty keys or values are skipped, objects that are not IFolderDeployer are silently
	 * dropped, and load failures are logged and skipped, so one bad entry does not stop the rest.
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
	
	/**
	 * Exact match on the folder name; null means no deployer handles that folder.
	 */
	public static final IFolderDeployer getFolderDeployer(String folderName) {
		return deployers.get(folderName);
	}
	
	/**
	 * Returns a fresh array copy, ordered by the HashMap's iteration rather than by registration.
	 */
	public static final IFolderDeployer[] getFolderDeployers() {
		IFolderDeployer[] results = new IFolderDeployer[deployers.size()];
		deployers.values().toArray(results);
		return results;
	}
	
	/**
	 * Only direct subdirectories of the project dir whose names are registered keys are handed on;
	 * plain files and unregistered folders are ignored. The project dir must be an existing
	 * directory, since the listing is used without a null check.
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
	
	/**
	 * Same walk as deployFolders, calling remove instead of deploy.
	 */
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
	 * For each file, the prefix that FileHelper takes from its path relative to the project dir
	 * picks the deployer. Each file is passed alone as a one-element array, and files whose prefix
	 * has no deployer are skipped.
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

	/**
	 * Mirror of deployExtFiles: the same prefix lookup, then removal of one file at a time.
	 */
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
	 * Called by each contribution entry point before any path is built from the config. A null
	 * config, empty name, null folder or empty webCtxPath throws IllegalArgumentException. Whether
	 * the folder exists is not checked here.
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

	/**
	 * The server is the one named by the war dir's WEB-INF/.run (ServerHome); the files go to its
	 * working dir and to the event's war dir.
	 */
	public FileLocalDeployerImpl(ProjectDeployConfig prjConfig, HotUpdateEvent event, String externalConfigDir) {
		// The server home is looked up from the runtime context of the war dir, and the protected
		// constructor then validates it.
		this(prjConfig, event, externalConfigDir, RuntimeContext.getInstance(prjConfig.getWarDir()).getServerHome());
	}

	/**
	 * The server home is kept as the config's eosHome, where folder deployers find it too.
	 */
	protected FileLocalDeployerImpl(ProjectDeployConfig prjConfig, HotUpdateEvent event, String externalConfigDir,
			String serverHome) {
		// Rejected before anything is stored, because a blank home would root working dirs and exf
		// paths at a relative location.
		if (StringUtil.isNullOrBlank(serverHome)) {
			throw new IllegalArgumentException("No server home for war dir " + prjConfig.getWarDir());
		}
		// This writes into the caller's config object, so the caller sees the changed eosHome too.
		prjConfig.setEosHome(serverHome);
		this.prjConfig = prjConfig;
		this.event = event;
		this.externalConfigDir = externalConfigDir;
	}

	/**
	 * Files handed to the copy per contribution, keyed like the contribution lists: the
	 * contribution's working dir.
	 */
	private Map<String, Integer> contributionFilesCount = new HashMap<String, Integer>(0);

	// register folder deployers from META-INF/folderDeploy.properties
	static {
		// Runs once when the class is initialized, so the static lookups work before any instance
		// is created.
		load();
	}

	/** serverHome/work/{system|user}/<contribution>, the layout of InternalDeployHelper. */
	private File getContributionWorkingDir(ContributionDeployConfig contributionConfig) {
		// For example, eosHome "/srv" and a system contribution "com.x" give
		// /srv/work/system/com.x; a non-system one gives /srv/work/user/com.x.
		return new File(prjConfig.getEosHome(), "work/" + (contributionConfig.isSystem() ? "system/" : "user/")
				+ contributionConfig.getContributionName());
	}

	/**
	 * Web and contribution files follow the event's war dir, not anything in prjConfig.
	 */
	private String getWarDir() {
		return event.getWarDir();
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
		// listFiles returns null when the folder is missing or is not a directory, which the check
		// below treats like an empty folder.
		checkContributionConfig(contributionConfig);
		File[] subDirs = contributionConfig.getContributionFolder().listFiles();
		// A missing or empty contribution folder returns here, before anything is recorded.
		if (subDirs == null || subDirs.length <= 0) {
			return;
		}

		// 记录更新轨迹: the whole contribution is (re)loaded, so its files are not recorded one by
		// one. Read before any file is copied, because copying creates the working dir.
		File contributionWorkingDir = getContributionWorkingDir(contributionConfig);
		// The per-file recorder passed to the copy is OtherResourceDeployTraceRecorder, because
		// the contribution-level record already covers each file.
		IDeployTraceRecorder recorder = new ContributionDeployTraceRecorder(true, event);
		if (contributionWorkingDir.exists()) {
			recorder.updatedResource(contributionWorkingDir);
		} else {
			recorder.addedResource(contributionWorkingDir);
		}
		log.debug("Begin to deploy contribution "
				+ contributionConfig.getContributionName() + " ...");
		copyContributionFiles(contributionConfig, FileHelper.listFiles(
				contributionConfig.getContributionFolder(), fileFilter),
				new OtherResourceDeployTraceRecorder(true, event));
		log.debug("Finish to deploy contribution "
				+ contributionConfig.getContributionName() + " .");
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
		// Unlike the batch method, a missing file throws FileNotFoundException here instead of
		// only being logged.
		checkContributionConfig(contributionConfig);
		if (file == null) {
			throw new IllegalArgumentException(
					"file parameter should not be null");
		}
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath()
					+ " not found.");
		}
		deployContributionFiles(contributionConfig, new File[] { file }, fileFilter);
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
		// Null or empty input returns before the config is checked, so an invalid config is not
		// reported in that case.
		if (files == null || files.length == 0) {
			return;
		}
		checkContributionConfig(contributionConfig);

		// Missing files are only logged and skipped.
		List<File> filesToDeploy = new ArrayList<File>();
		// A directory is expanded through the filter; a plain file is tested against the filter
		// itself. With a null filter, every existing plain file is kept.
		for (File file : files) {
			if (!file.exists()) {
				log.error(file.getAbsolutePath() + " not found!");
			} else if (file.isDirectory()) {
				filesToDeploy.addAll(FileHelper.listFiles(file, fileFilter));
			} else if (fileFilter == null || fileFilter.accept(file)) {
				filesToDeploy.add(file);
			}
		}

		// 记录更新轨迹: the files of a contribution the server has are recorded one by one; a
		// contribution new to the server is recorded as a whole.
		File contributionWorkingDir = getContributionWorkingDir(contributionConfig);
		IDeployTraceRecorder recorder = new ContributionFileDeployTraceRecorder(true, event);
		// A contribution new to the server is recorded once as added, and its files go through the
		// recorder that does not record them one by one.
		if (!contributionWorkingDir.exists()) {
			new ContributionDeployTraceRecorder(true, event).addedResource(contributionWorkingDir);
			recorder = new OtherResourceDeployTraceRecorder(true, event);
		}
		copyContributionFiles(contributionConfig, filesToDeploy, recorder);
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
		// Order: registered folders first, then eos-web, then contributions. A null
		// contributionConfigs array only skips the contribution step.
		log.debug("Begin to deploy project ...");
		// 部署其他文件夹
		deployFolders(fileFilter);
		
		// 部署web模块
		File eosWebDir = new File(
				prjConfig.getProjectDir().getAbsolutePath() + "/eos-web");
		// The web module is looked for only at <projectDir>/eos-web; without it this step is
		// skipped.
		if (eosWebDir.exists()) {
			log.debug("Begin to deploy web module");
			deployWebModule(eosWebDir, fileFilter);
		}

		// 部署契约模块
		if (contributionConfigs == null) {
			return;
		}
		// Null entries in the array are skipped. Each remaining config goes through the full
		// deployContribution checks, so an invalid one stops the loop with an exception.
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
	 * Copies each file through InternalDeployHelper: webcontent files to the war (under webCtxPath)
	 * and to "_web" in the working dir, META-INF and platform files to the working dir, other files
	 * to the working dir and WEB-INF/classes. META-INF is copied from the project as well when the
	 * working dir has no MANIFEST.MF yet.
	 */
	private void copyContributionFiles(ContributionDeployConfig contributionConfig, List<File> files,
			IDeployTraceRecorder recorder) {
		// The working dir is computed once for the whole batch; every file in the list goes
		// through the same folder, webCtxPath and recorder.
		File contributionWorkingDir = getContributionWorkingDir(contributionConfig);
		for (File file : files) {
			InternalDeployHelper.deployOneContributionFile(getWarDir(),
					contributionConfig.getContributionFolder(), file, contributionWorkingDir,
					contributionConfig.getWebCtxPath(), recorder, false);
		}
		String key = contributionWorkingDir.getAbsolutePath();
		// The count grows by the number of files handed to the copy, not by files actually
		// written. For example, batches of 3 and 2 files for one contribution leave 5 under its
		// working-dir key.
		contributionFilesCount.put(key, getContributionDeployedFilesCount(key) + files.size());

		// 部署manifest文件
		if (!new File(contributionWorkingDir, "META-INF/MANIFEST.MF").exists()) {
			InternalDeployHelper.deployDir(new File(contributionConfig.getContributionFolder(), "META-INF"),
					new File(contributionWorkingDir, "META-INF"), null, recorder, false);
			log.debug("Copy META-INF files to " + contributionWorkingDir);
		}
	}


	/**
	 * Lists the directory through the caller's filter and sends each file on to
	 * deploySingleWebModuleFile.
	 */
	private void deploySingleWebModuleDir(File webModuleDir, File dir,
			FileFilter fileFilter) {
		List<File> files = FileHelper.listFiles(dir, fileFilter);
		for (File file : files) {
			deploySingleWebModuleFile(webModuleDir, file);
		}
	}

	private void deploySingleWebModuleFile(File webModuleDir, File file) {
		// CVSFilter is applied per file on top of the caller's filter; files it rejects are
		// skipped silently.
		if (!new CVSFilter().accept(file)) {
			return;
		}
		// The target is the war dir plus the file's relative directory. Backslashes are turned
		// into slashes so the string concatenation gives one separator style on Windows.
		String relativePath = FileHelper.getDirPath(FilenameUtil.getRelativePath(
				webModuleDir, file));
		relativePath = StringHelper.replace(relativePath, "\\", "/");
		String toDir = getWarDir() + relativePath;
		InternalDeployHelper.deployFile(file, new File(toDir), new WebModuleDeployTraceRecorder(true, event), false);
	}

	/**
	 * 部署Web模块。
	 * 
	 * @param webModuleDir
	 * @throws Exception
	 */
	public void deployWebModule(File webModuleDir) throws Exception {
		// Delegates with a null filter, so every file is considered except those CVSFilter
		// rejects.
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
		// A failure is logged and rethrown unchanged, so callers still see the original exception.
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
		// A directory gets the filter applied to its contents; a single file is tested against the
		// filter directly. A missing file throws instead of being skipped.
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
		// The first loop only logs every missing file. The second loop still calls
		// deployWebModuleFile, which throws on the first missing file, so files after it in the
		// array are not deployed.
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
	 * The key is the contribution's working dir, as in the contribution lists. An unknown key
	 * gives 0.
	 */
	public int getContributionDeployedFilesCount(String contributionFolder) {
		if (contributionFolder == null) {
			throw new IllegalArgumentException(
					"contributionFolder parameter should not be null");
		}
		// An unknown key gives 0 rather than null, which copyContributionFiles relies on when it
		// adds to the count.
		Integer count = contributionFilesCount.get(contributionFolder);
		if (count == null) {
			return 0;
		} else {
			return count.intValue();
		}
	}

	/**
	 * These getters return the event's lists themselves (absolute paths), so changes made by a
	 * caller alter what is sent to the server.
	 */
	public List<String> getNewContributionFolders() {
		return event.getNewContributions();
	}

	/**
	 * Returns the config whose eosHome the constructor set to the server home.
	 */
	public ProjectDeployConfig getProjectDeployConfig() {
		return prjConfig;
	}

	public List<String> getRemovedContributionFolders() {
		return event.getRemovedContributions();
	}

	public List<String> getRemovedFilePaths() {
		return event.getRemovedFiles();
	}

	public List<String> getUpdatedContributionFolders() {
		return event.getUpdatedContributions();
	}

	public List<String> getUpdatedFilePaths() {
		return event.getUpdatedFiles();
	}

	/**
	 * Walks the working dir rather than the project folder. Without a filter the whole
	 * contribution is unloaded; with one, only the files it accepts are removed.
	 */
	public void removeContribution(ContributionDeployConfig contributionConfig,
			FileFilter fileFilter) throws Exception {
		// Nothing has been deployed when the working dir is missing, so the method returns without
		// recording anything.
		checkContributionConfig(contributionConfig);

		File contributionWorkingDir = getContributionWorkingDir(contributionConfig);
		if (!contributionWorkingDir.exists()) {
			return;
		}
		IDeployTraceRecorder recorder = new ContributionFileDeployTraceRecorder(true, event);
		// With no filter, the contribution is recorded as removed as a whole and its files go
		// through the resource recorder. With a filter, each removed file is recorded under the
		// contribution instead.
		if (fileFilter == null) {
			new ContributionDeployTraceRecorder(true, event).removedResource(contributionWorkingDir);
			recorder = new OtherResourceDeployTraceRecorder(true, event);
		}
		// The working dir is listed, not the project folder, so files already deleted from the
		// project are still found and undeployed.
		removeWorkingFiles(contributionConfig, FileHelper.listFiles(contributionWorkingDir, fileFilter), recorder);
		if (fileFilter == null) {
			// The tree is deleted only after the per-file removal has run, because that removal is
			// given paths inside this dir.
			FileHelper.rmdirCascade(contributionWorkingDir);
		}
	}

	public void removeContributionFile(ContributionDeployConfig contributionConfig,
			File file, FileFilter fileFilter) throws Exception {
		// No existence check on the file here, because a project file that was already deleted is
		// still located through its working-dir copy.
		checkContributionConfig(contributionConfig);

		if (file == null) {
			throw new IllegalArgumentException(
					"file parameter should not be null");
		}
		removeContributionFiles(contributionConfig, new File[] { file }, fileFilter);
	}

	public void removeContributionFiles(ContributionDeployConfig contributionConfig,
			File[] files, FileFilter fileFilter) throws Exception {
		// Unlike deployContributionFiles, a null array throws, while an empty one still returns
		// quietly.
		if (files == null) {
			throw new IllegalArgumentException("files parameter is null");
		}
		if (files.length == 0) {
			return;
		}
		checkContributionConfig(contributionConfig);
		// A project file, whether still there or already deleted, is found by its copy in the
		// working dir.
		List<File> filesToRemove = new ArrayList<File>();
		for (File file : files) {
			File fileInWorking = getFileInWorkingDir(contributionConfig, file);
			if (!fileInWorking.exists()) {
				log.warn(fileInWorking.getAbsolutePath() + " not found!");
			} else if (fileInWorking.isDirectory()) {
				filesToRemove.addAll(FileHelper.listFiles(fileInWorking, fileFilter));
			} else if (fileFilter == null || fileFilter.accept(fileInWorking)) {
				filesToRemove.add(fileInWorking);
			}
		}
		// Files of a single-file removal are always recorded one by one; the contribution as a
		// whole is not recorded as removed.
		removeWorkingFiles(contributionConfig, filesToRemove,
				new ContributionFileDeployTraceRecorder(true, event));
	}


	public void removeProject(ContributionDeployConfig[] contributionConfigs,
			FileFilter fileFilter) throws Exception {
		// A null array throws here, whereas deployProject returns quietly when given one.
		if (contributionConfigs == null) {
			throw new IllegalArgumentException(
					"contributionConfigs parameter is null");
		}

		log.debug("Finished to remove project.");

		// Null entries are skipped; each remaining contribution is removed with the same filter
		// before the web module and the folders.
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
		// Removed through removeWebModule, so WEB-INF/web.xml in the war stays in place.
		if (eosWebDir.exists()) {
			log.debug("Begin to remove web module");
			removeWebModule(eosWebDir, fileFilter);
		}
		
		// 移除其他文件夹
		removeFolders(fileFilter);
		
		log.debug("Finished to remove project.");
	}


	/**
	 * Removes working-dir files through InternalDeployHelper together with their copies in the war
	 * ("_web" files) or in WEB-INF/classes.
	 */
	private void removeWorkingFiles(ContributionDeployConfig contributionConfig, List<File> files,
			IDeployTraceRecorder recorder) {
		// The working dir is computed once, and each listed file is undeployed with the same
		// webCtxPath and recorder.
		File contributionWorkingDir = getContributionWorkingDir(contributionConfig);
		for (File file : files) {
			InternalDeployHelper.undeployOneContributionFile(getWarDir(), contributionWorkingDir, file,
					contributionConfig.getWebCtxPath(), recorder, false);
		}
	}

	/**
	 * "/webcontent/..." of the project lies under "/_web/..." in the working dir; any other path
	 * keeps its form.
	 */
	private File getFileInWorkingDir(ContributionDeployConfig contributionConfig, File file) {
		// The relative path starts with a separator, which the checks below assume. For example,
		// folder /p/c/bin and file /p/c/bin/webcontent/a.jsp give "/webcontent/a.jsp", which
		// becomes "/_web/a.jsp" under the working dir. Matching on "/webcontent/" keeps a name
		// such as "/webcontentX" unchanged, and the equality test maps the webcontent folder
		// itself to "/_web".
		String fileRelativePath = FilenameUtil.getRelativePath(
				contributionConfig.getContributionFolder(), file);
		if (fileRelativePath.equals("/webcontent") || fileRelativePath.startsWith("/webcontent/")) {
			fileRelativePath = "/_web" + fileRelativePath.substring("/webcontent".length());
		}
		return new File(getContributionWorkingDir(contributionConfig), fileRelativePath);
	}

	private void removeSingleWebModuleDir(File webModuleDir, File dir,
			FileFilter fileFilter) {
		// Lists through the given filter, which removeWebModuleFile has already wrapped to keep
		// WEB-INF/web.xml.
		List<File> deletedFiles = FileHelper.listFiles(dir, fileFilter);
		for (File file : deletedFiles) {
			removeSingleWebModuleFile(webModuleDir, file);
		}
		log.debug("Removed web module dir " + dir.getName());
	}

	/**
	 * Only the copy in the war directory is deleted (with folders it leaves empty). The project
	 * file is left untouched.
	 */
	private void removeSingleWebModuleFile(File webModuleDir, File file) {
		// The full relative path is appended here rather than its directory, because removal
		// targets the file itself.
		String fileRelativePath = FilenameUtil.getRelativePath(webModuleDir, file);
		String filePathInWar = getWarDir() + fileRelativePath;
		InternalDeployHelper.removeFile(new File(filePathInWar),
				new WebModuleDeployTraceRecorder(true, event), false);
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
			// The module dir is passed as the file, so removeWebModuleFile takes its directory
			// branch over the whole module.
			removeWebModuleFile(webModuleDir, webModuleDir, filter);
		} catch (Exception e) {
			log.error(e);
			throw e;
		}
		log.debug("Finished to remove eos-web module");
	}

	public void removeWebModuleFile(File webModuleDir, File file,
			FileFilter fileFilter) throws Exception {
		// Wrapping happens before the argument checks, and it applies even when fileFilter is
		// null, so WEB-INF/web.xml is never removed by this path.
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
			// A single file is tested against the wrapped filter, so web.xml under WEB-INF is
			// skipped here as well.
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
		// files is checked before webModuleDir, so with an empty array a null webModuleDir is
		// never reported. Missing files are logged first, then the first one makes
		// removeWebModuleFile throw.
		if (files == null) {
			throw new IllegalArgumentException(
					"files parameter should not be null");
		}
		if (files.length == 0) {
			return;
		}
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
	 * exfDir holds the files; the first folder below it is the exf type. Type "config" goes to the
	 * application's config dir (externalConfigDir/<app>/config, else serverHome/config), every
	 * other type to serverHome/exf/<type>.
	 */
	public void deployExfFiles(File exfDir, File[] updatedFiles) throws Exception {
		if (exfDir == null || updatedFiles == null) {
			throw new IllegalArgumentException("exfDir and updatedFiles parameters should not be null");
		}
		for (File file : updatedFiles) {
			// For example, exfDir /p/exf and file /p/exf/config/a.xml give "config/a.xml". The
			// root is then chosen by the first folder, and the target is <root>/config/a.xml.
			String relativePath = getExfRelativePath(exfDir, file);
			File exfRoot = getExfRoot(relativePath);
			// Each file gets its own recorder because the exf root can differ from one file to the
			// next.
			IDeployTraceRecorder recorder = new ExfResourceDeployTraceRecorder(true, event, exfRoot.getAbsolutePath());
			if (file.isDirectory()) {
				// A directory is copied as a whole to its target; a single file is copied into the
				// target's parent directory.
				InternalDeployHelper.deployDir(file, new File(exfRoot, relativePath), null, recorder, false);
			} else {
				InternalDeployHelper.deployFile(file, new File(exfRoot, relativePath).getParentFile(), recorder, false);
			}
		}
	}

	public void removeExfFiles(File exfDir, File[] removedFiles) throws Exception {
		if (exfDir == null || removedFiles == null) {
			throw new IllegalArgumentException("exfDir and removedFiles parameters should not be null");
		}
		for (File file : removedFiles) {
			String relativePath = getExfRelativePath(exfDir, file);
			File exfRoot = getExfRoot(relativePath);
			IDeployTraceRecorder recorder = new ExfResourceDeployTraceRecorder(true, event, exfRoot.getAbsolutePath());
			File target = new File(exfRoot, relativePath);
			// A directory target is expanded to all its files with no filter. Anything else,
			// including a target that does not exist, is passed on as a one-element list.
			for (File aFile : target.isDirectory() ? FileHelper.listFiles(target, null) : Arrays.asList(target)) {
				InternalDeployHelper.removeFile(aFile, recorder, false);
			}
		}
	}

	/**
	 * An empty relative path means the file is exfDir itself. Rebuilding the path and comparing it
	 * rejects files outside exfDir. The leading separator is cut off so the result can start with
	 * the type folder.
	 */
	private static String getExfRelativePath(File exfDir, File file) {
		String relativePath = FilenameUtil.getRelativePath(exfDir, file);
		if (relativePath.length() == 0
				|| !new File(exfDir.getAbsoluteFile(), relativePath).equals(file.getAbsoluteFile())) {
			throw new IllegalArgumentException(file.getAbsolutePath() + " is not in " + exfDir.getAbsolutePath());
		}
		return relativePath.substring(1);
	}

	private File getExfRoot(String relativePath) {
		// Appending "/" lets both "config" and "config/a.xml" match while "configX/a.xml" does
		// not.
		if ((relativePath + "/").startsWith("config/")) {
			return StringUtil.isNullOrBlank(externalConfigDir) ? new File(prjConfig.getEosHome())
					: new File(externalConfigDir, prjConfig.getAppName());
		}
		return new File(prjConfig.getEosHome(), "exf");
	}

	/**
	 * eosHome is not set here, so paths then use whatever eosHome the new config already holds.
	 */
	public void setProjectDeployConfig(ProjectDeployConfig config) {
		prjConfig = config;
	}

	/**
	 * Wraps another filter so that removal never deletes the war's web.xml, whatever the wrapped
	 * filter says.
	 */
	private static class WebXmlFilter implements FileFilter {

		private FileFilter filter = null;

		WebXmlFilter(FileFilter filter) {
			this.filter = filter;
		}

		public boolean accept(File pathname) {
			// indexOf > 0 needs "WEB-INF" somewhere after the first character of the path, and the
			// name must be exactly "web.xml".
			if (pathname.getPath().indexOf("WEB-INF") > 0
					&& pathname.getName().equals("web.xml")) {
				return false;
			}

			// With no wrapped filter, every other file is accepted.
			if (filter != null) {
				return filter.accept(pathname);
			}
			return true;
		}
	}

	/**
	 * Manual run: builds a project config by hand, lets FileDeployerHelper.deploy supply a
	 * deployer to the action, and removes three files of one contribution: a flow, a webcontent
	 * page and a META-INF file. Exceptions are only printed.
	 */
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
						// checkContributionConfig requires a non-empty webCtxPath, so without this
						// call each removal below would throw.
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
