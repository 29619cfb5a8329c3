/*
 * Turns contribution manifests into ContributionModel objects and looks contributions up in the
 * system and user working dirs that EmbeddedSystemCache reports. Both lookup methods accept only
 * subdirectories holding META-INF/MANIFEST.MF. They parse those through the directory form of
 * parseContributionModel, which reads the manifest file via ObjectHelper, and they log and skip
 * any that fail. The jar form reads the manifest from the archive instead. Both forms end in the
 * Manifest form, which checks the name and web context path before any model is built.
 */
package com.peldelia.system.impl.deploy;

import com.allavan.internal.system.deploy.ContributionModel;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.ext.system.helper.ObjectHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads contribution manifests (META-INF/MANIFEST.MF) and finds the contributions in the working
 * dirs <serverHome>/work/system and <serverHome>/work/user.
 */
public class InternalApplicationHelper {

	private static Logger log = LogFactory.getLogger(InternalApplicationHelper.class);

	private static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

	/**
	 * @param manifestFile a MANIFEST.MF file
	 * @return its manifest
	 */
	public static Manifest getContributionManifestFromFile(File manifestFile) throws Exception {
		return ObjectHelper.readManifestFromFile(manifestFile.getAbsolutePath());
	}

	/**
	 * Builds the model from Bundle-SymbolicName, Bundle-Name, Bundle-Version, Require-Bundle,
	 * eos-webCtxPath, export-time and patch-name/patch-version.
	 * 
	 * @throws IllegalArgumentException when the name is missing or is not a plain file name, or
	 *             the web context path climbs with ".."
	 */
	public static ContributionModel parseContributionModel(Manifest manifest, boolean isSystem) {
		Attributes attrs = manifest.getMainAttributes();
		String name = attrs.getValue("Bundle-SymbolicName");
		// The name becomes the contribution's working dir, the context path a dir of the war.
		if (name == null || name.trim().length() == 0 || name.indexOf('/') != -1
				|| name.indexOf('\\') != -1 || name.equals(".") || name.equals("..")) {
			throw new IllegalArgumentException("Illegal Bundle-SymbolicName in MANIFEST.MF: " + name);
		}
		String webCtxPath = attrs.getValue("eos-webCtxPath");
		if (webCtxPath == null || webCtxPath.trim().length() == 0) {
			// A missing or blank path becomes the root context "/".
			webCtxPath = "/";
		} else {
			// Backslashes become slashes and a leading slash is added, e.g. "shop\web" gives
			// "/shop/web".
			webCtxPath = webCtxPath.trim().replace('\\', '/');
			if (!webCtxPath.startsWith("/")) {
				webCtxPath = "/" + webCtxPath;
			}
		}
		// Each segment is trimmed before the check, so "/a/ .. /b" is refused as well as
		// "/a/../b"; empty segments from doubled slashes pass.
		for (String segment : webCtxPath.split("/")) {
			if (segment.trim().equals("..")) {
				throw new IllegalArgumentException("Illegal eos-webCtxPath in MANIFEST.MF: " + webCtxPath);
			}
		}
		ContributionModel con = new ContributionModel(name);
		String displayName = attrs.getValue("Bundle-Name");
		// Bundle-Name is optional; without it the display name is the symbolic name.
		con.setDisplayName(displayName == null ? name : displayName);
		con.setCurrentVersion(attrs.getValue("Bundle-Version"));
		con.setDependences(attrs.getValue("Require-Bundle"));
		con.setWebCtxPath(webCtxPath);
		String exportTime = attrs.getValue("export-time");
		if (exportTime != null) {
			// A non-numeric export-time throws NumberFormatException out of this method, and no
			// model is returned.
			con.setExportTime(Long.parseLong(exportTime.trim()));
		}
		// Either patch header alone marks the model as a patch; their values are not read.
		con.setPatch(attrs.getValue("patch-name") != null || attrs.getValue("patch-version") != null);
		con.setSystem(isSystem);
		return con;
	}

	/**
	 * @param contributionJar a contribution jar, or a contribution dir
	 */
	public static ContributionModel parseContributionModel(File contributionJar, boolean isSystem) throws Exception {
		// A directory is read through its META-INF/MANIFEST.MF file; anything else is opened as a
		// jar.
		if (contributionJar.isDirectory()) {
			return parseContributionModel(getContributionManifestFromFile(new File(contributionJar, MANIFEST_PATH)),
					isSystem);
		}
		JarFile jar = new JarFile(contributionJar);
		try {
			Manifest manifest = jar.getManifest();
			if (manifest == null) {
				// A jar without a manifest is refused rather than given an empty model.
				throw new IllegalArgumentException(contributionJar + " has no " + MANIFEST_PATH);
			}
			return parseContributionModel(manifest, isSystem);
		} finally {
			// The jar is closed on every path, including the exceptions above.
			jar.close();
		}
	}

	/**
	 * @return the contribution of this name in the system working dir, else in the user working
	 *         dir, else null
	 */
	public static ContributionModel findContribution(String contributionName) {
		// Names with slashes or a leading dot return null before any file access, so only direct
		// children of the working dirs are ever looked at.
		if (contributionName == null || contributionName.indexOf('/') != -1
				|| contributionName.indexOf('\\') != -1 || contributionName.startsWith(".")) {
			return null;
		}
		// System first: a name present in both dirs yields the system one, and a system copy that
		// fails to parse falls through to the user dir.
		for (boolean isSystem : new boolean[] { true, false }) {
			File dir = new File(EmbeddedSystemCache.getInstance().getContributionsWorkingDir(isSystem),
					contributionName);
			if (new File(dir, MANIFEST_PATH).isFile()) {
				try {
					return parseContributionModel(dir, isSystem);
				} catch (Exception e) {
					log.warn("Cannot read contribution " + dir, e);
				}
			}
		}
		return null;
	}

	/**
	 * @return the contributions of the system or the user working dir, sorted by name
	 */
	public static ContributionModel[] listContributions(boolean isSystem) {
		List<ContributionModel> list = new ArrayList<ContributionModel>();
		// listFiles gives null when the working dir is missing or cannot be listed, which yields
		// an empty array.
		File[] dirs = new File(EmbeddedSystemCache.getInstance().getContributionsWorkingDir(isSystem)).listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				if (new File(dir, MANIFEST_PATH).isFile()) {
					try {
						list.add(parseContributionModel(dir, isSystem));
					} catch (Exception e) {
						log.warn("Cannot read contribution " + dir, e);
					}
				}
			}
		}
		// Sorted by ContributionModel's own ordering.
		Collections.sort(list);
		return list.toArray(new ContributionModel[list.size()]);
	}

	/**
	 * Shortcut for the user working dir.
	 */
	public static ContributionModel[] listUserContributions() {
		return listContributions(false);
	}
}
