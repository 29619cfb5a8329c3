/*
 * Builds small directory trees in a temporary folder, zips them through EOSZipper with
 * FileIncludeFilter and FileExcludeFilter or unzips them through ZipEntryIncludeFilter and
 * ZipEntryExcludeFilter, and compares the extracted regular files against an expected path list.
 * The helpers write and read UTF-8 text relative to a base folder, and list turns a folder into
 * sorted slash-separated relative paths, so the result compares the same whatever the walk order
 * or path separator.
 */
package com.peldelia.ext.system.helper.zip;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Zipping and extracting through the include and exclude filters. */
public class EOSZipperTest {

	/**
	 * TemporaryFolder gives each test a fresh root, so the "src" and "to" folders made by both
	 * tests never clash and are removed afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipsFilteredFilesAppendsAndExtracts() throws Exception {
		File src = tmp.newFolder("src");
		write(src, "config/a.xml", "a");
		write(src, "config/sub/b.xml", "b");
		write(src, "config/user-local-config.xml", "local");
		write(src, "config/readme", "no dot");
		write(src, "other/c.xml", "c");
		write(src, "deploy.xml", "d");
		File zip = new File(tmp.getRoot(), "out/app.zip");

		EOSZipper.zip(src.getPath(), zip.getPath(), new FileIncludeFilter(src, "config/*", "*.*"),
				new FileExcludeFilter(src, "config", "user-local-config.xml"), false);
		// The second call passes true and no exclude filter, and the final list still holds the
		// two config files, so true adds deploy.xml to the existing archive instead of replacing
		// it.
		EOSZipper.zip(src.getPath(), zip.getPath(), new FileIncludeFilter(src, "/", "deploy.xml"), null, true);

		File to = tmp.newFolder("to");
		EOSZipper.unZip(zip.getPath(), to.getPath(), false);
		assertEquals(listOf("config/a.xml", "config/sub/b.xml", "deploy.xml"), list(to));
		assertEquals("b", read(to, "config/sub/b.xml"));
	}

	@Test
	public void extractsIncludedEntriesExceptExcludedOnes() throws Exception {
		File src = tmp.newFolder("src");
		write(src, "lib/a.jar", "a");
		write(src, "lib/x/b.jar", "b");
		write(src, "lib/x/CVS/c.jar", "c");
		write(src, "lib/notes.txt", "n");
		write(src, "top.jar", "t");
		File zip = new File(tmp.getRoot(), "all.zip");
		EOSZipper.zip(src.getPath(), zip.getPath(), false);

		File to = tmp.newFolder("to");
		EOSZipper.unZip(zip.getPath(), to.getPath(), false,
				new ZipEntryIncludeFilter[] { new ZipEntryIncludeFilter("lib/*", "*.jar") },
				new ZipEntryExcludeFilter[] { new ZipEntryExcludeFilter("*/CVS", "*") });
		assertEquals(listOf("lib/a.jar", "lib/x/b.jar"), list(to));
	}

	private static void write(File base, String path, String text) throws IOException {
		File file = new File(base, path);
		// Parent folders are made first because paths such as config/sub/b.xml name folders that
		// do not exist yet.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File base, String path) throws IOException {
		return new String(Files.readAllBytes(new File(base, path).toPath()), StandardCharsets.UTF_8);
	}

	private static List<String> listOf(String... paths) {
		List<String> list = new ArrayList<String>();
		Collections.addAll(list, paths);
		return list;
	}

	private static List<String> list(File dir) throws IOException {
		List<String> paths = new ArrayList<String>();
		Files.walk(dir.toPath()).filter(Files::isRegularFile)
				.forEach(p -> paths.add(dir.toPath().relativize(p).toString().replace('\\', '/')));
		Collections.sort(paths);
		return paths;
	}
}
