package com.allavan.system.utility;

import java.io.File;

/**
 * File name helpers; results use "/" as separator.
 */
public class FilenameUtil {

	/**
	 * Turns every '\\' into '/'.
	 */
	public static String normalizeInUnixStyle(String path) {
		if (path == null) {
			return null;
		}
		return path.replace('\\', '/');
	}

	/**
	 * The part of file below base, with a leading "/" (e.g. "/mytype/a.xml"); "" when both are the
	 * same. A file outside base gives its whole path.
	 */
	public static String getRelativePath(File base, File file) {
		return getRelativePath(base.getAbsolutePath(), file.getAbsolutePath());
	}

	/**
	 * The part of path below base, with a leading "/"; "" when both are the same. A path outside
	 * base is returned whole (in unix style).
	 */
	public static String getRelativePath(String base, String path) {
		String b = normalizeInUnixStyle(base);
		String p = normalizeInUnixStyle(path);
		while (b.length() > 1 && b.endsWith("/")) {
			b = b.substring(0, b.length() - 1);
		}
		if (p.equals(b)) {
			return "";
		}
		if (p.startsWith(b + "/")) {
			return p.substring(b.length());
		}
		return p;
	}
}
