/*
 * Unpacks contribution deploy archives (.ecd, .epd) into a per-application repository and working
 * directory, lists and versions the contribution jars inside them, and packs repository jars back
 * into zip files. Each root-level jar is identified by reading its META-INF/MANIFEST.MF into a
 * ContributionDeployModel, stored in the repository as name_version.jar, and later expanded into a
 * working directory: webcontent goes to an eos-web tree and class files to
 * eos-web/WEB-INF/classes. Versions take the form big_patch (1.0.0_0002), and the sorted version
 * lists drive which repository jars are replayed, from the big version up to the current one. Most
 * steps unpack into a temp directory named with the current millisecond time, then remove it.
 * Ant's Copy, Delete, FileSet and DirectoryScanner tasks select and move the files.
 */
package com.peldelia.system.impl.helper;

import com.allavan.system.ServerContext;
import com.allavan.system.TargetEnv;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.application.mbean.ContributionDeployModel;
import com.allavan.system.application.mbean.ContributionModel;
import com.allavan.system.exception.InvalidResourceNameException;
import com.allavan.system.exception.ResourceNotFoundException;
import com.allavan.system.log.LogFactory;
import com.allavan.system.utility.FilenameUtil;
import com.peldelia.ext.system.config.Module;
import com.peldelia.ext.system.config.OptionsConfig;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.ext.system.helper.ObjectHelper;
import com.peldelia.ext.system.helper.StringHelper;
import com.peldelia.ext.system.helper.SystemHelper;
import com.peldelia.ext.system.helper.zip.EOSZipper;
import com.peldelia.ext.system.helper.zip.FileIncludeFilter;
import com.peldelia.ext.system.helper.zip.ZipEntryExcludeFilter;
import com.peldelia.ext.system.helper.zip.ZipEntryIncludeFilter;
import com.peldelia.system.impl.deploy.client.DeployClient;
import com.peldelia.system.impl.deploy.client.DeployClientFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * 用于 AdminServer 端对 Contribution 进行压缩、解压缩的工具类
 */
public class ContributionBuilder extends ApplicationBuilder {

	// 名称以USER_REPOSITORY_DIR变量为名的目录存放自定义插件
	private static final String USER_REPOSITORY_DIR = "user";

	// 名称以SYSTEM_REPOSITORY_DIR变量为名的目录存放组件插件
	private static final String SYSTEM_REPOSITORY_DIR = "system";

	// 名称以USER_WORKING_DIR变量为名的目录存放用户插件
	private static final String USER_WORKING_DIR = "work/user";

	// 名称以SYSTEM_WORKING_DIR变量为名的目录存放组件插件
	private static final String SYSTEM_WORKING_DIR = "work/system";

	// 插件名称属性
	private static final String CONTRIBUTION_NAME = "Bundle-SymbolicName";

	// 显示插件名称属性
	private static final String CONTRIBUTION_DISPLAY_NAME = "Bundle-Name";

	// 插件版本属性
	private static final String CONTRIBUTION_VERSION = "Bundle-Version";

	// 插件依赖属性
	private static final String CONTRIBUTION_DEPENDS = "Require-Bundle";

	// 插件web上下文路径属性
	private static final String CONTRIBUTION_WEBCTXPATH = "eos-webCtxPath";

	// 插件导出时间属性
	private static final String CONTRIBUTION_EXPORT_TIME = "export-time";

	// 插件补丁名属性
	private static final String CONTRIBUTION_PATCH_NAME = "patch-name";

	// 插件补丁版本属性
	private static final String CONTRIBUTION_PATCH_VERSION = "patch-version";

	// 插件补丁名描述属性
	private static final String CONTRIBUTION_PATCH_DESC = "patch-description";

	// 各插件的相同的配置文件名
	public static final String[] CONTRIBUTION_CONFIG_FILES = { "contribution.eosinf", "log4j-contribution.xml" };

	// 插件的元数据文件(MANIFEST.MF)名
	public static final String CONTRIBUTION_META_FILE = "MANIFEST.MF";

	// 默认的ECD目录
	private static final String DEFAULT_ECD_DIR = "ecd";

	/**
	 * 获取插件操作时，加入到过滤器中的目录String. <br/>
	 * 目录String有CVS/**,.svn/**,lost+found/**.
	 */
	private static final String CVS_FILTER = "**/CVS/**,**/.svn/**,**/lost+found/**";

	/**
	 * 实例化 ContributionBuilder.
	 *
	 */
	protected ContributionBuilder() {
		// Points the inherited log field at this class's logger, which every instance method below
		// writes to.
		this.log = LogFactory.getLogger(ContributionBuilder.class);
	}

	/**
	 * 实例化 ContributionBuilder.
	 *
	 * @param eosHome
	 *            eos.home
	 * @return
	 */
	public static ContributionBuilder getInstance(String eosHome) {
		// The constructor is protected, so instances come from here; eosHome must be set because
		// most methods resolve directories through SystemHelper.getInstance(getEosHome()).
		ContributionBuilder builder = new ContributionBuilder();
		builder.setEosHome(eosHome);
		return builder;
	}

	/**
	 * Extracts contributions, web module and system libs from the deploy file
	 * into the local repository directory.
	 *
	 * @param target
	 *            AppServer
	 * @param appName
	 *            Application name
	 * @param isSystem
	 *            is system or not
	 * @param zipFilePath
	 *            the compressed file path where contributions jar files exist.
	 * @throws IOException
	 */
	public void deployContributionsToRepository(TargetEnv target, String appName, boolean isSystem, String zipFilePath)
			throws IOException {
		// Passing null skips the jar extraction step in the overload, so only the web module, lib
		// and lib.sys parts of the archive are extracted.
		this.deployContributionsToRepository(target, appName, isSystem, zipFilePath, null);
	}

	/**
	 * Extracts contributions' jar files from the deploy file into the local
	 * repository directory, and extracts web module and system libs as well.
	 *
	 * @param target
	 *            AppServer
	 * @param appName
	 *            Application name
	 * @param isSystem
	 *            is system or not
	 * @param deployFilePath
	 *            the compressed file path where contributions jar files exist.
	 * @param contributions
	 *            Contribution list
	 * @throws IOException
	 */
	public void deployContributionsToRepository(TargetEnv target, String appName, boolean isSystem,
			String deployFilePath, List<ContributionDeployModel> contributions) throws IOException {
		this.log.debug("Begin to extract contributions to admin server's local repositry from ecd/epd");
		// The jar step runs only for a non-empty list; the web module and lib.sys extraction
		// further down run in every case.
		if (contributions != null && contributions.size() > 0) {
			String toDir = SystemHelper.getInstance(this.getEosHome()).getContributionsRepositoryDir(target, appName,
					isSystem);

			// The millisecond suffix keeps this run's staging directory apart from other temp
			// content; it is removed once the jars have been renamed.
			String tmpDir = SystemHelper.getInstance(this.getEosHome()).getTempDir() + "/"
					+ System.currentTimeMillis();

			// The contributions' jars at the archive root are extracted by their entry names. They are
			// then renamed, so the repository holds versioned names: foo.jar becomes foo_1.0.0.jar.
			ZipEntryIncludeFilter[] filters = new ZipEntryIncludeFilter[contributions.size()];

			// One filter per contribution, matching its jar entry name at the archive root ("/"),
			// so nested jars and other root files are not extracted.
			for (int i = 0; i < contributions.size(); i++) {
				filters[i] = new ZipEntryIncludeFilter("/", contributions.get(i).getJarName());
			}

			try {
				// An extraction failure is only logged; the method continues with the rename loop.
				EOSZipper.unZip(deployFilePath, tmpDir, false, filters, null);
			} catch (Exception e) {
				this.log.error(e);
			}

			// 仓库中的组件文件名带有版本号
			for (ContributionDeployModel con : contributions) {
				// The target name comes from the model's name and current version, not from the
				// entry name, so a jar entry whose file name differs from its manifest name still
				// lands under the manifest name.
				String tmpJar = tmpDir + "/" + con.getJarName();
				String actJar = toDir + "/" + con.getName() + "_" + con.getCurrentVersion() + ".jar";
				FileHelper.rename(tmpJar, actJar);
			}

			// The renamed jars have already moved out, so removing the staging directory deletes
			// only leftovers.
			FileHelper.rmdirCascade(tmpDir);
			this.log.debug("Extracted contributions to admin server's repository from ecd/epd");
		}

		// Both eos-web and lib.sys are extracted below this application repository directory,
		// beside the system and user jar folders.
		String rootDir = this.getAppRepositoryDir(target, appName);

		// True when the archive held eos-web files, lib/ files or extension folders; any one of
		// the three is enough.
		boolean hasWebModule = this.extractWebModuleToDir(deployFilePath, rootDir);
		if (hasWebModule) {
			addWebOprLog(target, appName);
			this.log.debug("Extracted web module to repository from ecd/epd");
		}

		// True only when at least one non-directory entry starts with "lib.sys".
		boolean hasSysLib = this.extractSysLibToDir(deployFilePath, rootDir);
		if (hasSysLib) {
			addOprLog(target, appName, "lib.sys");
			this.log.debug("Extracted system jar to repository from ecd/epd");
		}

		this.log.debug("Finished deploying contributions to admin server's local repositry from ecd/epd");
	}

	/*
	 * extract eos-web and lib to rootDir
	 */
	private boolean extractWebModuleToDir(String deployFilePath, String toDir) throws IOException {
		// The first pass looks for any file entry whose name starts with "eos-web"; the prefix has
		// no trailing slash, so any entry name beginning with those characters counts.
		boolean hasWebModule = false;
		ZipFile zipfile = new ZipFile(deployFilePath);
		Enumeration entries = zipfile.getEntries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			if (!entry.isDirectory() && entry.getName().startsWith("eos-web")) {
				hasWebModule = true;
				break;
			}
		}

