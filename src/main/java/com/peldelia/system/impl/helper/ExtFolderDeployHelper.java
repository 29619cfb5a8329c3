/*
 * Deploys extension folders from an archive using pluggable deployers. When the class loads, every
 * META-INF/folderDeploy4ecd.properties on the classpath is read. Each entry maps a folder name to
 * a class name, and instances that implement IExtendFolderDeployer are registered in a static map.
 * The constructor stores the archive, web and temp paths and, if any deployer exists, unzips the
 * archive into a fresh temp directory. deployFolders then hands each top-level directory with a
 * registered name to its deployer and deletes the extracted tree. All fields are static, so
 * constructing a new instance replaces the paths seen by earlier ones.
 */
package com.peldelia.system.impl.helper;

import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.peldelia.ext.system.deploy.contribution.IExtendFolderDeployer;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.ext.system.helper.zip.EOSZipper;
import com.peldelia.system.impl.deploy.studio.FileLocalDeployerImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class ExtFolderDeployHelper {
	private static Logger log = LogFactory.getLogger(ExtFolderDeployHelper.class);
	
	/**
	 * Empty until extractECD runs; deployFolders treats null or empty as nothing to deploy.
	 */
	private static String ecdPath = "";
	private static String ecdZipPath = "";
	private static String webDirPath = "";
	private static String eosTmpDir = "";

	public ExtFolderDeployHelper(String ecdZipPath, String webDirpath, String eosTmpDir) {
		this.ecdZipPath = ecdZipPath;
		this.webDirPath = webDirpath;
		this.eosTmpDir = eosTmpDir;
		// Extraction is skipped when no deployer is registered, since no folder could then be
		// handled.
		if (deployers.size() > 0) {
			extractECD();
		}
	}

	/**
	 * Keyed by folder name. A later properties file with the same key replaces the earlier
	 * deployer.
	 */
	private static final Map<String, IExtendFolderDeployer> deployers = new HashMap<String, IExtendFolderDeployer>();
	
	static {
		// Static initialisers run in textual order, so deployers already exists here. Moving this
		// block above the map declaration would make load see a null map.
		load();
	}

	/**
	 * Calling load again adds to the existing map; it never clears it.
	 */
	public static final void load() {
		String extConfigFile = "META-INF/folderDeploy4ecd.properties";
		Enumeration<URL> enm = null;
		try {
			enm = FileLocalDeployerImpl.class.getClassLoader().getResources(extConfigFile);
		} catch (IOException e) {
			log.error("Load file " + extConfigFile + " error.", e);
		}

		if (enm != null) {
			while (enm.hasMoreElements()) {
				URL url = enm.nextElement();
				Properties properties = loadConfig(url);
				// A resource that cannot be read ends the whole scan, so later properties files
				// are not processed.
				if (null == properties) {
					return;
				}
				addDeployers(properties);
			}
		}
	}
	
	/**
	 * Returns null on any read error, and the stream is closed in either case.
	 */
	private static Properties loadConfig(URL url) {
		InputStream inputStream = null;
		try {
			inputStream = url.openStream();
			Properties properties = new Properties();
			properties.load(inputStream);
			return properties;
		} catch (Exception e) {
		} finally {
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (Exception e) {

				}
			}
		}

		return null;
	}

	private static void extractECD() {
		// The millisecond suffix gives each extraction its own directory under the temp dir.
		String tempPath = eosTmpDir + "/ext" + System.currentTimeMillis();
		try {
			EOSZipper.unZip(ecdZipPath, tempPath, false);
		} catch (Exception e) {
			log.error(e);
		}
		// ecdPath is set even when unzipping failed and was only logged.
		ecdPath = tempPath;
	}
	
	private static void addDeployers(Properties properties) {
		Iterator<?> iterator = properties.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			// Entries with a key or class name that StringUtil.isNotNull rejects are skipped.
			if (!StringUtil.isNotNull(key) || !StringUtil.isNotNull(value)) {
				continue;
			}

			try {
				// The class needs an accessible no-argument constructor. Objects that are not
				// IExtendFolderDeployer are dropped silently; load failures are logged and the
				// loop goes on.
				Class clazz = Class.forName(value);
				Object object = clazz.newInstance();
				if (object instanceof IExtendFolderDeployer) {
					deployers.put(key, (IExtendFolderDeployer) object);
				}
			} catch (Exception e) {
				log.error("Load class " + value + " error.", e);
			}
		}
	}

	public static final IExtendFolderDeployer getFolderDeployer(String folderName) {
		return deployers.get(folderName);
	}

	public static final IExtendFolderDeployer[] getFolderDeployers() {
		// Order follows HashMap iteration, which is unspecified.
		IExtendFolderDeployer[] results = new IExtendFolderDeployer[deployers.size()];
		deployers.values().toArray(results);
		return results;
	}

	/**
	 * Returns true if at least one matching deployer reports success. Each deployer receives the
	 * web dir and the whole extraction root, not just its own subfolder.
	 */
	public boolean deployFolders () {
		boolean res = false;
		if (ecdPath == null || "".equals(ecdPath)) {
			return res;
		}
		File[] files = new File(ecdPath).listFiles();
		if (files == null) {
			files = new File[0];
		}
		for (int i=0; i<files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				try {
					IExtendFolderDeployer folderDeployer = getFolderDeployer(file.getName());
					if((null != folderDeployer) && folderDeployer.deploy(webDirPath, ecdPath)) {
						res = true;
					}
				} catch (Exception e) {
					log.error("Deploy file " + file.getAbsolutePath() + " error", e);
				}
			}
		}
		// Runs after every folder has been tried, including folders whose deployer threw.
		FileHelper.rmdirCascade(ecdPath);
		return res;
	}
}
