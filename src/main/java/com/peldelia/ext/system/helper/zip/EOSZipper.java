/*
 * Writes a directory tree into a zip archive and unpacks archives into a directory, both
 * optionally limited by include and exclude filters that all call back into matches. zip walks the
 * tree with collect, checks each file and empty directory with acceptFile and writes the chosen
 * entries. When appending, it also copies the old archive's remaining entries into a temporary
 * file, which then replaces the archive. unZip normalizes each entry name, checks it with
 * acceptEntry and recreates files and directories under the target directory, while relativePath,
 * matches, toRegex and glob turn paths and patterns into the names and regular expressions the
 * filters compare.
 */
package com.peldelia.ext.system.helper.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * Zips a directory and extracts archives, optionally through include and exclude filters.
 * <p>
 * Entry names are the "/"-separated paths relative to the zipped directory, stored in UTF-8. A file
 * is taken when no include filter is given or one of them accepts it, and no exclude filter
 * accepts it (null filters in an array are skipped). Filters test the directory part and the name
 * of a path separately:
 * <ul>
 * <li>directory pattern "/": the root only; "X/*": X and everything below it; "*&#47;X": a directory
 * named X anywhere; "*": any directory; otherwise the directory itself, where "*" stands for any text;</li>
 * <li>file pattern: a glob on the name ("*", "*.jar", "name_*.jar", an exact name).</li>
 * </ul>
 * Empty directories are kept as directory entries and tested as if they were files.
 */
public class EOSZipper {

	/**
	 * Used both for writing entry names and for reading archives, so non-ASCII names round-trip
	 * between zip and unZip.
	 */
	private static final String ENCODING = "UTF-8";

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Zips every file below baseDir. With append, the entries of an existing archive are kept
	 * unless a new entry has the same name.
	 */
	public static void zip(String baseDir, String zipFile, boolean append) throws IOException {
		zip(baseDir, zipFile, (FileIncludeFilter[]) null, (FileExcludeFilter[]) null, append);
	}

	/**
	 * Zips the files below baseDir that pass the filters (either may be null).
	 */
	public static void zip(String baseDir, String zipFile, FileIncludeFilter include,
			FileExcludeFilter exclude, boolean append) throws IOException {
		// A single null filter becomes a null array, which means no filtering of that kind rather
		// than an array holding null.
		zip(baseDir, zipFile, include == null ? null : new FileIncludeFilter[] { include },
				exclude == null ? null : new FileExcludeFilter[] { exclude }, append);
	}

	/**
	 * Zips the files below baseDir that pass the filters (either array may be null).
	 */
	public static void zip(String baseDir, String zipFile, FileIncludeFilter[] includes,
			FileExcludeFilter[] excludes, boolean append) throws IOException {
		File base = new File(baseDir);
		if (!base.isDirectory()) {
			throw new IOException("Not a directory: " + baseDir);
		}
		// The absolute form gives a parent even for a bare name like "out.zip", so the parent can
		// be created and the temporary file placed beside the target.
		File target = new File(zipFile).getAbsoluteFile();
		File parent = target.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		List<File> files = new ArrayList<File>();
		// The canonical target is passed so that an archive written inside baseDir is not
		// collected into itself.
		collect(base, target.getCanonicalFile(), includes, excludes, files);

		// Merging happens only when the archive already exists as a file; otherwise append acts
		// like a plain write.
		boolean merge = append && target.isFile();
		// The temporary file sits in the target's own directory, and the old archive stays
		// readable for the merge while the new one is written.
		File out = merge ? File.createTempFile(target.getName(), ".tmp", parent) : target;
		ZipOutputStream zos = new ZipOutputStream(out);
		try {
			zos.setEncoding(ENCODING);
			// Holds the names written from disk, directories ending in "/", so that old entries
			// with the same name are dropped later.
			Set<String> names = new HashSet<String>();
			for (File file : files) {
				String name = relativePath(base, file);
				if (file.isDirectory()) {
					name += "/";
				}
				names.add(name);
				ZipEntry entry = new ZipEntry(name);
				entry.setTime(file.lastModified());
				zos.putNextEntry(entry);
				if (file.isFile()) {
					InputStream in = new FileInputStream(file);
					try {
						copy(in, zos);
					} finally {
						in.close();
					}
				}
				zos.closeEntry();
			}
			if (merge) {
				ZipFile old = new ZipFile(target, ENCODING);
				try {
					for (Enumeration<ZipEntry> en = old.getEntries(); en.hasMoreElements();) {
						ZipEntry oldEntry = en.nextElement();
						// New entries come first and win: old "a.txt" and "b.txt" with a new
						// "a.txt" leave the new "a.txt" followed by the old "b.txt".
						if (names.contains(oldEntry.getName())) {
							continue;
						}
						ZipEntry entry = new ZipEntry(oldEntry.getName());
						entry.setTime(oldEntry.getTime());
						zos.putNextEntry(entry);
						if (!oldEntry.isDirectory()) {
							InputStream in = old.getInputStream(oldEntry);
							try {
								copy(in, zos);
							} finally {
								in.close();
							}
						}
						zos.closeEntry();
					}
				} finally {
					old.close();
				}
			}
		} finally {
			// Closing writes the archive's central directory, so the temporary file is complete
			// only after this.
			zos.close();
		}
		if (merge) {
			// The target is deleted first because File.renameTo may fail onto an existing file on
			// some platforms; on either failure the temporary file is removed and the call fails.
			if (!target.delete() || !out.renameTo(target)) {
				out.delete();
				throw new IOException("Cannot replace " + target);
			}
		}
	}

