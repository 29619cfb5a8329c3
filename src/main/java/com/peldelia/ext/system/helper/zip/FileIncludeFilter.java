/*
 * Include filter for zip: it tests a file's path relative to baseDir against a directory pattern
 * and a file name pattern, using EOSZipper for both the path and the match.
 */
package com.peldelia.ext.system.helper.zip;

import java.io.File;

/**
 * Takes the files below a base directory whose directory part and name match the patterns
 * (see {@link EOSZipper}).
 */
public class FileIncludeFilter {

	/**
	 * A file outside this directory is tested by its full absolute path.
	 */
	private final File baseDir;

	private final String dirPattern;

	private final String filePattern;

	public FileIncludeFilter(File baseDir, String dirPattern, String filePattern) {
		this.baseDir = baseDir;
		this.dirPattern = dirPattern;
		this.filePattern = filePattern;
	}

	/**
	 * True when the file's path relative to the base directory matches both patterns.
	 */
	public boolean accept(File file) {
		return EOSZipper.matches(dirPattern, filePattern, EOSZipper.relativePath(baseDir, file));
	}
}
