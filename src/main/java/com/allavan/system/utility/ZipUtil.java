/*
 * Extracts a zip archive into a folder by passing the absolute paths of both files to
 * EOSZipper.unZip.
 */
package com.allavan.system.utility;

import java.io.File;
import java.io.IOException;

import com.peldelia.ext.system.helper.zip.EOSZipper;

/**
 * Zip helpers of the runtime.
 */
public class ZipUtil {

	/**
	 * Extracts every entry of the archive into toDir, keeping the entry paths.
	 */
	public static void unzip(File zipFile, File toDir) throws IOException {
		EOSZipper.unZip(zipFile.getAbsolutePath(), toDir.getAbsolutePath(), false);
	}
}