		// A second pass over a fresh enumeration, because the first one may have stopped early at
		// the first eos-web hit.
		boolean hasLib = false;
		Enumeration libEntries = zipfile.getEntries();
		while (libEntries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) libEntries.nextElement();
			if (!entry.isDirectory() && entry.getName().startsWith("lib/")) {
				hasLib = true;
				break;
			}
		}

		// The archive is closed here because EOSZipper below opens it again by path.
		zipfile.close();

		// The Ant Copy task needs a Project to run.
		Project prj = new Project();

		if (hasWebModule) {
			ZipEntryIncludeFilter[] filters = new ZipEntryIncludeFilter[1];
			// Extracts everything under eos-web keeping the eos-web/ prefix, so files land under
			// toDir/eos-web.
			filters[0] = new ZipEntryIncludeFilter("eos-web/*", "*");
			try {
				EOSZipper.unZip(deployFilePath, toDir, false, filters, null);
			} catch (Exception e) {
				this.log.error(e);
			}
		}

		if (hasLib) {
			// The lib target is eos-web/WEB-INF/lib under toDir; mkdir creates it even when the
			// archive has no eos-web entries.
			String libDir = toDir + "/" + "eos-web" + "/WEB-INF/lib";
			FileHelper.mkdir(libDir);

			// The "lib" prefix plus millis keeps this staging folder apart from the one used for
			// contribution jars.
			String tmpDir = SystemHelper.getInstance(this.getEosHome()).getTempDir() + "/lib"
					+ System.currentTimeMillis();

			// 所有lib/**/*.jar都平铺拷贝到WEB-INF/lib目录
			ZipEntryIncludeFilter[] filters = new ZipEntryIncludeFilter[1];
			filters[0] = new ZipEntryIncludeFilter("lib/*", "*.jar");

			try {
				EOSZipper.unZip(deployFilePath, tmpDir, false, filters, null);
			} catch (Exception e) {
				this.log.error(e);
			}

			Copy copy = new Copy();
			copy.setEncoding(System.getProperty("file.encoding"));
			copy.setProject(prj);
			copy.setTodir(new File(libDir));
			// Flattening drops all subdirectories, so lib/a/x.jar and lib/b/x.jar both map to the
			// single file WEB-INF/lib/x.jar.
			copy.setFlatten(true);

			// Only for lib目录
			FileSet fs = new FileSet();

			// The pattern keeps the lib/ prefix because the extraction above preserved the
			// archive's folder layout inside tmpDir.
			fs = new FileSet();
			fs.setDir(new File(tmpDir));
			fs.setIncludes("lib/**/*.jar");
			copy.addFileset(fs);

			copy.execute();
			// The staging folder is removed only after Copy has finished reading from it.
			FileHelper.rmdirCascade(tmpDir);
		}

		// 将压缩文件中的扩展目录部署到eos-web中
		boolean hasExt = false;
		String webDir = toDir + "/" + "eos-web";
		// Extension folders are always checked, even without eos-web or lib entries, and are
		// copied into toDir/eos-web.
		hasExt = this.extractExToWebModule(deployFilePath, webDir);

		// Returns true when any of the three parts was found, e.g. an archive holding only
		// lib/x.jar gives hasLib true and a result of true.
		if (!hasWebModule && !hasLib && !hasExt) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 从压缩文件中解压指定插件的jar包、eos-web目录和lib.sys目录到目标路径.
	 *
	 * @param zipFilePath
	 *            压缩文件
	 * @param contributions
	 *            包含的插件信息
	 * @param toDir
	 *            解压目标路径
	 */
	public void extractContributionsToDir(String zipFilePath, List<ContributionDeployModel> contributions, String toDir) {
		// Two extra slots hold the fixed eos-web and lib.sys filters after the per-contribution
		// ones.
		ZipEntryIncludeFilter[] filters = new ZipEntryIncludeFilter[contributions.size() + 2];
		int i = 0;
		for (Iterator iterator = contributions.iterator(); iterator.hasNext();) {
			ContributionModel con = (ContributionDeployModel) iterator.next();
			// The name_*.jar pattern inside system or user picks every stored version of that
			// contribution, e.g. foo_1.0.0.jar and foo_1.0.0_0001.jar.
			filters[i++] = new ZipEntryIncludeFilter((con.isSystem() ? SYSTEM_REPOSITORY_DIR : USER_REPOSITORY_DIR),
					con.getName() + "_*.jar");
		}
		filters[i++] = new ZipEntryIncludeFilter("eos-web/*", "*");
		filters[i++] = new ZipEntryIncludeFilter("lib.sys/*", "*");

		try {
			// Extraction errors are logged, not thrown, so callers receive no signal that toDir is
			// incomplete.
			EOSZipper.unZip(zipFilePath, toDir, false, filters, null);
		} catch (Exception e) {
			this.log.error(e);
		}
	}

	/**
	 * 将插件压缩包发布到应用工作路径下，返回发布组件中包含的种类.<br>
	 * 种类按位组合(1 hasClass , 2 hasWeb , 4 hasContribution).
	 *
	 * @param appName
	 *            应用名称
	 * @param contributions
	 *            包含的插件
	 * @param contributionsDirPath
	 *            解压后的插件包路径
	 * @param client
	 *            部署客户端, 为null时按应用服务器类型获取
	 * @return 发布组件中包含的种类
	 * @throws IOException
	 *             IO异常
	 */
	public int deployContributionsToWorkingDir(String appName, List<ContributionDeployModel> contributions,
			String contributionsDirPath, DeployClient client) throws IOException {

		// Three flags OR-ed into the result: contributions present 4, web files 2, class files 1;
		// a list whose jars hold both webcontent and classes returns 4|2|1 = 7.
		byte contributionBit = 0;
		byte webBit = 0;
		byte classBit = 0;

		// The contribution bit depends only on the list being non-empty, not on anything being
		// copied.
		if (contributions != null && contributions.size() > 0) {
			contributionBit = 4;
		}

		SystemHelper helper = SystemHelper.getInstance(this.getEosHome());

		// 使用ANT的删除及拷贝函数
		Project prj = new Project();

		// One filter instance decides which files count as class files in both the deletion scan
		// and the copy phase.
		FileFilter filter = new ClassFilter();

		// 下面将要被删除的文件列表(相对路径，class文件带有/WEB-INF/classes)
		List<String> deletedWebfilesRelativePaths = new ArrayList<String>();

		if (client == null) {
			// Without a caller-supplied client, one is chosen from the application server type
			// recorded in ServerContext.
			client = DeployClientFactory.getDeployClient(ServerContext.getInstance().getAppServerType(), false);
		}

		// 1.第一步，扫描所有的要发布的插件，如果是大版本的更新则需要先删除旧的组件
		for (ContributionDeployModel con : contributions) {
			// 先删除旧的组件目录
			String workingDir = helper.getContributionsWorkingDir(appName, con.isSystem());
			// The per-contribution working directory is workingDir/name; phase 2 below uses the
			// same path, so files removed here are replaced there.
			String contributionWorkingDir = workingDir + "/" + con.getName();

			// 如果不是补丁(即大版本更新)时，应该删除旧的组件目录
			if (!con.isPatch()) {
				// Patches overlay the files already in place, so only a full version removes the
				// old directory first.
				File oldContrDir = new File(contributionWorkingDir);
				if (oldContrDir.exists()) {
					this.log.debug("To deploy the big version " + con.getCurrentVersion() + " of contribution "
							+ con.getName() + ", old contribution files will be undeployed first.");
					// 删除_webcontent目录的文件
					String _webcontentDir = helper.getContributionWorkingDir(appName, con.getName(), con.isSystem())
							+ "/" + "_webcontent";

					// 保存需要删除的_webcontent目录下的文件路径，以便通知客户端
					List<File> filesToDelete = FileHelper.listDirAndFiles(new File(_webcontentDir), null);
					if (filesToDelete.size() > 0) {
						for (File file : filesToDelete) {
							// The _webcontent mirror filled by an earlier deploy holds the same
							// relative layout as the war, so each path relative to it is also the
							// path to remove from the war.
							deletedWebfilesRelativePaths
									.add(FilenameUtil.getRelativePath(_webcontentDir, file.getAbsolutePath()));
						}
						this.log.debug("Contribution " + con.getName()
								+ "'s related web files will be deleted from war dir");
					}

					boolean foundClass = false;

					// Top-level folders other than _webcontent, lib and META-INF are searched for
					// class files; files lying directly in the contribution directory are tested
					// one by one.
					for (File rootfile : oldContrDir.listFiles()) {
						if (rootfile.isDirectory()) {
							String dirName = rootfile.getName();
							if (!dirName.equals("_webcontent") && !dirName.equals("lib")
									&& !dirName.equals("META-INF")) {
								List<File> classFiles = FileHelper.listFiles(rootfile, filter);
								if (classFiles.size() > 0) {
									foundClass = true;
									for (File file : classFiles) {
										// Class paths are taken relative to the contribution
										// directory and prefixed with /WEB-INF/classes, so
										// com/x/A.class under the contribution becomes a file
										// under /WEB-INF/classes/com/x in the war.
										deletedWebfilesRelativePaths
												.add("/WEB-INF/classes"
														+ FilenameUtil.getRelativePath(contributionWorkingDir,
																file.getAbsolutePath()));
									}
								}
							}
						} else {
							if (filter.accept(rootfile)) {
								foundClass = true;
								deletedWebfilesRelativePaths.add("/WEB-INF/classes"
										+ FilenameUtil.getRelativePath(contributionWorkingDir, rootfile.getAbsolutePath()));
							}
						}
					}

					if (foundClass) {
						this.log.debug("Contribution " + con.getName()
								+ "'s related class files will be deleted from war dir");
					}

					// 删除所有旧组件文件
					Delete delete = new Delete();
					// The Delete task removes the whole old contribution directory, apart from the
					// excludes set below.
					delete.setProject(prj);
					delete.setDir(oldContrDir);

					// 如果配置也要覆盖，则删除全部，否则保留配置文件
					if (!con.isOverwriteConfig()) {
						// Builds a space-separated Ant pattern list, here
						// "META-INF/contribution.eosinf META-INF/log4j-contribution.xml ", so both
						// config files survive the delete.
						StringBuffer excludes = new StringBuffer();
						for (String configfile : CONTRIBUTION_CONFIG_FILES) {
							excludes.append("META-INF/");
							excludes.append(configfile);
							excludes.append(" ");
						}
						delete.setExcludes(excludes.toString());
					}

					delete.execute();

					// Deleting around the kept config files leaves empty folders behind; this pass
					// removes those.
					FileHelper.deleteEmptyDirsCascade(oldContrDir);
				}
			}
		}

		// The client is called once with the paths gathered for all contributions, and only when
		// there is something to delete.
		if (deletedWebfilesRelativePaths.size() > 0) {
			try {
				client.deleteWebFilesFrowWar(appName, deletedWebfilesRelativePaths);
				this.log.debug("Web files deleted from war dir");
			} catch (Exception e) {
				// A failure here aborts the method before phase 2, so the old files are gone but
				// no new ones have been copied.
				throw new IOException("Fails to delete web and class files from application server." + e.getMessage());
			}
		}

		// 2.第二步,准备加入所有的组件
		for (ContributionDeployModel con : contributions) {
			String workingDir = helper.getContributionsWorkingDir(appName, con.isSystem());
			// The jar is looked up under contributionsDirPath/system or /user, the layout that
			// extractContributionsToDir and buildTmpContributionsZipFile produce.
			String jarName = (con.isSystem() ? SYSTEM_REPOSITORY_DIR + "/" : USER_REPOSITORY_DIR + "/")
					+ con.getJarNameInRepository();
			String contributionWorkingDir = workingDir + "/" + con.getName();

			// Each contribution gets its own millisecond-named staging directory, removed at the
			// end of the iteration.
			String tmpDir = SystemHelper.getInstance().getTempDir() + "/" + System.currentTimeMillis();

			// 将jar文件解压到临时路径
			FileHelper.extractFromZipToDir(contributionsDirPath + "/" + jarName, tmpDir);
			this.log.debug("Extracted " + con.getName() + "'s jar to temp dir " + tmpDir);

			// 如果配置文件不需覆盖, 则删除临时路径下的配置文件
			if (!con.isOverwriteConfig()) {
				// A config file is dropped from staging only when the working copy already has it,
				// so a first deploy still receives its config files.
				for (String configfile : CONTRIBUTION_CONFIG_FILES) {
					if (new File(contributionWorkingDir + "/META-INF/" + configfile).exists()) {
						new File(tmpDir + "/META-INF/" + configfile).delete();
					}
				}
			}

			int tmpWebBit = 0;

			// 查看是否存在web文件
			DirectoryScanner ds = new DirectoryScanner();
			// The scan looks for any file under webcontent, ignoring the CVS_FILTER patterns, to
			// decide whether this jar carries web files.
			ds.setBasedir(new File(tmpDir));
			ds.setIncludes(new String[] { "webcontent/**" });
			ds.setExcludes(new String[] { CVS_FILTER });
			ds.scan();
			if (ds.getIncludedFiles().length > 0) {
				// webBit accumulates across all contributions for the return value, while
				// tmpWebBit tracks only the current one for the copy decision.
				webBit = 2;
				tmpWebBit = 2;
			}

			// 准备拷贝Web文件到war包中
			String warDir = contributionsDirPath + "/" + "eos-web";
			String oldWebContentPath = tmpDir + "/" + "webcontent";
			String newWebContentPath = contributionWorkingDir + "/" + "_webcontent";

			// 拷贝WEB文件到war包中
			if (tmpWebBit == 2) {
				// With a web context path such as "/portal", files go to eos-web/portal and to
				// _webcontent/portal, keeping the mirror and the war layout identical.
				String webModulePath = warDir;
				if (con.getWebCtxPath() != null) {
					webModulePath += con.getWebCtxPath();
				}

				if (con.getWebCtxPath() != null) {
					newWebContentPath += con.getWebCtxPath();
				}

				// copy all the files to webapp's webcontent dir
				FileHelper.copyFilesToDir(oldWebContentPath, webModulePath, true, true, null, CVS_FILTER);
				// The second copy fills the _webcontent mirror that phase 1 of a later
				// full-version deploy reads to know which war files to remove.
				this.log.debug("Copyed web files to temp eos-web dir");
				// copy all the files to contribution's _webcontent dir
				FileHelper.copyFilesToDir(oldWebContentPath, newWebContentPath, true, true, null, CVS_FILTER);
				this.log.debug("Copyed web files to working dir");
				// webcontent is removed from staging so the final copy to the working directory
				// does not bring it along.
				FileHelper.rmdirCascade(tmpDir + "/" + "webcontent");
			}
			// 否则代表不存在web文件

			// 查看临时目录下是否存在class文件,
			// 包括META-INF目录下的文件需要单独处理
			for (File rootfile : new File(tmpDir).listFiles()) {
				// Only top-level entries are examined here; class files in nested folders are
				// found through FileHelper.listFiles on each top-level folder.
				if (rootfile.isDirectory()) {
					String dirName = rootfile.getName();
					if (!dirName.equals("webcontent") && !dirName.equals("lib")
							&& !dirName.equals("META-INF")) {
						// 查看该子目录下是否存在class文件
						// 这里无法区分，这个目录是否是包名
						List<File> classFiles = FileHelper.listFiles(rootfile, filter);
						// Any class file found in any contribution sets bit 1 of the result.
						if (classFiles.size() > 0) {
							classBit = 1;
							// 拷贝class文件到临时war/WEB-INF/classes目录上
							for (File file : classFiles) {
								// The file's directory relative to tmpDir, with backslashes turned
								// into slashes, is appended to WEB-INF/classes so the package
								// folders are reproduced.
								String relativePath = FileHelper.getDirPath(
										FilenameUtil.getRelativePath(tmpDir, file.getAbsolutePath()));
								relativePath = StringHelper.replace(relativePath, "\\", "/");
								String warClassDir = warDir + "/WEB-INF/classes"
										+ relativePath;
								FileHelper.copyFileToDir(file.getAbsolutePath(), warClassDir);
							}
							this.log.debug("Copyed class files to temp eos-web dir's WEB-INF/classes dir");
						}
					}
				} else {
					// 拷贝class的文件
					if (filter.accept(rootfile)) {
						// A class file at the jar root goes straight into WEB-INF/classes with no
						// subfolder.
						classBit = 1;
						String relativePath = FileHelper
								.getDirPath(FilenameUtil.getRelativePath(tmpDir, rootfile.getAbsolutePath()));
						relativePath = StringHelper.replace(relativePath, "\\", "/");
						String warClassDir = warDir + "/WEB-INF/classes" + relativePath;
						FileHelper.copyFileToDir(rootfile.getAbsolutePath(), warClassDir);
					}
				}
			}

			// 将临时路径下的文件全部拷贝到应用正式路径下
			FileHelper.copyFilesToDir(tmpDir, contributionWorkingDir, true, true, false, null, null);
			// Everything left in staging, class files, lib and META-INF included, has been copied
			// over the working directory.
			this.log.debug("Copyed other contribution files to working dir");

			// 删除临时路径
			FileHelper.rmdirCascade(tmpDir);
			// The staging directory of this contribution is removed before the next one starts.
			this.log.debug("Removed temp dir " + tmpDir);

		}

		// OR of the three flags, a value from 0 to 7.
		return contributionBit | webBit | classBit;
	}

	/**
	 * 将一个插件导入到运行路径下，返回插件文件中包含的种类<br>
	 * 包括三种种类(0 无class资源 , 1 hasClass资源 , 2 hasWeb资源).
	 *
	 * @param eosHome
	 *            Eos安装目录
	 * @param jarPath
	 *            插件jar的路径
	 * @param warDir
	 *            war包的路径
	 * @param appName
	 *            应用名称
	 * @param contribution
	 *            要import的插件
	 * @return 插件文件中包含的种类
	 * @throws IOException
	 */
	public int importContributionJarToWorkingDir(String eosHome, String jarPath, String warDir, String appName,
			ContributionDeployModel contribution)
			throws IOException {

		// The ignore-error variant of SystemHelper is used, so this can run with a caller-supplied
		// eosHome.
		SystemHelper helper = SystemHelper.getInstanceIgnorError(eosHome);

		// The working directory layout matches deployContributionsToWorkingDir, workingDir/name,
		// so both methods write to the same place.
		String workingDir = helper.getContributionsWorkingDir(appName, contribution.isSystem());
		String contributionWorkingDir = workingDir + "/" + contribution.getName();

		// A millisecond-named staging directory, removed at the end.
		String tmpDir = helper.getTempDir() + "/" + System.currentTimeMillis();

		// The whole jar is expanded into staging before anything is copied out.
		FileHelper.extractFromZipToDir(jarPath, tmpDir);

		// 如果配置文件不需覆盖, 则将临时路径下的配置文件删掉
		if (!contribution.isOverwriteConfig()) {
			// Same rule as the bulk deploy: a config file is dropped from staging only when the
			// working directory already has it.
			for (String configfile : CONTRIBUTION_CONFIG_FILES) {
				if (new File(contributionWorkingDir + "/META-INF/" + configfile).exists()) {
					new File(tmpDir + "/META-INF/" + configfile).delete();
				}
			}
		}

		int tmpWebBit = 0;
		int tmpClassBit = 0;

		// 扫描webcontent目录下是否存在文件以判定是否存在Web组件
		DirectoryScanner ds = new DirectoryScanner();
		// Any file under webcontent, outside the CVS_FILTER patterns, marks this jar as carrying
		// web content.
		ds.setBasedir(new File(tmpDir));
		ds.setIncludes(new String[] { "webcontent/**" });
		ds.setExcludes(new String[] { CVS_FILTER });
		ds.scan();
		if (ds.getIncludedFiles().length > 0) {
			// Unlike the bulk deploy, this method sets no contribution bit, so the result stays
			// between 0 and 3.
			tmpWebBit = 2;
		}

		String oldWebContentPath = tmpDir + "/" + "webcontent";

		// 拷贝WEB内容到新版本中
		String newWebContentPath = contributionWorkingDir + "/" + "_webcontent";

		// 拷贝WEB文件到war中
		if (tmpWebBit == 2) {
			// Here warDir is the caller's war path, so web and class files go straight into it.
			String webModulePath = warDir;
			// A web context path such as "/portal" is appended to both the war target and the
			// _webcontent mirror, keeping them aligned.
			if (contribution.getWebCtxPath() != null) {
				webModulePath += contribution.getWebCtxPath();
			}

			if (contribution.getWebCtxPath() != null) {
				newWebContentPath += contribution.getWebCtxPath();
			}

			// The same files are written to the war and to _webcontent, so later undeploys can
			// work out which war files belong to this contribution.
			FileHelper.copyFilesToDir(oldWebContentPath, webModulePath, true, true, false, null, CVS_FILTER);
			FileHelper.copyFilesToDir(oldWebContentPath, newWebContentPath, true, true, false, null,
					CVS_FILTER);
			// 删除临时目录下的webcontent, 避免下面执行整个目录拷贝时重复
			FileHelper.rmdirCascade(tmpDir + "/" + "webcontent");
		}

		FileFilter filter = new ClassFilter();

		// 查看临时目录下是否存在class文件
		for (File rootfile : new File(tmpDir).listFiles()) {
			// Top-level folders other than webcontent, lib and META-INF are searched for class
			// files; files at the jar root are tested directly.
			if (rootfile.isDirectory()) {
				String dirName = rootfile.getName();

				if (!dirName.equals("webcontent") && !dirName.equals("lib")
						&& !dirName.equals("META-INF")) {
					// 查看该子目录下是否有class文件
					List<File> classFiles = FileHelper.listFiles(rootfile, filter);
					if (classFiles.size() > 0) {
						tmpClassBit = 1;
						// 拷贝class文件到war/WEB-INF/classes目录上
						for (File file : classFiles) {
							// The class file's directory relative to staging, slashes normalized,
							// gives its package folder under WEB-INF/classes.
							String relativePath = FileHelper
									.getDirPath(FilenameUtil.getRelativePath(tmpDir, file.getAbsolutePath()));
							relativePath = StringHelper.replace(relativePath, "\\", "/");
							String warClassDir = warDir + "/WEB-INF/classes"
									+ relativePath;
							FileHelper.copyFileToDir(file.getAbsolutePath(), warClassDir);
						}
					}
				}
			} else {
				// 拷贝class文件
				if (filter.accept(rootfile)) {
					// A class file at the jar root goes directly into WEB-INF/classes.
					tmpClassBit = 1;
					String relativePath = FileHelper.getDirPath(
							FilenameUtil
									.getRelativePath(tmpDir, rootfile.getAbsolutePath()));
					relativePath = StringHelper.replace(relativePath, "\\", "/");
					String warClassDir = warDir + "/WEB-INF/classes"
							+ relativePath;
					FileHelper.copyFileToDir(rootfile.getAbsolutePath(), warClassDir);
				}
			}
		}

		// 将临时路径下的文件拷贝(覆盖)到工作路径下
		FileHelper.copyFilesToDir(tmpDir, contributionWorkingDir, true, true, false, null, null);
		
		// 删除临时路径
		FileHelper.rmdirCascade(tmpDir);

		// 2 for web content, 1 for class files; a jar with both gives 3, one with neither gives 0.
		return tmpWebBit | tmpClassBit;
	}

	/**
	 * 列出压缩文件中所有包含的组件.
	 *
	 * @param filepath
	 * @param isSystem
	 *            系统组件为true,用户组件为false
	 * @return 插件列表，集合元素为Contribution对象
	 */
	public static List<ContributionDeployModel> listAllContributionsInFile(String filepath, boolean isSystem) {
		boolean isPatch = false;
		// The suffix alone decides the patch flag: .epd means patch, .ecd means full version; any
		// other name is rejected.
		if (filepath.endsWith(".epd")) {
			isPatch = true;
		} else if (filepath.endsWith(".ecd")) {
			isPatch = false;
		} else {
			// Unlike the other overloads, a wrong suffix is thrown rather than turned into an
			// empty list.
			throw new InvalidResourceNameException("Contribution deploy file", filepath, "should ends with .ecd or .epd");
		}

		// 组件默认都不覆盖配置文件
		return listAllContributionsInFile(filepath, isSystem, isPatch, false, null);
	}

	/**
	 * 列出压缩文件中所有的组件.
	 *
	 * @param filepath
	 * @param isSystem
	 *            系统组件为true,用户组件为false
	 * @param isPatch
	 * @param overwriteConfig
	 * @return 插件列表，集合元素为Contribution对象
	 */
	public static List<ContributionDeployModel> listAllContributionsInFile(String filepath, boolean isSystem,
			boolean isPatch, boolean overwriteConfig) {
		// Passing null for the module name leaves each model's module name as set by its
		// constructor.
		return listAllContributionsInFile(filepath, isSystem, isPatch, overwriteConfig, null);
	}

	/**
	 * 列出ecd文件中所有的组件.
	 *
	 * @param filepath
	 * @param isSystem
	 *            系统组件为true,用户组件为false
	 * @param isPatch
	 * @param overwriteConfig
	 * @param moduleName
	 * @return 插件列表，集合元素为Contribution对象
	 */
	public static List<ContributionDeployModel> listAllContributionsInFile(String filepath, boolean isSystem,
			boolean isPatch, boolean overwriteConfig, String moduleName) {
		List<ContributionDeployModel> list = new ArrayList<ContributionDeployModel>();
		ZipFile zipfile = null;
		try {
			// A static method has no builder, so one is created from the server home to reach the
			// instance manifest reader.
			ContributionBuilder builder = getInstance(ServerContext.getInstance().getServerHome());

			// The archive stays open for the whole enumeration and is closed in finally.
			zipfile = new ZipFile(new File(filepath));
			Enumeration entries = zipfile.getEntries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				// Only jars at the archive root count; nested jars are skipped.
				if (!isContributionJar(entry)) {
					continue;
				}
				
				// The name passed on is the entry name minus ".jar", e.g. foo.jar gives foo, which
				// the manifest reader turns back into foo.jar to extract.
				String tmpName = getContributionNameFromJarName(entry.getName());
				// Each jar is extracted to a temp directory to read its manifest; a failed read
				// returns null and the jar is skipped.
				Manifest props = builder.getContributionManifest(filepath, tmpName);
				if (props == null) {
					continue;
				}
				
				ContributionDeployModel con = newContributionInstance(props);
				// Null means a required attribute was missing or failed the path checks in
				// newContributionInstance; such jars are left out.
				if (con == null) {
					continue;
				}
				// A mismatch between jar file name and manifest name is only logged; the model
				// keeps the manifest name and the entry name as its jar name.
				if (!tmpName.equals(con.getName())) {
					log.error(entry.getName() + " has inconsistent contribution name " + con.getName()
							+ " in MANIFEST.MF");
				}
				con.setJarName(entry.getName());
				// These setters apply the caller's flags, so the patch flag derived from the
				// manifest is overwritten by isPatch.
				con.setSystem(isSystem);
				con.setPatch(isPatch);
				con.setOverwriteConfig(overwriteConfig);
				if (moduleName != null) {
					con.setModuleName(moduleName);
				}
	
				list.add(con);
			}
		} catch (Exception e) {
			// Any exception discards the partial results and returns an empty list.
			e.printStackTrace();
			return new ArrayList<ContributionDeployModel>(3);
		} finally {
			try {
				// Closing errors are ignored so they cannot replace the method's result.
				zipfile.close();
			} catch (Exception e) {
				//ignore
			}
		}
		return list;
	}

	/**
	 * 列出压缩文件中所有包含组件的名称集合.
	 *
	 * @param filepath
	 * @return 插件列表，集合元素为String对象
	 */
	public static List<String> listContributionNamesInFile(String filepath) {
		// Same scan as listAllContributionsInFile, but returns only names.
		List<String> list = new ArrayList<String>(5);
		ZipFile zipfile = null;
		try {
			ContributionBuilder builder = getInstance(ServerContext.getInstance().getServerHome());

			zipfile = new ZipFile(new File(filepath));
			Enumeration entries = zipfile.getEntries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				// Only root-level jar entries are considered.
				if (!isContributionJar(entry)) {
					continue;
				}

				String tmpName = getContributionNameFromJarName(entry.getName());
				Manifest props = builder.getContributionManifest(filepath, tmpName);
				if (props == null) {
					continue;
				}

				// The name is read straight from Bundle-SymbolicName, without the attribute checks
				// that newContributionInstance applies.
				String contrName = getContributionName(props);
				list.add(contrName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception discards the partial list and returns an empty one.
			return new ArrayList<String>(0);
		} finally {
			try {
				zipfile.close();
			} catch (Exception e) {
				//ignore
			}
		}
		return list;
	}

	/**
	 * 从仓库中删除插件的所有版本jar包.
	 *
	 * @param target
	 *            应用服务器
	 * @param appName
	 *            应用名称
	 * @param contributions
	 *            要删除的插件列表
	 */
	public void deleteContributionsFromRepository(TargetEnv target, String appName,
			List<ContributionModel> contributions) {
		// A null or empty list returns before any Ant objects are built.
		if (contributions == null || contributions.size() == 0) {
			return;
		}

		Project prj = new Project();
		Delete delete = new Delete();
		delete.setProject(prj);

		// Every version of each contribution is matched through name_*.jar in its system or user
		// repository, excluding jars whose manifest names another contribution. One Delete task
		// removes them all.
		for (ContributionModel con : contributions) {
			// Each contribution's own system or user repository folder is used, so mixed lists
			// delete from both.
			String fromDirName = SystemHelper.getInstance(this.getEosHome()).getContributionsRepositoryDir(target,
					appName, con.isSystem());
			File fromDir = new File(fromDirName);

			FileSet fs = new FileSet();
			fs.setDir(fromDir);
			fs.setIncludes(con.getName() + "_*.jar");
			// The manifest check needs a real directory to scan; the fileset is added to the
			// Delete task either way.
			if (fromDir.isDirectory()) {
				for (String filename : fs.getDirectoryScanner(prj).getIncludedFiles()) {
					try {
						// Each candidate jar is opened to read its manifest name.
						Manifest props = getContributionManifest(fromDirName + "/" + filename);
						if (!con.getName().equals(getContributionName(props))) {
							// A jar matched by the pattern but naming another contribution is
							// excluded, e.g. foo_bar_1.0.0.jar belonging to foo_bar is kept when
							// deleting foo.
							fs.createExclude().setName(filename);
						}
					} catch (Exception e) {
						// A jar whose manifest cannot be read is only warned about and stays
						// included, so it is deleted.
						this.log.warn(e);
					}
				}
			}
			delete.addFileset(fs);
		}
		// One execute runs every fileset added above.
		delete.execute();
	}

	/**
	 * 建立一个临时压缩文件，包含仓库中指定版本的插件jar包，以及各发布文件中的eos-web和lib.sys目录.
	 *
	 * @param target
	 *            应用服务器
	 * @param appName
	 *            应用名称
	 * @param deployFilePaths
	 *            ecd/epd等多个发布文件路径
	 * @param contributions
	 *            多个发布文件中包含的所有组件
	 * @return 生成的临时zip压缩文件路径,其目录结构是./system/**.jar
	 *         ,./user/**.jar,./eos-web/**,./lib.sys/**
	 * @throws IOException
	 *             IO异常
	 */
	public String buildTmpContributionsZipFile(TargetEnv target, String appName, String[] deployFilePaths,
			List<ContributionDeployModel> contributions) throws IOException {
		// The overload without isSystem gives the repository root holding both the system and user
		// folders.
		String fromDir = SystemHelper.getInstance(this.getEosHome()).getContributionsRepositoryDir(target, appName);

		// The zip is named by the current millis inside the temp directory and returned to the
		// caller, who owns it.
		String zipFile = SystemHelper.getInstance(this.getEosHome()).getTempDir() + "/"
				+ System.currentTimeMillis() + ".zip";

		// The first zip call must create the file and later ones append; this flag tracks whether
		// the file exists yet.
		boolean appendZip = false;

		if (contributions != null && contributions.size() > 0) {
			// One filter per contribution selects exactly name_currentVersion.jar in its system or
			// user folder.
			FileIncludeFilter[] filters = new FileIncludeFilter[contributions.size()];

			int i = 0;
			for (ContributionModel con : contributions) {
				if (con.isSystem()) {
					filters[i++] = new FileIncludeFilter(new File(fromDir), SYSTEM_REPOSITORY_DIR,
							con.getName() + "_" + con.getCurrentVersion() + ".jar");
				} else {
					filters[i++] = new FileIncludeFilter(new File(fromDir), USER_REPOSITORY_DIR,
							con.getName() + "_" + con.getCurrentVersion() + ".jar");
				}
			}

			try {
				// A zip failure is logged and appendZip still becomes true.
				EOSZipper.zip(fromDir, zipFile, filters, null, false);
			} catch (Exception e) {
				this.log.error(e);
			}
			this.log.debug("Added all contribution jars to zip");
			appendZip = true;
		}

		// put all ecd's eos-web to the eos-web folder
		String tmpDir = SystemHelper.getInstance(this.getEosHome()).getTempDir() + "/" + "eos-web"
				+ System.currentTimeMillis();

		FileHelper.mkdir(tmpDir);

		// Every deploy file is extracted into the same temp directory, so their web modules, lib
		// jars and extension folders are merged into one eos-web tree.
		for (String ecdPath : deployFilePaths) {
			extractWebModuleToDir(ecdPath, tmpDir);
			this.log.debug("Extracted eos-web to temp dir from ecd/epd");
		}

		// eos-web is zipped only when some archive produced it; a lib-only archive also creates it
		// through its WEB-INF/lib folder.
		if (new File(tmpDir + "/" + "eos-web").exists()) {
			try {
				// Appends when jars were written first, otherwise creates the zip, keeping the
				// eos-web/ prefix inside it.
				EOSZipper.zip(tmpDir, zipFile, new FileIncludeFilter(new File(tmpDir),
						"eos-web" + "/*", "*"), null, appendZip);
			} catch (Exception e) {
				this.log.error(e);
			}

			// Set after the web module step so the lib.sys step appends to the same zip.
			appendZip = true;
			this.log.debug("Added web module to zip");
		}

		FileHelper.rmdirCascade(tmpDir);
		this.log.debug("Removed temp dir " + tmpDir);

		// put all ecd's lib.sys to the lib.sys folder
		tmpDir = SystemHelper.getInstance(this.getEosHome()).getTempDir() + "/" + "lib.sys"
				+ System.currentTimeMillis();

		// A fresh temp directory for merging every archive's lib.sys jars.
		FileHelper.mkdir(tmpDir);

		// Each deploy file's lib.sys jars are flattened into tmpDir/lib.sys, so equal file names
		// from different archives map to one file.
		for (String ecdPath : deployFilePaths) {
			extractSysLibToDir(ecdPath, tmpDir);
			this.log.debug("Extracted system lib to temp dir from ecd/epd");
		}

		if (new File(tmpDir + "/" + "lib.sys").exists()) {
			try {
				// lib.sys is the last part added, so appendZip is not updated afterwards.
				EOSZipper.zip(tmpDir, zipFile,
						new FileIncludeFilter(new File(tmpDir), "lib.sys" + "/*", "*"), null, appendZip);
			} catch (Exception e) {
				this.log.error(e);
			}
			this.log.debug("Added system lib to zip");
		}

		FileHelper.rmdirCascade(tmpDir);
		this.log.debug("Removed temp dir " + tmpDir);

		// The zip layout is system/, user/, eos-web/ and lib.sys/, matching what
		// extractContributionsToDir and deployContributionsToWorkingDir expect.
		return zipFile;
	}

	/**
	 * 从运行路径下删除名称匹配的多个插件目录.
	 *
	 * @param appName
	 *            应用名称
	 * @param isSystem
	 *            系统组件为true,用户组件为false
	 * @param contributionNames
	 *            要删除的插件名称列表,用于模式匹配名字
	 * @throws Exception
	 *             IO异常
	 */
	public void deleteContributionsFromWorkingDir(String appName, boolean isSystem, String[] contributionNames)
			throws Exception {

		// A null array returns at once; an empty one scans and matches nothing.
		if (contributionNames == null) {
			return;
		}

		String fromDirName = SystemHelper.getInstance(this.getEosHome()).getContributionsWorkingDir(appName, isSystem);

		File fromDir = new File(fromDirName);

		Project prj = new Project();
		Delete delete = new Delete();
		delete.setProject(prj);

		DirectoryScanner scan = new DirectoryScanner();
		scan.setBasedir(fromDir);
		// The names are Ant patterns, so "foo*" removes the directories for foo and foobar alike.
		scan.setIncludes(contributionNames);
		scan.scan();
		// Only matching directories are removed; files at the working root matching a pattern are
		// left.
		String[] dirs = scan.getIncludedDirectories();

		for (int i = 0; i < dirs.length; i++) {
			// The same Delete task is pointed at a new directory and run again for each match.
			delete.setDir(new File(fromDirName + "/" + dirs[i]));
			delete.execute();
		}
	}

	/**
	 * 删除指定的插件相关文件从war包中.
	 *
	 * @param warDir
	 *            war包路径
	 * @param webFiles
	 *            插件相关web文件列表
	 * @param webModulePath
	 *            web文件的根目录, 用于计算相对路径
	 */
	public void deleteWebFilesFromWarDir(String warDir, List<File> webFiles, String webModulePath) {

		// A missing war directory or a null list means there is nothing to remove.
		if (!new File(warDir).exists()) {
			return;
		}

		if (webFiles == null) {
			return;
		}

		for (File file : webFiles) {
			// Each file's path relative to webModulePath is appended to warDir, so a file under
			// _webcontent/portal maps to the same place under the war.
			File fileDeleted = new File(warDir
					+ FilenameUtil.getRelativePath(webModulePath, file.getAbsolutePath()));
			// Files already gone are skipped, so repeated calls cause no error.
			if (fileDeleted.exists()) {
				fileDeleted.delete();
			}
		}

	}

	/**
	 * 删除指定的插件class文件从war包中.
	 *
	 * @param warDir
	 *            war包路径
	 * @param classFiles
	 *            插件相关class文件列表
	 * @param classRootDir
	 *            class文件根目录
	 */
	public void deleteClassFilesFromWarDir(String warDir, List<File> classFiles, String classRootDir) {

		// Same guards as the web file variant: no war directory or no list, nothing happens.
		if (!new File(warDir).exists()) {
			return;
		}

		if (classFiles == null) {
			return;
		}

		for (File file : classFiles) {
			// The class file's path relative to classRootDir is placed under
			// warDir/WEB-INF/classes, matching where the deploy methods copied it.
			File fileDeleted = new File(warDir + "/WEB-INF/classes"
					+ FilenameUtil.getRelativePath(classRootDir, file.getAbsolutePath()));
			if (fileDeleted.exists()) {
				fileDeleted.delete();
			}
		}

	}

	/**
	 * 获取插件仓库的根目录.(格式: appPath/repositories/system 或 appPath/repositories/user)
	 *
	 * @param appPath
	 *            应用路径
	 * @param isSystem
	 *            系统组件为true,用户组件为false
	 * @return 仓库的根目录
	 */
	public String getContributionsRepositoryDir(String appPath, boolean isSystem) {
		// Built from appPath alone, e.g. /apps/a gives /apps/a/repositories/system or
		// /apps/a/repositories/user.
		return (isSystem) ? appPath + "/" + "repositories" + "/" + SYSTEM_REPOSITORY_DIR
				: appPath + "/"
						+ "repositories" + "/" + USER_REPOSITORY_DIR;
	}

	/**
	 * 获取用户插件Repository目录.
	 *
	 * @param target
	 *            应用服务器
	 * @param appName
	 *            应用名称
	 * @return 用户插件Repository目录
	 */
	public String getUserContributionsRepositoryDir(TargetEnv target, String appName) {
		// The user folder below the application repository directory resolved by
		// getAppRepositoryDir.
		return this.getAppRepositoryDir(target, appName) + "/" + USER_REPOSITORY_DIR;
	}

	/**
	 * 获取组件插件Repository目录.
	 *
	 * @param target
	 *            应用服务器
	 * @param appName
	 *            应用名称
	 * @return 组件插件Repository目录
	 */
	public String getSysContributionsRepositoryDir(TargetEnv target, String appName) {
		// The system folder below the same application repository directory.
		return this.getAppRepositoryDir(target, appName) + "/" + SYSTEM_REPOSITORY_DIR;
	}

	/**
	 * 获取用户插件工作路径目录.
	 *
	 * @param appName
	 *            应用名称
	 * @return 用户插件工作路径目录
	 */
	public String getUserContributionsWorkingDir(String appName) {
		// E.g. app "a" gives workingRoot/a/work/user.
		return this.getWorkingRootDir() + "/" + appName + "/" + USER_WORKING_DIR;
	}

	/**
	 * 获取组件插件工作路径目录.
	 *
	 * @param appName
	 *            应用名称
	 * @return 组件插件工作路径目录
	 */
	public String getSysContributionsWorkingDir(String appName) {
		// E.g. app "a" gives workingRoot/a/work/system.
		return this.getWorkingRootDir() + "/" + appName + "/" + SYSTEM_WORKING_DIR;
	}

	/**
	 * 列出插件仓库中所有以contributionName为插件名,version为大版本而version_XXXX为小版本的包.
	 *
	 * @param target
	 *            应用服务器
	 * @param appName
	 *            应用名称
	 * @param contribution
	 *            待比较的插件
	 * @return 插件仓库中所有以contributionName为插件名,version为大版本而version_xxxx为小版本的包的名称集合.
	 */
	public String[] listVersions(TargetEnv target, String appName, ContributionModel contribution) {
		List<String> rtnlist = new ArrayList<String>();
		// The repository folder follows the contribution's system flag.
		String dir = SystemHelper.getInstance(this.getEosHome()).getContributionsRepositoryDir(target, appName,
				contribution.isSystem());

		DirectoryScanner scan = new DirectoryScanner();
		scan.setBasedir(new File(dir));
		// The pattern name_*.jar also matches jars of any contribution whose name starts with this
		// name followed by "_", so jars whose manifest names another contribution are skipped.
		scan.setIncludes(new String[] { contribution.getName() + "_*.jar" });
		// Only the top level of the folder is scanned, as the pattern has no directory part.
		scan.scan();
		String[] filenames = scan.getIncludedFiles();

		// The index is advanced inside the body, so a failure can leave the loop by returning.
		for (int i = 0; i < filenames.length;) {
			String conJarFilePath = dir + "/" + filenames[i];
			try {
				// Every candidate jar is opened to read its manifest.
				Manifest props = getContributionManifest(conJarFilePath);
				if (!contribution.getName().equals(getContributionName(props))) {
					i++;
					continue;
				}
				// Bundle-Version holds the big version; the file name carries the patch suffix
				// after it.
				String conBigVersion = getContributionVersion(props);

				// The version starts at the first occurrence of the manifest version after the
				// name and runs to ".jar": foo_1.0.0_0002.jar with Bundle-Version 1.0.0 gives
				// 1.0.0_0002.
				int begin = filenames[i].indexOf(conBigVersion,
						filenames[i].indexOf(contribution.getName()) + contribution.getName().length());
				int end = filenames[i].indexOf(".jar");

				rtnlist.add(filenames[i].substring(begin, end));

				i++;
			} catch (Exception e) {
				this.log.warn("error when get contribution metadata from " + conJarFilePath);
				this.log.warn(e);
				// One unreadable jar makes the whole result empty, not just that entry.
				return new String[0];
			}
		}

		String[] newarr = new String[rtnlist.size()];
		rtnlist.toArray(newarr);
		// String order puts the big version before its patches, e.g. 1.0.0, 1.0.0_0001,
		// 1.0.0_0002, which callers rely on when replaying versions in order.
		Arrays.sort(newarr);

		return newarr;
	}

	/**
	 * 在插件仓库中查找是否存在某插件的某个版本.
	 *
	 * @param target
	 *            应用服务器
	 * @param appName
	 *            应用名称
	 * @param contribution
	 *            待比较的插件
	 * @param version
	 *            版本号
	 * @return 插件仓库中查找是否存在某插件的某个版本.
	 */
	public boolean hasContributionVersion(TargetEnv target, String appName, ContributionModel contribution,
			String version) {
		String dir = SystemHelper.getInstance(this.getEosHome()).getContributionsRepositoryDir(target, appName,
				contribution.isSystem());
		DirectoryScanner scan = new DirectoryScanner();
		scan.setBasedir(new File(dir));
		// Checks only for the exact file name; the manifest is not read here.
		scan.setIncludes(new String[] { contribution.getName() + "_" + version + ".jar" });
		scan.scan();
		if (scan.getIncludedFiles().length > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取默认的组件ecd列表.
	 *
	 * @return 默认的组件ecd文件路径列表
	 */
	public String[] listDefaultSystemEcds() {

		DirectoryScanner scan = new DirectoryScanner();
		// Default archives are looked up in the ecd folder under the base directory.
		String basedir = this.getBaseDir() + "/" + DEFAULT_ECD_DIR;
		scan.setBasedir(new File(basedir));
		// Only top-level .ecd files match; subfolders are not searched.
		scan.setIncludes(new String[] { "*.ecd" });
		scan.scan();
		String[] ecdPaths = scan.getIncludedFiles();

		// Guards the array before it is turned into absolute paths.
		if (ecdPaths == null) {
			return new String[0];
		}

		for (int i = 0; i < ecdPaths.length; i++) {
			// The scanner gives paths relative to basedir; they are made absolute in place.
			ecdPaths[i] = basedir + "/" + ecdPaths[i];
		}

		return ecdPaths;
	}

	/**
	 * 获取指定模块在ECD目录中的ecd文件绝对路径列表.
	 *
	 * @param options
	 *            模块名称
	 * @param isSystem
	 * @return 指定模块的ecd列表
	 */
	public List<String> findEcdPathsOfModules(String[] options, boolean isSystem) {

		// Null or empty input returns an empty list without loading the module configuration.
		if (options == null || options.length == 0) {
			return new ArrayList<String>(0);
		}

		List<String> ecdPaths = new ArrayList<String>(1);
		// System and user modules come from separate lists, chosen by isSystem.
		List<Module> modules = OptionsConfig.getInstance().getModules(isSystem);

		for (int i = 0; i < options.length; i++) {
			for (int j = 0; j < modules.size(); j++) {
				Module module = modules.get(j);
				// Module names match exactly; a name given twice in options adds its archives
				// twice.
				if (options[i].equals(module.getName())) {
					String optionName = module.getOptionName();
					String optionDir = "";
					// An option name other than "EOS" becomes a subfolder: option X with a.ecd
					// gives X/a.ecd, while EOS or null gives a.ecd.
					if (optionName != null && !optionName.equals("EOS")) {
						optionDir = optionName + "/";
					}
					for (String ecdName : module.listEcds()) {
						ecdPaths.add(optionDir + ecdName);
					}
				}
			}
		}

		List<String> absolutePaths = new ArrayList<String>(ecdPaths.size());
		for (String ecdPath : ecdPaths) {
			// Each relative path is placed under the base ecd folder, e.g. X/a.ecd becomes
			// baseDir/ecd/X/a.ecd.
			absolutePaths.add(this.getEcdAbsPath(ecdPath));
		}

		return absolutePaths;
	}

	/**
	 * 获取ECD的绝对路径
	 *
	 * @param ecdPath
	 *            文件路径
	 * @return ECD的绝对路径
	 */
	private String getEcdAbsPath(String ecdPath) {
		// Joins the base ecd folder and the given relative path.
		String basedir = this.getBaseDir() + "/" + DEFAULT_ECD_DIR;
		return basedir + "/" + ecdPath;
	}

	/**
	 * @param zipEntry. 判断ZipEntry是否是插件jar的类型
	 * @return boolean
	 */
	public static boolean isContributionJar(ZipEntry zipEntry) {
		// Directories are rejected before the name is tested.
		if (zipEntry.isDirectory()) {
			return false;
		}
		String filename = zipEntry.getName();
		return isContributionJar(filename);
	}

	/**
	 * 判断文件名是否是组件jar文件xxxx_xxx.jar 或xxx.jar格式. (zip格式的jar包名)
	 *
	 * @param filename
	 * @return boolean
	 */
	public static boolean isContributionJar(String filename) {
		// 只接受压缩包根目录下的jar包
		if (filename.indexOf("/") != -1) {
			return false;
		}
		// The extension test ignores case: Foo.JAR passes, a/b.jar fails the root check above, and
		// "jar" with no dot fails here.
		int pos = filename.lastIndexOf(".");
		if (pos == -1) {
			return false;
		}
		String ext = filename.substring(pos + 1, filename.length());
		if (ext.toLowerCase().equals("jar")) {
			return true;
		}
		return false;
	}

	/**
	 * 获取组件文件名,该文件名指的是jar包名前的文字.
	 *
	 * @param jarName 文件名
	 * @return 组件文件名
	 */
	public static String getContributionNameFromJarName(String jarName) {
		// Cuts at the first ".jar", e.g. foo.jar gives foo; a name without ".jar" is returned
		// unchanged.
		int pos = jarName.indexOf(".jar");
		if (pos != -1) {
			return jarName.substring(0, pos);
		}
		return jarName;
	}

	/**
	 * 截取大版本号，即"_"之前的字符串.
	 *
	 * @param version 版本号
	 * @return 大版本号
	 */
	public static String getBigVersion(String version) {
		// "1.0.0_0003" gives "1.0.0"; a version without "_" is already a big version.
		int pos = version.indexOf("_");
		if (pos == -1) {
			return version; // 直接返回原文本
		} else {
			return version.substring(0, pos); // 截取"_"之前
		}
	}

	/**
	 * 截取插件小版本号，即"_"之后的字符串.
	 *
	 * @param version 版本号
	 * @return 小版本号, 没有小版本号时返回null
	 */
	public static String getSmallVersion(String version) {
		// "1.0.0_0003" gives "0003"; null signals a plain big version.
		int pos = version.indexOf("_");
		if (pos == -1) {
			return null;
		} else {
			return version.substring(pos + 1, version.length()); // 截取"_"之后
		}
	}

	/**
	 * 获取ECD、EPD压缩文件中指定名称的Contribution jar包下的MANIFEST.MF配置文件.
	 *
	 * @param ecdPath
	 *            ECD/EPD压缩文件绝对路径
	 * @param contributionName
	 *            插件名 (ecd中只有jar包名)
	 * @return 插件MANIFEST.MF配置文件
	 * @throws Exception
	 *             IO异常
	 */
	public Manifest getContributionManifest(String ecdPath, String contributionName) throws Exception {

		// The contribution name plus millis keeps parallel manifest reads of different jars apart.
		String tmpdir = SystemHelper.getInstanceIgnorError(this.getEosHome()).getTempDir() + "/"
				+ contributionName + System.currentTimeMillis();

		ZipEntryIncludeFilter[] filters = new ZipEntryIncludeFilter[1];
		// Matches only the jar named contributionName.jar at the archive root.
		filters[0] = new ZipEntryIncludeFilter("/", contributionName + ".jar");

		try {
			// An extraction failure is logged; reading the missing jar below then fails and the
			// method returns null.
			EOSZipper.unZip(ecdPath, tmpdir, false, filters, null);
		} catch (Exception e) {
			this.log.error(e);
		}

		try {
			// Any Throwable while reading becomes a null result, which the list methods treat as
			// "skip this jar".
			return ContributionBuilder.getContributionManifest(tmpdir + "/" + contributionName + ".jar");
		} catch (Throwable e) {
			this.log.error(e);
			return null;
		} finally {
			// The temp directory is removed on success and on failure.
			FileHelper.rmdirCascade(tmpdir);
		}
	}

	/**
	 * 获取插件jar包中的Manifest对象.
	 *
	 * @param contributionJarFilePath
	 * @return Manifest对象
	 * @throws Exception
	 */
	public static Manifest getContributionManifest(String contributionJarFilePath) throws Exception {
		ZipEntry manifestEntry = null;
		// Opens the jar and looks for the manifest by its exact, case-sensitive entry name.
		ZipFile zip = new ZipFile(contributionJarFilePath);
		Enumeration entries = zip.getEntries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			if (entry.getName().equals("META-INF/MANIFEST.MF")) {
				manifestEntry = entry;
				break;
			}
		}
		if (manifestEntry == null) {
			// The jar is closed before throwing so the file handle is released.
			zip.close();
			throw new ResourceNotFoundException("Contribution metadata file", contributionJarFilePath + "'s MANIFEST.MF",
					null, null);
		}
		InputStream in = zip.getInputStream(manifestEntry);
		Manifest props = new Manifest();
		try {
			// A parse error is rethrown after finally has closed the stream and the jar.
			props.read(in);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				// ignore
			}
			zip.close();
		}
		return props;
	}

	/**
	 * 获取插件的名称.(get method of CONTRIBUTION_NAME)
	 *
	 * @param properties
	 * @return 返回插件的名称, 不是显示名称
	 */
	public static String getContributionName(Manifest properties) {
		// Returns null when the manifest has no Bundle-SymbolicName.
		return properties.getMainAttributes().getValue(CONTRIBUTION_NAME);
	}

	/**
	 * 获取插件版本(Bundle-Version).
	 *
	 * @param properties
	 * @return contribution versions
	 */
	public static String getContributionVersion(Manifest properties) {
		// This is the big version; patch suffixes appear only in repository file names.
		return properties.getMainAttributes().getValue(CONTRIBUTION_VERSION);
	}

	/**
	 * 获取插件的依赖.
	 * <br/><b>(get method of CONTRIBUTION_DEPENDS)</b>
	 *
	 * @param properties
	 * @return 插件的依赖
	 */
	public static String getContributionDependences(Manifest properties) {
		// The raw Require-Bundle value, split into names by listDependentContributions.
		return properties.getMainAttributes().getValue(CONTRIBUTION_DEPENDS);
	}

	/**
	 * 获取插件的WebContext(已修整).
	 * <br/><b>(get method of CONTRIBUTION_WEBCTXPATH)</b>
	 *
	 * @param properties
	 * @return 插件的WebContext
	 */
	public static String getWebContextPath(Manifest properties) {
		String webCtxPath = properties.getMainAttributes().getValue(CONTRIBUTION_WEBCTXPATH);
		// A missing or blank attribute becomes the root path "/".
		if (webCtxPath == null || webCtxPath.trim().length() == 0) {
			webCtxPath = "/";
		} else {
			webCtxPath = webCtxPath.trim();
			// A leading backslash becomes a slash: "\portal" gives "/portal"; replaceFirst takes a
			// regex, so "\\\\" matches one backslash and only the first one is changed.
			if (webCtxPath.trim().startsWith("\\")) {
				webCtxPath = webCtxPath.replaceFirst("\\\\", "/");
			} else if (!webCtxPath.startsWith("/")) {
				// A path without a leading separator gets one: "portal" gives "/portal", while
				// "/portal" stays as is.
				webCtxPath = "/" + webCtxPath.trim();
			}
		}
		return webCtxPath;
	}

	/**
	 * 获取contribution显示名称.
	 *
	 * @param properties
	 * @return contribution显示名称
	 */
	public static String getDisplayName(Manifest properties) {
		// Returns null when absent; newContributionInstance then falls back to the symbolic name.
		return properties.getMainAttributes().getValue(CONTRIBUTION_DISPLAY_NAME);
	}

	/**
	 * 判断一个文件是否是补丁文件.(以.epd结尾的文件)
	 *
	 * @param filename 文件名
	 * @return true:是补丁文件
	 */
	public static boolean isPatch(String filename) {
		// Only the .epd suffix marks a patch; .ecd and every other name return false.
		if (filename.endsWith(".epd")) {
			return true;
		}
		return false;
	}

	/**
	 * 根据现有版本获取下一个补丁版本.
	 *
	 * @param currentVersion 当前版本
	 * @return 下一个补丁版本
	 */
	public static String getNextPatchVersion(String currentVersion) {
		int pos = currentVersion.indexOf("_");
		if (pos == -1) {
			// The first patch of a big version: "1.0.0" gives "1.0.0_0001".
			return currentVersion + "_0001";
		} else {
			String patchNo = currentVersion.substring(pos + 1, currentVersion.length());
			String noStr = StringHelper.trimLeadingZero(patchNo);
			// "1.0.0_0009" trims to "9", adds one to get 10, and pads to "0010", giving
			// "1.0.0_0010"; a non-numeric suffix makes Integer.parseInt throw
			// NumberFormatException.
			int nextNo = Integer.parseInt(noStr) + 1;
			// Padding to four digits keeps string order equal to numeric order up to 9999, which
			// the sorted version lists depend on.
			String nextNoStr = StringHelper.fillLeadingZeroToLength(String.valueOf(nextNo), 4);
			return currentVersion.substring(0, pos) + "_" + nextNoStr;
		}
	}

	/**
	 * 判断是否是一个合法的版本升级.<br/>
	 * 如果无旧的版本，则只有非补丁发布合法.<br/>
	 * 如果有旧的版本，新的版本号不能带"_".
	 *
	 * <br/><br/>1. 如果是patch，则新版本号必须与旧版本的大版本号一致(e.g. 1.0.0
	 * patching 1.0.0_0001). <br/> 2. 如果是normal，则按"."逐段比较数字,
	 * 新的版本号不能低于旧的大版本号; 前面各段相同时新版本号的段数不能少于旧版本号.
	 *
	 * @param oldVersion
	 * @param newVersion
	 * @param isPatch
	 * @return true:如果是一个合法的版本升级
	 */
	public static boolean isValidDeployVersion(String oldVersion, String newVersion, boolean isPatch) {
		// With no old version only a full deploy is valid: old null, new "1.0.0" gives true unless
		// isPatch.
		if (oldVersion == null && newVersion != null) {
			if (!isPatch) {
				return true;
			} else {
				return false;
			}
		} else if (oldVersion != null && oldVersion.length() != 0 && newVersion != null
				&& newVersion.length() != 0) {
			// A new version must be a plain big version; "1.0.0_0001" is rejected because patch
			// numbers are assigned by the repository, not by the caller.
			if (newVersion.indexOf("_") != -1) {
				return false;
			}
			if (isPatch) {
				// A patch must target the installed big version: old "1.0.0_0002" and new "1.0.0"
				// give true, new "1.1.0" gives false.
				if (newVersion.equals(getBigVersion(oldVersion))) {
					return true;
				} else {
					return false;
				}
			} else {
				// Only the big part of the old version is compared, so "1.0.0_0005" compares as
				// "1.0.0".
				String oldVersion1 = getBigVersion(oldVersion);
				String[] num1 = oldVersion1.split("[.]");
				String[] num2 = newVersion.split("[.]");

				int minLen = 0;
				if (num1.length <= num2.length) {
					minLen = num1.length;
				} else {
					minLen = num2.length;
				}

				// Segments are compared as numbers, so old "1.2" and new "1.10" give 2 < 10 and
				// true; a non-numeric segment makes parseInt throw.
				for (int i = 0; i < minLen; i++) {
					int no1 = Integer.parseInt(num1[i]);
					int no2 = Integer.parseInt(num2[i]);
					if (no1 > no2) {
						return false;
					} else if (no1 < no2) {
						return true;
					} else {
						continue;
					}
				}

				// When all shared segments are equal, the new version must have at least as many:
				// "1.2.0" to "1.2" is false, "1.2" to "1.2.0" and equal versions are true.
				if (num2.length >= num1.length) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			// Also reached when old is null and new is null, or when either string is empty.
			return false;
		}
	}

	/**
	 * 将一组多版本的插件打包到一个压缩包.<br/>
	 * 对每个插件，在仓库中选出在大版本和当前版本之间的所有版本.
	 *
	 * @param target
	 *            应用服务器
	 * @param appName
	 *            应用名称
	 * @param contributions
	 *            要export的插件(currentVersion为待导出版本)
	 * @param toDir
	 *            要打包到的目标路径
	 * @return 压缩包
	 */
	public String exportContributionsToZip(TargetEnv target, String appName,
			List<ContributionModel> contributions, String toDir) {
		// The target directory is created when missing.
		File toDirfile = new File(toDir);
		if (!toDirfile.exists()) {
			FileHelper.mkdir(toDirfile);
		}

		// The zip is named by the current millis inside toDir.
		String zipFileName = toDir + "/" + System.currentTimeMillis() + ".zip";

		// get the basedir, files under which will be added into the zip
		String basedir = this.getAppRepositoryDir(target, appName);

		// Filters for all contributions are collected so one zip call writes them together.
		List<FileIncludeFilter> filters = new ArrayList<FileIncludeFilter>();

		// get all versions for a contribution in the repository
		for (ContributionModel con : contributions) {
			// Ascending list of all stored versions whose manifest name matches.
			String[] versions = this.listVersions(target, appName, con);
			String dirPattern = null;
			// Filters match inside the system or user repository folder, so the zip keeps that
			// folder prefix.
			if (con.isSystem()) {
				dirPattern = SYSTEM_REPOSITORY_DIR + "/" + "*";
			} else {
				dirPattern = USER_REPOSITORY_DIR + "/" + "*";
			}
			// 当前大版本号
			String bigVersion = getBigVersion(con.getCurrentVersion());

			for (String version : versions) {
				// 仅保存当前版本相关的包
				if (version.compareTo(bigVersion) >= 0 && version.compareTo(con.getCurrentVersion()) <= 0) {
					// Versions from the big version up to the current one, by string order:
					// current 1.0.0_0002 includes 1.0.0, 1.0.0_0001 and 1.0.0_0002 but not
					// 1.0.0_0003 or 1.1.0.
					filters.add(new FileIncludeFilter(new File(basedir), dirPattern, con.getName()
							+ "_" + version + ".jar"));
				}
			}
		}

		FileIncludeFilter[] filterArr = new FileIncludeFilter[filters.size()];
		filters.toArray(filterArr);

		try {
			// A zip failure is logged and the file name is still returned.
			EOSZipper.zip(basedir, zipFileName, filterArr, null, false);
		} catch (Exception e) {
			this.log.error(e);
		}

		return zipFileName;
	}

	/**
	 * 将一个版本切换的插件导出为压缩包.
	 *
	 * @param target
	 *            应用服务器
	 * @param appName
	 *            应用名称
	 * @param switchedContribution
	 *            切换版本的插件
	 * @param toDir
	 *            要打包到的目标路径
	 * @return 压缩包
	 */
	public String exportSwitchedContributionToZip(TargetEnv target, String appName,
			ContributionDeployModel switchedContribution, String toDir) {
		// The target directory is created when missing.
		File toDirfile = new File(toDir);
		if (!toDirfile.exists()) {
			FileHelper.mkdir(toDirfile);
		}

		// The zip is named by the current millis inside toDir.
		String zipFileName = toDir + "/" + System.currentTimeMillis() + ".zip";

		// get the basedir, files under which will be added into the zip
		String repositoryDir = SystemHelper.getInstance(this.getEosHome()).getContributionsRepositoryDir(
				target, appName);

		// Ascending version list; the loop below relies on that order.
		String[] versions = this.listVersions(target, appName, switchedContribution);

		// 选择要被添加到zip包中的版本号
		String bigVersion = getBigVersion(switchedContribution.getSwitchVersion());

		// Filters selecting jars from the big version up to the switch version.
		List<FileIncludeFilter> filters = new ArrayList<FileIncludeFilter>();

		// get all versions from the big version to the switched version
		for (String version : versions) {
			// Versions sorting below the big version of the switch version are skipped, e.g. 0.9.0
			// when switching to 1.0.0_0001.
			if (version.compareTo(bigVersion) >= 0) {
				if (version.compareTo(switchedContribution.getSwitchVersion()) <= 0) {
					filters.add(new FileIncludeFilter(new File(repositoryDir),
							(switchedContribution.isSystem() ? SYSTEM_REPOSITORY_DIR
									: USER_REPOSITORY_DIR), switchedContribution.getName() + "_"
									+ version + ".jar"));
				} else {
					// Because the list is sorted, the first version past the switch version ends
					// the loop.
					break;
				}
			}
		}

		FileIncludeFilter[] filterArr = new FileIncludeFilter[filters.size()];
		filters.toArray(filterArr);

		try {
			// A zip failure is logged and the file name is still returned.
			EOSZipper.zip(repositoryDir, zipFileName, filterArr, null, false);
		} catch (Exception e) {
			this.log.error(e);
		}

		return zipFileName;
	}

	/**
	 * 将指定插件在仓库中当前版本jar包的META-INF配置文件导出到压缩包中.
	 *
	 * @param target
	 *            应用服务器
	 * @param appName
	 *            应用名称
	 * @param contributions
	 *            要export的插件(currentVersion为待导出版本)
	 * @param toDir
	 *            要打包到的目标路径
	 * @param filename
	 *            压缩包文件名, 无扩展名时补充.zip
	 * @return 压缩包
	 */
	public String exportContributionConfigsToZip(TargetEnv target, String appName,
			List<ContributionModel> contributions, String toDir, String filename) {
		// Repository paths and the temp directory both come from this builder's eosHome.
		SystemHelper helper = SystemHelper.getInstance(this.getEosHome());

		// Per-contribution META-INF contents are gathered here before zipping.
		String tmpDir = helper.getTempDir() + "/" + System.currentTimeMillis();

		File toDirfile = new File(toDir);
		if (!toDirfile.exists()) {
			FileHelper.mkdir(toDirfile);
		}

		// Only a name without any dot gets ".zip": "cfg" becomes "cfg.zip", "cfg.tar" stays as is.
		if (filename.indexOf(".") == -1) {
			filename = filename + ".zip";
		}

		String zipFileName = toDir + "/" + filename;

		ZipEntryIncludeFilter[] includeFilters = new ZipEntryIncludeFilter[1];
		// Only entries under META-INF are extracted from each jar.
		includeFilters[0] = new ZipEntryIncludeFilter("META-INF/*", "*");

		// Version control and lost+found folders below META-INF are left out.
		ZipEntryExcludeFilter[] excludeFilters = new ZipEntryExcludeFilter[3];
		excludeFilters[0] = new ZipEntryExcludeFilter("*/CVS", "*");
		excludeFilters[1] = new ZipEntryExcludeFilter("*/.svn", "*");
		excludeFilters[2] = new ZipEntryExcludeFilter("*/lost+found", "*");

		for (ContributionModel con : contributions) {
			if (con.isSystem()) {
				// The zip layout becomes system/name/META-INF/... or user/name/META-INF/..., one
				// folder per contribution.
				String tmpConDir = tmpDir + "/" + SYSTEM_REPOSITORY_DIR + "/" + con.getName();
				// The jar file name comes from the model's getJarNameInRepository, inside the
				// repository folder matching its system flag.
				String conJarFile = helper.getContributionsRepositoryDir(target, appName,
						con.isSystem())
						+ "/" + con.getJarNameInRepository();
				FileHelper.extractFromZipToDir(conJarFile, tmpConDir, includeFilters, excludeFilters);
			} else {
				String tmpConDir = tmpDir + "/" + USER_REPOSITORY_DIR + "/" + con.getName();
				String conJarFile = helper.getContributionsRepositoryDir(target, appName,
						con.isSystem())
						+ "/" + con.getJarNameInRepository();
				FileHelper.extractFromZipToDir(conJarFile, tmpConDir, includeFilters, excludeFilters);
			}
		}

		// zip the configs
		FileHelper.zip(zipFileName, tmpDir);
		// The temp directory is removed after zipping; the zip itself is left for the caller.
		FileHelper.rmdirCascade(tmpDir);

		return zipFileName;
	}

	/**
	 * 将仓库中的一个应用的所有插件全部导入到工作路径中.
	 *
	 * @param app
	 *            应用
	 * @param cons
	 *            要导入的所有插件(需要带currentVersion)
	 * @param appPath
	 *            应用repository目录
	 * @param warDir
	 *            war包路径
	 * @throws IOException
	 *             IO异常
	 */
	public void importAllContributionsToWorkingDir(ApplicationModel app, List<ContributionDeployModel> cons,
			String appPath, String warDir) throws IOException {
		// The application name keys the working directory of each contribution.
		String appName = app.getName();

		// Null or empty lists return before anything is written.
		if (cons == null || cons.size() == 0) {
			return;
		}

		for (ContributionDeployModel con : cons) {
			// 强制重置为覆盖配置
			con.setOverwriteConfig(true);
			// Uses the server home from ServerContext, not this builder's eosHome, and replays
			// each contribution from its big version to its current one.
			deployContributionToWorkingDir(ServerContext.getInstance().getServerHome(), appPath, warDir, appName, con);
		}

	}

	/**
	 * 部署应用所有插件的当前版本.
	 *
	 * @param app
	 *            应用
	 * @param appPath
	 *            应用repository目录
	 * @param warDir
	 *            war包路径
	 * @throws IOException
	 *             IO异常
	 */
	public void deployAllContributionsToWorkingDir(ApplicationModel app, String appPath, String warDir)
			throws IOException {
		// Uses this builder's eosHome.
		this.deployAllContributionsToWorkingDir(this.getEosHome(), app, appPath, warDir);
	}

	/**
	 * 部署应用所有插件的当前版本.
	 *
	 * @param eosHome
	 *            安装根目录
	 * @param app
	 *            应用
	 * @param appPath
	 *            应用路径
	 * @param warDir
	 *            war包路径
	 * @throws IOException
	 *             IO异常
	 */
	public void deployAllContributionsToWorkingDir(String eosHome, ApplicationModel app, String appPath, String warDir)
			throws IOException {
		String appName = app.getName();
		// Takes the contributions recorded on the application model.
		List<ContributionModel> allcons = app.getContributions();

		if (allcons == null || allcons.size() == 0) {
			return;
		}

		for (ContributionModel con : allcons) {
			// Each model is wrapped in a deploy model so deploy-only flags can be set.
			ContributionDeployModel deployCon = new ContributionDeployModel(con);
			// Keeps config files already present in the working directory, unlike
			// importAllContributionsToWorkingDir.
			deployCon.setOverwriteConfig(false);
			deployContributionToWorkingDir(eosHome, appPath, warDir, appName, deployCon);
		}

	}

	/**
	 * 部署一个插件到当前版本(依次导入从大版本到当前版本之间的所有版本).
	 *
	 * @param eosHome
	 *            安装根目录
	 * @param appPath
	 *            应用repository目录
	 * @param warDir
	 *            war包路径
	 * @param appName
	 *            应用名称
	 * @param con
	 *            插件
	 * @throws IOException
	 *             IO异常
	 */
	public void deployContributionToWorkingDir(String eosHome, String appPath, String warDir, String appName,
			ContributionDeployModel con) throws IOException {
		// Ascending list from the appPath repository, so versions are replayed oldest first.
		String[] versions = this.listVersions(appPath, appName, con);
		// Current 1.0.0_0002 gives the big version 1.0.0, the starting point of the replay.
		String bigVersion = getBigVersion(con.getCurrentVersion());

		for (String version : versions) {
			// Versions sorting below the big version belong to older big versions and are skipped.
			if (version.compareTo(bigVersion) >= 0) {
				// Each version is imported over the previous one, so patches overlay the base:
				// 1.0.0, then 1.0.0_0001, then 1.0.0_0002.
				deployContributionJarToWorkingDir(eosHome, appPath, warDir, appName, con, version);
				// Stops after the current version; when it is not in the repository, every version
				// at or above the big version is imported.
				if (version.equals(con.getCurrentVersion())) {
					break;
				}
			}
		}

		this.log.debug("Imported contribution " + con.getName() + " into working dir to current version of "
				+ con.getCurrentVersion());

		return;
	}

	/**
	 * 部署一个插件的某个版本.
	 *
	 * @param eosHome
	 *            安装根目录
	 * @param appPath
	 *            应用repository目录
	 * @param warDir
	 *            war包路径
	 * @param appName
	 *            应用名称
	 * @param contribution
	 *            插件配置
	 * @param version
	 *            要部署的版本
	 * @return 插件文件中包含的种类
	 * @throws IOException
	 *             IO异常
	 */
	public int deployContributionJarToWorkingDir(String eosHome, String appPath, String warDir, String appName,
			ContributionDeployModel contribution, String version) throws IOException {
		// The repository folder comes from appPath and the system flag, e.g.
		// appPath/repositories/user.
		String repositoryDir = this.getContributionsRepositoryDir(appPath, contribution.isSystem());
		// Repository jars are named name_version.jar, e.g. foo_1.0.0_0001.jar.
		String jarPath = repositoryDir + "/" + contribution.getName() + "_" + version + ".jar";
		// Returns the 0 to 3 web/class flags of the imported jar.
		int ret = importContributionJarToWorkingDir(eosHome, jarPath, warDir, appName, contribution);
		this.log.debug("Imported contribution " + contribution.getName() + "'s version " + version
				+ " into working dir");
		return ret;
	}

	/**
	 * 列出仓库中所有以contributionName(区分大小写)为插件名称,version为大版本号(如1.0.0)而version_x为小版本号的包.
	 *
	 * @param appPath
	 *            应用路径
	 * @param appName
	 *            应用名称
	 * @param contribution
	 *            插件
	 * @return 仓库中所有以contributionName(区分大小写)为插件名称,version为大版本号(如1.0.0)而version_x为小版本号的包.
	 */
	public String[] listVersions(String appPath, String appName, ContributionModel contribution) {
		List<String> rtnlist = new ArrayList<String>();

		// The folder is derived from appPath; otherwise the rules match the TargetEnv overload.
		String dir = getContributionsRepositoryDir(appPath, contribution.isSystem());

		DirectoryScanner scan = new DirectoryScanner();
		scan.setBasedir(new File(dir));
		// name_*.jar also matches names like foo_bar_1.0.0.jar, which the manifest check below
		// filters out.
		scan.setIncludes(new String[] { contribution.getName() + "_*.jar" });
		scan.scan();
		String[] filenames = scan.getIncludedFiles();

		for (int i = 0; i < filenames.length;) {
			String conJarFilePath = dir + "/" + filenames[i];
			try {
				Manifest props = getContributionManifest(conJarFilePath);
				if (!contribution.getName().equals(getContributionName(props))) {
					i++;
					continue;
				}
				String conBigVersion = getContributionVersion(props);

				// The version is cut from the first occurrence of Bundle-Version after the name up
				// to ".jar", e.g. foo_1.0.0_0001.jar gives 1.0.0_0001.
				int begin = filenames[i].indexOf(conBigVersion,
						filenames[i].indexOf(contribution.getName()) + contribution.getName().length());
				int end = filenames[i].indexOf(".jar");

				rtnlist.add(filenames[i].substring(begin, end));

				i++;
			} catch (Exception e) {
				this.log.warn("error when get contribution metadata from " + conJarFilePath);
				this.log.warn(e);
				return new String[0];
			}
		}

		String[] newarr = new String[rtnlist.size()];
		rtnlist.toArray(newarr);
		Arrays.sort(newarr);

		return newarr;
	}

	/**
	 * 列出版本配置中所有以contributionName(区分大小写)为插件名称,version为大版本号(如1.0.0)而version_x为小版本号的包.
	 *
	 * @param consPath
	 *            版本配置所在路径
	 * @param contribution
	 *            插件
	 * @return 仓库中所有以contributionName(区分大小写)为插件名称,version为大版本号(如1.0.0)而version_x为小版本号的包.
	 */
	public String[] listVersions(String consPath, ContributionModel contribution) {
		List<String> rtnlist = new ArrayList<String>();

		// consPath is scanned directly, so it must hold user and system folders itself.
		String dir = consPath;

		DirectoryScanner scan = new DirectoryScanner();
		scan.setBasedir(new File(dir));
		// 将user和system路径都加入
		scan.setIncludes(new String[] { USER_REPOSITORY_DIR + "/" + contribution.getName() + "_*.jar",
				SYSTEM_REPOSITORY_DIR + "/" + contribution.getName() + "_*.jar" });
		// Scanned names keep their folder prefix, e.g. user/foo_1.0.0.jar.
		scan.scan();
		// Jars of the same name in both folders each add an entry, so a version can appear twice.
		String[] filenames = scan.getIncludedFiles();

		for (int i = 0; i < filenames.length;) {
			String conJarFilePath = dir + "/" + filenames[i];
			try {
				Manifest props = getContributionManifest(conJarFilePath);
				if (!contribution.getName().equals(getContributionName(props))) {
					i++;
					continue;
				}
				String conBigVersion = getContributionVersion(props);

				// The name is searched inside the prefixed path, so for user/foo_1.0.0.jar the
				// version is found after "foo" and gives 1.0.0.
				int begin = filenames[i].indexOf(conBigVersion,
						filenames[i].indexOf(contribution.getName()) + contribution.getName().length());
				int end = filenames[i].indexOf(".jar");

				rtnlist.add(filenames[i].substring(begin, end));

				i++;
			} catch (Exception e) {
				this.log.warn("error when get contribution metadata from " + conJarFilePath);
				this.log.warn(e);
				return new String[0];
			}
		}

		String[] newarr = new String[rtnlist.size()];
		rtnlist.toArray(newarr);
		Arrays.sort(newarr);

		return newarr;
	}

	/**
	 * 列出插件仓库中从当前大版本到当前版本之间的所有版本号.
	 *
	 * @param appPath
	 *            应用路径
	 * @param appName
	 *            应用名称
	 * @param con
	 *            插件
	 * @return 从当前大版本到当前版本之间的所有版本号
	 */
	public String[] listCurrentVersions(String appPath, String appName, ContributionModel con) {
		List<String> rtnlist = new ArrayList<String>();

		// Ascending list from the appPath repository.
		String[] versions = this.listVersions(appPath, appName, con);
		String bigVersion = getBigVersion(con.getCurrentVersion());

		for (String version : versions) {
			// Same selection as deployContributionToWorkingDir: from the big version up to and
			// including the current version.
			if (version.compareTo(bigVersion) >= 0) {
				rtnlist.add(version);
				if (version.equals(con.getCurrentVersion())) {
					break;
				}
			}
		}

		String[] newarr = new String[rtnlist.size()];
		rtnlist.toArray(newarr);
		// The input is already sorted; the sort keeps the returned array in ascending order.
		Arrays.sort(newarr);

		return newarr;
	}

	/**
	 * 列出所有插件依赖的插件.
	 *
	 * @param con
	 *            插件
	 * @return 所有插件依赖的插件.
	 */
	public static List<String> listDependentContributions(ContributionModel con) {
		String dependcies = con.getDependences();
		// Null or blank dependencies give an empty list.
		if (dependcies == null || dependcies.trim().length() == 0) {
			return new ArrayList<String>(0);
		}

		List<String> list = new ArrayList<String>(3);
		// Splits on commas; StringTokenizer skips empty tokens, so "a,,b" gives a and b.
		StringTokenizer token = new StringTokenizer(dependcies, ",");
		while (token.hasMoreElements()) {
			// Each name is trimmed: "a, b ,c" gives a, b and c.
			String conName = token.nextToken().trim();

			list.add(conName);
		}

		return list;
	}
	
	/**
	 * 获取插件工作目录下的所有class文件(不包括目录).
	 *
	 * @param appName
	 * @param contributionName
	 * @param isSystem
	 * @return 文件File列表
	 */
	public List<File> getClassFiles(String appName, String contributionName, boolean isSystem) {
		// Resolves the contribution's working directory and returns files only.
		String conWorkingDir = SystemHelper.getInstance(this.getEosHome()).getContributionWorkingDir(
				appName,
				contributionName, isSystem);

		return getClassFiles(conWorkingDir, false);
	}

	/**
	 * 获取插件工作目录下的所有class文件及其目录.
	 *
	 * @param appName
	 * @param contributionName
	 * @param isSystem
	 * @return 文件File列表
	 */
	public List<File> getClassDirAndFiles(String appName, String contributionName, boolean isSystem) {
		String conWorkingDir = SystemHelper.getInstance(this.getEosHome()).getContributionWorkingDir(
				appName,
				contributionName, isSystem);

		// Same scan, but directories that lead to class files are included too.
		return getClassFiles(conWorkingDir, true);
	}
	
	/**
	 * 通过MANIFEST.MF对象创建一个 ContributionModel 对象, 并设置已有属性. 包括:name, displayName, version,
	 * dependences, webCtxPath, exportTime, patchName, patchVersion, patchDescritpion.
	 *
	 * @param manifest
	 * @return null:如果不是有效的manifest(如缺少配置项). 否则正常返回.
	 * @see com.allavan.system.application.mbean.ContributionModel
	 */
	public static ContributionDeployModel newContributionInstance(Manifest manifest) {
		// Reads every known attribute at once; absent ones are null.
		Attributes attrs = manifest.getMainAttributes();

		String name = attrs.getValue(CONTRIBUTION_NAME);
		String displayName = attrs.getValue(CONTRIBUTION_DISPLAY_NAME);
		String version = attrs.getValue(CONTRIBUTION_VERSION);
		String depends = attrs.getValue(CONTRIBUTION_DEPENDS);
		// Never null: missing paths become "/".
		String webCtxPath = getWebContextPath(manifest);
		String exportTime = attrs.getValue(CONTRIBUTION_EXPORT_TIME);
		String patchName = attrs.getValue(CONTRIBUTION_PATCH_NAME);
		String patchNo = attrs.getValue(CONTRIBUTION_PATCH_VERSION);
		String patchDesc = attrs.getValue(CONTRIBUTION_PATCH_DESC);

		// Display name falls back to the symbolic name.
		if (displayName == null) {
			displayName = name;
		}

		// Name and version must be usable in file names and the web path must have no ".."
		// segment, because they are joined into repository and war paths.
		if (name != null && version != null && webCtxPath != null && isFileNamePart(name)
				&& isFileNamePart(version) && isRelativeSubPath(webCtxPath)) {
			ContributionDeployModel con = new ContributionDeployModel(name);
			con.setCurrentVersion(version);
			con.setDisplayName(displayName);
			con.setDependences(depends);
			con.setWebCtxPath(webCtxPath);
			if (exportTime != null) {
				// A non-numeric export-time makes Long.parseLong throw NumberFormatException.
				con.setExportTime(Long.parseLong(exportTime));
			}
			// Either patch attribute marks the model as a patch; listAllContributionsInFile later
			// overrides this flag from the archive suffix.
			if (patchName != null || patchNo != null) {
				con.setPatch(true);
			}
			con.setPatchName(patchName);
			con.setPatchNo(patchNo);
			con.setPatchDesc(patchDesc);
			return con;
		} else {
			return null;
		}
	}
	
	/**
	 * 判断字符串能否作为文件名的一部分(不含路径分隔符, 且不是"."或"..").
	 *
	 * @param value
	 * @return true:可作为文件名的一部分
	 */
	private static boolean isFileNamePart(String value) {
		// "1.0.0" passes; "a/b", "a\b", "." and ".." fail.
		return value.indexOf('/') == -1 && value.indexOf('\\') == -1 && !value.equals(".")
				&& !value.equals("..");
	}

	/**
	 * 判断路径中是否不含".."段.
	 *
	 * @param path
	 * @return true:路径中不含".."段
	 */
	private static boolean isRelativeSubPath(String path) {
		// Splits on either slash, so "/portal/../x" and "\\..\\x" fail, and " .. " fails after
		// trimming.
		for (String segment : path.split("[/\\\\]")) {
			if (segment.trim().equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取目录下除了web目录,lib目录, META-INF目录以外的所有class文件.
	 *
	 * @param conWorkingDir
	 *            插件工作目录
	 * @param hasDir
	 *            是否同时包含目录
	 * @return 所有class文件
	 */
	private List<File> getClassFiles(String conWorkingDir, boolean hasDir) {
		// Files at the top level and inside included folders are tested by the same filter.
		FileFilter calssFilter = new ClassFilter();
		List<File> classFiles = new ArrayList<File>();
		// listFiles returns null for a missing directory; the guard below turns that into an empty
		// list.
		File[] subFiles = new File(conWorkingDir).listFiles();
		if (subFiles != null && subFiles.length > 0) {
			for (File file : subFiles) {
				// Folder names ending in "webcontent" (which covers _webcontent), "META-INF" or
				// "lib" are skipped, so a folder named stdlib is skipped as well.
				if (file.isDirectory()) {
					// 忽略webcontent和_webcontent目录
					if (file.getName().endsWith("webcontent")
							|| file.getName().endsWith("_webcontent")) {
						continue;
					}
					// 忽略META-INF目录
					if (file.getName().endsWith("META-INF")) {
						continue;
					}
					// 忽略lib目录
					if (file.getName().endsWith("lib")) {
						continue;
					}
					List<File> subClassFiles = new ArrayList<File>();
					// hasDir chooses between files only and files plus the directories leading to
					// them.
					if (hasDir) {
						subClassFiles = FileHelper.listDirAndFiles(file, calssFilter);
					} else {
						subClassFiles = FileHelper.listFiles(file, calssFilter);
					}
					classFiles.addAll(subClassFiles);
				} else {
					// Top-level files are added only when the filter accepts them.
					if (calssFilter.accept(file)) {
						classFiles.add(file);
					}
				}
			}
		}

		return classFiles;
	}

	/**
	 * 从压缩文件中将扩展目录的文件部署到web目录.
	 *
	 * @param deployFilePath
	 *            压缩文件路径
	 * @param webDir
	 *            web目录
	 * @return 是否有扩展文件被拷贝
	 */
	private boolean extractExToWebModule(String deployFilePath, String webDir) {
		// The helper gets the archive, the target web directory and the temp directory, and
		// reports whether it copied anything.
		ExtFolderDeployHelper extHelper = new ExtFolderDeployHelper(deployFilePath, webDir,
				SystemHelper.getInstance(getEosHome()).getTempDir());
		return extHelper.deployFolders();
	}

	/*
	 * 从压缩文件中将lib.sys下的jar包解压到目标目录的lib.sys目录
	 */
	private boolean extractSysLibToDir(String deployFilePath, String toDir) throws IOException {

		boolean hasSysLib = false;

		// 先确定压缩包内是否有lib.sys下的文件
		ZipFile zipfile = new ZipFile(deployFilePath);
		// Looks for any file entry whose name starts with "lib.sys" before extracting.
		Enumeration entries = zipfile.getEntries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			if (!entry.isDirectory() && entry.getName().startsWith("lib.sys")) {
				hasSysLib = true;
				break;
			}
		}
		// Closed before EOSZipper reopens the archive by path.
		zipfile.close();

		Project prj = new Project();

		if (hasSysLib) {
			// The target folder is toDir/lib.sys, created before copying.
			String libDir = toDir + "/" + "lib.sys";
			FileHelper.mkdir(libDir);

			ZipEntryIncludeFilter[] filters = new ZipEntryIncludeFilter[1];
			// Only jar files under lib.sys are extracted.
			filters[0] = new ZipEntryIncludeFilter("lib.sys" + "/*", "*.jar");

			// The "lib" prefix plus millis names the staging folder, removed after the copy.
			String tmpDir = SystemHelper.getInstance(this.getEosHome()).getTempDir() + "/lib"
					+ System.currentTimeMillis();

			try {
				// An extraction failure is logged; the copy then finds nothing to copy.
				EOSZipper.unZip(deployFilePath, tmpDir, false, filters, null);
			} catch (Exception e) {
				this.log.error(e);
			}

			Copy copy = new Copy();
			copy.setEncoding(System.getProperty("file.encoding"));
			copy.setProject(prj);
			copy.setTodir(new File(libDir));
			// Flattening places jars from any lib.sys subfolder directly in toDir/lib.sys.
			copy.setFlatten(true);

			FileSet fs = new FileSet();

			fs = new FileSet();
			fs.setDir(new File(tmpDir));
			// The extraction kept the lib.sys/ prefix, so the pattern includes it.
			fs.setIncludes("lib.sys/**/*.jar");
			copy.addFileset(fs);

			copy.execute();

			// Staging is removed after Copy finishes reading from it.
			FileHelper.rmdirCascade(tmpDir);
		}

		// True when lib.sys entries existed, even if extraction failed.
		return hasSysLib;
	}

	/**
	 * test method.
	 *
	 * @param args
	 **/
	public static void main(String[] args) throws Exception {
		// Reads a manifest from a local file for a manual check.
		Manifest mf = ObjectHelper.readManifestFromFile("d:/temp/MANIFEST.MF2");

		// Prints null when the manifest fails the attribute checks in newContributionInstance.
		ContributionDeployModel con = newContributionInstance(mf);

		System.out.println(con);

	}

}
