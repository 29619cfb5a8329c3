/*
 * Reads a jar Manifest from a file path and closes the stream even when parsing fails.
 */
package com.peldelia.ext.system.helper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

/**
 * Object helpers of the deploy code.
 */
public class ObjectHelper {

	/**
	 * Reads a MANIFEST.MF file.
	 */
	public static Manifest readManifestFromFile(String path) throws IOException {
		// A missing file throws here, before the try, so there is nothing to close.
		InputStream in = new FileInputStream(path);
		try {
			return new Manifest(in);
		} finally {
			in.close();
		}
	}
}
