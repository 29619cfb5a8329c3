/*
 * Accepts a file only when FileTypeHelper recognises its bare name as a classes file.
 */
package com.peldelia.system.impl.helper;

import java.io.File;
import java.io.FileFilter;

public class ClassFilter implements FileFilter {

	public boolean accept(File file) {
		String filename = file.getName();
		return FileTypeHelper.getInstance().isClassesFile(filename);
	}

}
