/*
 * Filters a file-tree walk so that version-control and lost+found entries are left out.
 * Directories are rejected by their derived path ending. Inside CVS or .svn paths, the metadata
 * files (Entries, Repository, Root; entries, format) are rejected. Everything else passes.
 */
package com.peldelia.system.impl.helper;

import com.peldelia.ext.system.helper.FileHelper;

import java.io.File;
import java.io.FileFilter;

public class CVSFilter implements FileFilter {

	public boolean accept(File file) {
		String dirpath = FileHelper.getDirPath(file.getAbsolutePath());
		String filename = file.getName();
		if (file.isDirectory()) {
			if (dirpath.endsWith("/CVS") || file.getAbsolutePath().endsWith("\\CVS")) {
				return false;
			}
			if (dirpath.endsWith("/.svn") || dirpath.endsWith("\\.svn")) {	//SVN
				return false;
			}
			if (dirpath.endsWith("/lost+found") || dirpath.endsWith("\\lost+found")) {
				return false;
			}
			return true;
		} else {
			// indexOf returns the first occurrence, which must lie past index 1 to count. The .svn
			// test is only tried when this CVS test fails.
			if (dirpath.indexOf("/CVS") > 1 || dirpath.indexOf("\\CVS") > 1) {
				if (filename.startsWith("Entries") || filename.startsWith("Repository") || filename.startsWith("Root")) {
					return false;
				}
			} else if (dirpath.endsWith("/.svn") || dirpath.endsWith("\\.svn")) {	//SVN
				if (filename.startsWith("entries") || filename.startsWith("format")) {
					return false;
				}
			}

			return true;
		}
	}

}
