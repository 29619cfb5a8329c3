/*
 * Exclude filter for unZip that passes its two patterns and the entry path to EOSZipper.matches,
 * so "a/b/c.txt" tests directory "a/b" and name "c.txt".
 */
package com.peldelia.ext.system.helper.zip;

/**
 * Leaves out the archive entries whose directory part and name match the patterns (see
 * {@link EOSZipper}).
 */
public class ZipEntryExcludeFilter {

	private final String dirPattern;

	private final String filePattern;

	public ZipEntryExcludeFilter(String dirPattern, String filePattern) {
		this.dirPattern = dirPattern;
		this.filePattern = filePattern;
	}

	/**
	 * True when the entry path ("/"-separated, no leading "/") matches both patterns.
	 */
	public boolean accept(String entryPath) {
		return EOSZipper.matches(dirPattern, filePattern, entryPath);
	}
}