	/**
	 * Extracts every entry of the archive into toDir.
	 * 
	 * @param flag
	 *            not used
	 */
	public static void unZip(String zipFile, String toDir, boolean flag) throws IOException {
		unZip(zipFile, toDir, flag, null, null);
	}

	/**
	 * Extracts the entries that pass the filters (either array may be null) into toDir, keeping
	 * their paths.
	 * 
	 * @param flag
	 *            not used
	 */
	public static void unZip(String zipFile, String toDir, boolean flag,
			ZipEntryIncludeFilter[] includes, ZipEntryExcludeFilter[] excludes) throws IOException {
		File dir = new File(toDir).getCanonicalFile();
		ZipFile zip = new ZipFile(new File(zipFile), ENCODING);
		try {
			for (Enumeration<ZipEntry> en = zip.getEntries(); en.hasMoreElements();) {
				ZipEntry entry = en.nextElement();
				// Backslashes become "/" and leading "/" are dropped, so entries "a\b.txt" and
				// "/a/b.txt" both land at "a/b.txt" under toDir.
				String name = entry.getName().replace('\\', '/');
				while (name.startsWith("/")) {
					name = name.substring(1);
				}
				// A trailing "/" is cut before filtering, so the directory entry "lib/" is tested
				// as the path "lib" (directory "", name "lib"), the same way zip tests empty
				// directories.
				String path = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
				if (path.length() == 0 || !acceptEntry(path, includes, excludes)) {
					continue;
				}
				File file = new File(dir, path).getCanonicalFile();
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parents are created for every file, since an archive need not hold directory
				// entries or may list them after their files.
				file.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				try {
					OutputStream out = new FileOutputStream(file);
					try {
						copy(in, out);
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				// A time of zero or less leaves the file with the time of its extraction.
				if (entry.getTime() > 0) {
					file.setLastModified(entry.getTime());
				}
			}
		} finally {
			zip.close();
		}
	}

	/** Adds the files, and the empty directories, below dir that pass the filters. */
	private static void collect(File dir, File skip, FileIncludeFilter[] includes,
			FileExcludeFilter[] excludes, List<File> files) throws IOException {
		// listFiles returns null for an unreadable directory, which is then skipped without error.
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		// Sorting fixes the entry order, so two runs over the same tree write entries in the same
		// order.
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory()) {
				String[] grandChildren = child.list();
				// A directory without children is tested like a file and kept as an entry; any
				// other directory is only descended into, so non-empty directories never get an
				// entry of their own. A directory whose listing fails goes to collect, which
				// returns at once.
				if (grandChildren != null && grandChildren.length == 0) {
					if (acceptFile(child, includes, excludes)) {
						files.add(child);
					}
				} else {
					collect(child, skip, includes, excludes, files);
				}
			} else if (!child.getCanonicalFile().equals(skip) && acceptFile(child, includes, excludes)) {
				files.add(child);
			}
		}
	}

