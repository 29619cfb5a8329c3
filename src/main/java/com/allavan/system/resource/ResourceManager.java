package com.allavan.system.resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Resource manager.
 * <p>
 * Get physical resource meta data
 * 
 */
public final class ResourceManager {
	/**
	 * Constructor.
	 */
	private ResourceManager() {

	}

	/**
	 * Parse string path to array segments,array segments's ordinal as path
	 * hierarchy level.the first segment must be the path root.
	 * 
	 * @param path
	 *            String Resource path
	 * 
	 * 
	 * @return Segments's array
	 */
	public static String[] parsePath2Segments(String path) {

		// Null or blank input gives an empty array, never null.
		List<String> list = new ArrayList<String>();
		if (null == path || "".equals(path.trim())) {
			return list.toArray(new String[list.size()]);
		}

		String tempPath = path.trim();

		// Backslashes become forward slashes so both separator styles split the same way.
		if (tempPath.contains("\\")) {
			tempPath = tempPath.replace("\\", "/");
		}

		if (!tempPath.contains("/")) {
			list.add(tempPath);
			return list.toArray(new String[list.size()]);
		}

		// Empty and blank segments are dropped and the rest trimmed, so "/a//b /" gives {"a","b"}.
		String[] arrayPaths = tempPath.split("/");
		for (String arrayPath : arrayPaths) {

			if (!"".equals(arrayPath.trim())) {
				list.add(arrayPath.trim());
			}
		}

		return list.toArray(new String[list.size()]);

	}

	/**
	 * Joins the segments into a path string, each non-empty segment
	 * prefixed with "/".
	 */
	public static String getPathFromSegments(String[] segments) {

		StringBuffer path = new StringBuffer();

		// Null and blank elements are skipped, e.g. {"a"," b ",""} gives "/a/b"; an empty array
		// gives "".
		for (String temp : segments) {
			if (null != temp && !"".equals(temp.trim())) {
				path.append("/");
				path.append(temp.trim());
			}
		}
		return path.toString();

	}
	
}
