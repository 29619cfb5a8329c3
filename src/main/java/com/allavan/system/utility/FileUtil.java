package com.allavan.system.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.tools.ant.DirectoryScanner;

/**
 * File helpers of the runtime.
 */
public class FileUtil {

	/**
	 * Writes the text to the file in the given encoding, replacing its content. Missing parent
	 * directories are created.
	 */
	public static void writeFile(String content, String filePath, String encoding) throws IOException {
		File file = new File(filePath);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		Writer out = new OutputStreamWriter(new FileOutputStream(file), encoding);
		try {
			out.write(content);
		} finally {
			out.close();
		}
	}

	/**
	 * Lists the files below baseDir that match the Ant patterns (e.g. every ".xml" at any depth). Null includes
	 * means all files, null excludes means none. The paths are relative to baseDir.
	 */
	public static String[] listFiles(String baseDir, String[] includes, String[] excludes) {
		DirectoryScanner scanner = new DirectoryScanner();
		scanner.setBasedir(baseDir);
		if (includes != null) {
			scanner.setIncludes(includes);
		}
		if (excludes != null) {
			scanner.setExcludes(excludes);
		}
		scanner.scan();
		return scanner.getIncludedFiles();
	}
}