	private static boolean acceptFile(File file, FileIncludeFilter[] includes,
			FileExcludeFilter[] excludes) {
		boolean included = true;
		if (includes != null) {
			for (FileIncludeFilter filter : includes) {
				if (filter != null) {
					// Each non-null include filter overwrites the result until one accepts, so any
					// accepting filter includes the file: [rejecting, accepting] gives true.
					included = filter.accept(file);
					if (included) {
						break;
					}
				}
			}
		}
		if (!included) {
			return false;
		}
		if (excludes != null) {
			for (FileExcludeFilter filter : excludes) {
				// One accepting exclude filter rejects the file, even when an include filter took
				// it.
				if (filter != null && filter.accept(file)) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean acceptEntry(String path, ZipEntryIncludeFilter[] includes,
			ZipEntryExcludeFilter[] excludes) {
		// Same include-then-exclude rule as acceptFile, applied to entry paths.
		boolean included = true;
		if (includes != null) {
			for (ZipEntryIncludeFilter filter : includes) {
				if (filter != null) {
					included = filter.accept(path);
					if (included) {
						break;
					}
				}
			}
		}
		if (!included) {
			return false;
		}
		if (excludes != null) {
			for (ZipEntryExcludeFilter filter : excludes) {
				if (filter != null && filter.accept(path)) {
					return false;
				}
			}
		}
		return true;
	}

	/** The "/"-separated path of file below base, without a leading "/". */
	static String relativePath(File base, File file) {
		String basePath = base.getAbsolutePath().replace('\\', '/');
		String path = file.getAbsolutePath().replace('\\', '/');
		// The trailing "/" keeps "/w/app2/x" from counting as below "/w/app", since the prefix
		// becomes "/w/app/".
		if (!basePath.endsWith("/")) {
			basePath += "/";
		}
		// Base "/w/app" and file "/w/app/lib/a.jar" give "lib/a.jar"; a file outside base comes
		// back as its full absolute path with "/" separators.
		return path.startsWith(basePath) ? path.substring(basePath.length()) : path;
	}

	/**
	 * Tests a "/"-separated relative path against a directory pattern and a file name pattern
	 * (see the class comment).
	 */
	static boolean matches(String dirPattern, String filePattern, String path) {
		int slash = path.lastIndexOf('/');
		// A root file like "a.jar" gives directory "" and name "a.jar", which the directory
		// pattern "/" matches.
		String dir = slash < 0 ? "" : path.substring(0, slash);
		String name = path.substring(slash + 1);
		return toRegex(filePattern, false).matcher(name).matches()
				&& toRegex(dirPattern, true).matcher(dir).matches();
	}

	private static Pattern toRegex(String pattern, boolean dir) {
		// A null pattern behaves as "*"; patterns are trimmed and may use either separator.
		String p = pattern == null ? "*" : pattern.replace('\\', '/').trim();
		if (!dir) {
			return Pattern.compile(glob(p));
		}
		if (p.equals("/") || p.length() == 0) {
			return Pattern.compile("");
		}
		if (p.equals("*")) {
			return Pattern.compile(".*");
		}
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		String prefix = "";
		String suffix = "";
		if (p.startsWith("*/")) {
			prefix = "(?:.*/)?";
			p = p.substring(2);
		}
		if (p.endsWith("/*")) {
			suffix = "(?:/.*)?";
			p = p.substring(0, p.length() - 2);
		}
		// Any other "*" is a plain glob, and ".*" also crosses "/", so "a*" matches "ab" and also
		// "ab/c".
		return Pattern.compile(prefix + glob(p) + suffix);
	}

	/** "*" stands for any text, "?" for one character; everything else is literal. */
	private static String glob(String pattern) {
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '*' || c == '?') {
				if (literal.length() > 0) {
					// Literal runs are quoted so "." or "$" in names match only themselves:
					// "name_*.jar" becomes quoted "name_", then ".*", then quoted ".jar".
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) {
			regex.append(Pattern.quote(literal.toString()));
		}
		return regex.toString();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Neither stream is closed here; callers close them, and zos must stay open for the next
		// entry.
		byte[] buf = new byte[BUFFER_SIZE];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
