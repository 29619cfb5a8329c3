/*
 * Deploys a packaged contribution archive into an embedded server's exploded WAR while no admin
 * server is running. The single shared instance must first get the WAR directory through init,
 * which reads web.xml via parseConfig and seeds EmbeddedSystemCache once; deployEcdOffline refuses
 * to run before that. deployEcdOffline unpacks the archive and passes each contribution jar to
 * deployContributionJarToWorking. That method copies web content into the WAR, collects class
 * files into one shared staging directory and copies the rest into the contribution's working dir.
 * The staged classes are then packed into the embedded jar under WEB-INF/lib, and the
 * contributions are recorded in the default application.
 */
package com.peldelia.ext.system.embedded;

import com.allavan.system.ServerContext;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.application.mbean.ContributionModel;
import com.allavan.system.exception.SystemServiceException;
import com.allavan.system.utility.FilenameUtil;
import com.allavan.system.utility.StringUtil;
import com.peldelia.ext.system.helper.ApplicationHelper;
import com.peldelia.ext.system.helper.ContributionHelper;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.ext.system.helper.StringHelper;
import com.peldelia.ext.system.helper.zip.EOSZipper;
import com.peldelia.system.impl.deploy.DeployInfoManager;
import com.peldelia.system.impl.helper.ClassFilter;
import com.peldelia.system.impl.helper.XmlHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.tools.ant.DirectoryScanner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EmbeddedContributionDeployerHelper {
	/**
	 * Set at the end of init; a repeat init returns at once, and deployEcdOffline throws while it
	 * is false.
	 */
	private boolean initiated = false;

	/**
	 * WAR root taken from the first successful init; later init calls leave it unchanged.
	 */
	private String warDir = null;

	/**
	 * Exclusion patterns for version-control and lost+found folders, used when scanning and
	 * copying a contribution's web content.
	 */
	private static final String CVS_FILTER = "**/CVS/**,**/.svn/**,**/lost+found/**";
	private static final String IP = "localIP";
	private static final String ADMIN_PORT = "adminPort";
	private static final String CONTEXT_PARAM_NODE = "context-param";
	private static final String CONTEXT_PARAM_NAME = "param-name";
	private static final String CONTEXT_PARAM_VALUE = "param-value";
	
	private static final String EMBEDDED_SYSTEM_JAR = "peldelia-embedded.jar";

	/**
	 * Private, so instances come only from getInstance.
	 */
	private EmbeddedContributionDeployerHelper() {
		super();
	}

	/**
	 * Reads four context-param entries from web.xml: PELDELIA_SERVER_HOME,
	 * PELDELIA_SERVER_WORKDIR, localIP and adminPort. A parse failure is rethrown as an
	 * IOException carrying only the cause's message, or the exception's own message if there is no
	 * cause.
	 */
	public static EmbeddedConfig parseConfig(String webXmlPath)
			throws IOException {
		EmbeddedConfig config = new EmbeddedConfig();

		if (!new File(webXmlPath).exists()) {
			throw new FileNotFoundException(webXmlPath + " not found!");
		}

		Document doc = null;

		try {
			doc = XmlHelper.parsseDocument(webXmlPath);
		} catch (Exception e) {
			if (e.getCause() != null) {
				throw new IOException(e.getCause().getMessage());
			} else {
				throw new IOException(e.getMessage());
			}
		}

		Element root = doc.getDocumentElement();

		List<Element> allContextParams = XmlHelper.findElements(root,
				CONTEXT_PARAM_NODE);

		// Unknown param-names are ignored, and a repeated name overwrites the earlier value.
		// adminPort goes through Integer.parseInt, so a non-numeric value raises
		// NumberFormatException rather than an IOException.
		for (Element elem : allContextParams) {
			String paramName = XmlHelper.getNodeValue(elem, CONTEXT_PARAM_NAME);
			if (paramName.equals("PELDELIA_SERVER_HOME")) {
				config.setServerHome(XmlHelper.getNodeValue(elem,
						CONTEXT_PARAM_VALUE));
			} else if (paramName.equals("PELDELIA_SERVER_WORKDIR")) {
				config.setServerWorkingDir(XmlHelper.getNodeValue(elem,
						CONTEXT_PARAM_VALUE));
			} else if (paramName.equals(IP)) {
				config.setIp(XmlHelper.getNodeValue(elem,
						CONTEXT_PARAM_VALUE));
			} else if (paramName.equals(ADMIN_PORT)) {
				config.setAdminPort(Integer.parseInt(XmlHelper.getNodeValue(elem,
						CONTEXT_PARAM_VALUE)));
			}
		}

		// Only a null home gets the default, a primetonserver folder beside web.xml:
		// /app/WEB-INF/web.xml gives /app/WEB-INF/primetonserver.
		if (config.getServerHome() == null) {
			config.setServerHome(new File(webXmlPath).getParent() + File.separator +  "primetonserver");
		}

		// A blank work dir also counts as unset here. The default is primetonwork under the JVM's
		// current directory and is created if missing; a work dir named in web.xml is not created.
		if (StringUtil.isNullOrBlank(config.getServerWorkingDir())) {
			config.setServerWorkingDir(StringUtil.concat(
					System.getProperty("user.dir"), "/", "primetonwork"));

			File serverWorkDirFile = new File(config.getServerWorkingDir());

			if (!serverWorkDirFile.exists()) {
				serverWorkDirFile.mkdirs();
			}
		}

		return config;
	}

	/**
	 * Any IOException from reading web.xml ends the JVM with status -1 instead of returning. The
	 * config reaches EmbeddedSystemCache before the initiated flag is set.
	 */
	public void init(String warDir) {
		if (initiated)
			return;

		EmbeddedConfig config = null;

		try {
			config = parseConfig(warDir + "/WEB-INF/web.xml");
		} catch (IOException e1) {
			e1.printStackTrace();
			System.exit(-1);
		}

		EmbeddedSystemCache.initOnlyOnce(true, config);

		initiated = true;

		this.warDir = warDir;
	}

	private static EmbeddedContributionDeployerHelper instance;

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static EmbeddedContributionDeployerHelper getInstance() {
		if (instance != null) {
			return instance;
		}
		instance = new EmbeddedContributionDeployerHelper();
		return instance;
	}

	/**
	 * Extracts the ECD into a timestamped temp dir under the server work dir and copies eos-web
	 * over the WAR. It then deploys each contribution jar and merges their classes into
	 * peldelia-embedded.jar. Finally it registers every contribution in the "default" application
	 * and persists it.
	 */
	public ContributionModel[] deployEcdOffline(String ecdFilePath,
			boolean isSystem) throws Exception {
		// init must have run, because warDir and the server work dir held by EmbeddedSystemCache
		// are both used below.
		if (!initiated) {
			throw new SystemServiceException("EmbeddedDeployerHelper not initialized.");
		}

		// 校验输入参数
		if (!new File(ecdFilePath).exists()) {
			throw new FileNotFoundException(ecdFilePath + " not found");
		}

		if (!new File(warDir).exists()) {
			throw new FileNotFoundException(warDir + " not found");
		}

		// Contribution models are read from the archive before extraction; each model's name then
		// picks its jar inside the extracted tree.
		ContributionModel[] allcons = ContributionHelper
				.listContributionsInFile(ecdFilePath);

		ServerContext context = ServerContext.getInstance();

		// 准备tmpDir
		String tmpDir = EmbeddedSystemCache.getInstance().getServerWorkDir()
				+ "/tmp/" + System.currentTimeMillis();
		// The temp dir is named by the current millisecond under the work dir's tmp folder.
		FileHelper.mkdir(tmpDir);

		// extract ecdfile to tmpDir dir
		FileHelper.extractFromZipToDir(ecdFilePath, tmpDir);

		// 部署web内容
		String webDir = tmpDir + "/eos-web";
		// An eos-web folder at the archive root is copied onto the WAR root before any jar is
		// handled.
		if (new File(webDir).exists()) {
			FileHelper.copyAllFilesToDir(webDir, warDir, true);
		}

		// Classes are staged one timestamped level deeper, so the parent folder can hold the
		// working copy of the embedded jar.
		String tmpClassDir = tmpDir + "/" + System.currentTimeMillis()
				+ "/classes";
		boolean hasClass = false;

		// 部署jar
		if (allcons.length > 0) {
			for (ContributionModel con : allcons) {
				con.setSystem(isSystem);

				String conName = con.getName();

				// A contribution without a name aborts the whole run; files already copied for
				// earlier contributions remain, and tmpDir is left in place.
				if (conName == null || conName.trim().length() == 0) {
					throw new IOException("Contribution's name not defined in "
							+ con.getJarNameInRepository() + " 's META-INF/MANIFEST.MF. ");
				}

				String jarPath = tmpDir + "/" + con.getName() + ".jar";

				// hasClass sits after the ||, so every jar is still deployed once one has staged
				// classes; with the operands reversed, short-circuiting would skip the later jars.
				hasClass = deployContributionJarToWorking(context
						.getServerHome(), warDir, jarPath, con, tmpClassDir)
						|| hasClass;
			}
		}

		// 把类文件打包进primeton-embedded.jar
		if (hasClass) {
			String bpsJarFilepath = warDir + "/WEB-INF/lib/"
					+ EMBEDDED_SYSTEM_JAR;
			// If the WAR already has the embedded jar, it is copied beside the staging dir, the
			// staged classes are zipped into that copy, and the copy replaces the original.
			// Otherwise a new jar is built from the staged classes alone.
			if (new File(bpsJarFilepath).exists()) {
				String copyed = tmpClassDir + "/../" + EMBEDDED_SYSTEM_JAR;
				FileHelper.copyFile(new File(bpsJarFilepath),
						new File(copyed));
				try {
					EOSZipper.zip(tmpClassDir, copyed, true);
				} catch (Exception e) {
					throw e;
				}
				FileHelper.copyFile(new File(copyed), new File(
						bpsJarFilepath));
			} else {
				FileHelper.zip(bpsJarFilepath, tmpClassDir);
			}
		}
		// 清除临时目录
		FileHelper.rmdirCascade(tmpDir);
		// The models, now carrying the isSystem flag, are added to the application named default
		// only after all files are in place. That application is then written through
		// DeployInfoManager.
		ApplicationModel app = ApplicationHelper.findApplication("default");

		for (ContributionModel con : allcons) {
			app.addContribution(con);
		}

		DeployInfoManager.updateRuntimeServerApplication(app);

		return allcons;
	}

	/**
	 * Unpacks one contribution jar into its own temp dir and splits it three ways. webcontent goes
	 * to the WAR, under the web context path if one is set. Class files move into tmpClassDir,
	 * keeping their relative folders. Everything left is copied to the contribution's working dir.
	 * Returns true when at least one class file was staged.
	 */
	private boolean deployContributionJarToWorking(String eosHome,
			String warDir, String jarPath, ContributionModel con,
			String tmpClassDir) {
		boolean hasClass = false;

		// contribution's dir in working dir, where the embedded service reads it
		String workingDir = EmbeddedSystemCache.getInstance().getContributionsWorkingDir(
				con.isSystem());

		String contributionWorkingDir = workingDir + "/" + con.getName();

		// 准备tmpDir (named by the contribution too: the package's own tmpDir may have the same millisecond)
		String tmpDir = EmbeddedSystemCache.getInstance().getServerWorkDir()
				+ "/tmp/" + System.currentTimeMillis() + "_" + con.getName();

		FileHelper.extractFromZipToDir(jarPath, tmpDir);

		int tmpWebBit = 0;
		DirectoryScanner ds = new DirectoryScanner();
		ds.setBasedir(new File(tmpDir));
		ds.setIncludes(new String[] { "webcontent/**" });
		ds.setExcludes(new String[] {CVS_FILTER});
		ds.scan();
		// tmpWebBit is only ever 0 or 2; 2 means the scan found at least one non-excluded file
		// under webcontent.
		if (ds.getIncludedFiles().length > 0) {
			tmpWebBit = 2;
		}

		String oldWebContentPath = tmpDir + "/" + "webcontent";
		if (tmpWebBit == 2) {
			String webModulePath = warDir;
			// A leading slash is added to the context path if it lacks one: warDir /w with app or
			// /app both give /w/app.
			if (con.getWebCtxPath() != null) {
				webModulePath = webModulePath
						+ (con.getWebCtxPath().startsWith("/") ? con
								.getWebCtxPath() : ("/" + con.getWebCtxPath()));
			}
			FileHelper.copyFilesToDir(oldWebContentPath, webModulePath, true, true, false, null,
					CVS_FILTER);
			// Deleting webcontent after the copy keeps it out of the working-dir copy made at the
			// end.
			FileHelper.rmdirCascade(tmpDir + "/" + "webcontent");
		}
		FileFilter filter = new ClassFilter();
		for (File rootfile : (new File(tmpDir)).listFiles()) {
			if (rootfile.isDirectory()) {
				String dirName = rootfile.getName();
				// Top-level webcontent, lib and META-INF folders are skipped, so any class files
				// inside them stay in the temp tree and reach the working dir.
				if (dirName.equals("webcontent") || dirName.equals("lib")
						|| dirName.equals("META-INF")) {
					continue;
				}
				List<File> classFiles = FileHelper.listFiles(rootfile, filter);
				if (classFiles.size() > 0) {
					for (File file : classFiles) {
						// The class file's folder relative to tmpDir, with backslashes turned into
						// slashes, is appended to tmpClassDir; com/a/B.class lands in the com/a
						// folder under tmpClassDir.
						String relativePath = FileHelper
								.getDirPath(FilenameUtil.getRelativePath(
										new File(tmpDir), file));
						relativePath = StringHelper.replace(relativePath,
								"\\", "/");
						String warClassDir = tmpClassDir + relativePath;
						FileHelper.copyFileToDir(file.getAbsolutePath(),
								warClassDir);
						// Each staged class is deleted so that it is left out of the working-dir
						// copy made after the loop.
						file.delete();
					}
					hasClass = true;
				}

			} else {
				// Class files lying directly at the jar root are staged in the same way.
				if (filter.accept(rootfile)) {
					String relativePath = FileHelper
							.getDirPath(FilenameUtil.getRelativePath(new File(tmpDir),
									rootfile));
					relativePath = StringHelper.replace(relativePath, "\\", "/");
					String warClassDir = tmpClassDir + relativePath;
					FileHelper.copyFileToDir(rootfile.getAbsolutePath(),
							warClassDir);
					rootfile.delete();
					hasClass = true;
				}
			}
		}

		// What remains, such as resources, lib, META-INF and classes inside the skipped folders,
		// goes to the contribution's working dir.
		FileHelper.copyFilesToDir(tmpDir, contributionWorkingDir, true, true, false, null, null);
		// 清除临时目录
		FileHelper.rmdirCascade(tmpDir);
		return hasClass;
	}
}
