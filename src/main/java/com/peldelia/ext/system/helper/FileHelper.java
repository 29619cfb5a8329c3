/*
 * Static helpers for file system work: copying, moving, renaming, backing up and deleting files
 * and directories, listing directory trees, reading and writing text and bytes, and packing or
 * unpacking zip and jar archives. The copy, move, delete, mkdir and jar operations each build a
 * fresh Ant Project and task per call, configure it and run execute(), so calls share no state
 * beyond the static logger. The recursive listing helpers fill a caller-supplied list depth-first,
 * and the deletion methods rely on scanSubDirAndFiles adding a directory only after its contents.
 * Zip work goes through EOSZipper, and the path-string helpers turn both slash kinds into
 * File.separator before splitting.
 */
package com.peldelia.ext.system.helper;

import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.FilenameUtil;
import com.peldelia.ext.system.helper.zip.EOSZipper;
import com.peldelia.ext.system.helper.zip.ZipEntryExcludeFilter;
import com.peldelia.ext.system.helper.zip.ZipEntryIncludeFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.taskdefs.Mkdir;
import org.apache.tools.ant.taskdefs.Move;
import org.apache.tools.ant.types.FileSet;

/**
 * 此类提供了常用的文件操作方法。
 */
public class FileHelper {
	/**
	 * Shared by every static method; most failures here are only logged, not thrown.
	 */
	private static Logger log = LogFactory.getLogger(FileHelper.class);
	/**
	 * Extra copyFileByTimestamp attempts that copyFileToDirByTimestamp makes after its Ant copy
	 * fails the check, so one file gets at most 1 + 2 = 3 tries.
	 */
	public static final int CHECK_TIMES = 2;

	/**
	 * 备份指定的文件到新文件
	 * 
	 * @param fileName
	 *            文件的绝对路径
	 * @param bakFileName
	 *            文件备份后的绝对路径
	 */
	public static void backupFile(String fileName, String bakFileName) {
		// Ant tasks need a Project before execute(), so each call builds its own; overwrite is on
		// so an older backup at bakFileName is replaced.
		Copy copy = new Copy();
		copy.setEncoding(System.getProperty("file.encoding"));
		Project prj = new Project();
		copy.setProject(prj);
		copy.setOverwrite(true);
		copy.setFile(new File(fileName));
		copy.setTofile(new File(bakFileName));
		copy.execute();
	}

	/**
	 * 从备份文件恢复指定的文件
	 * 
	 * @param fileName
	 *            文件的绝对路径
	 * @param bakFileName
	 *            备份文件的绝对路径
	 */
	public static void restoreFile(String fileName, String bakFileName) {
		Project prj = new Project();
		Copy copy = new Copy();
		copy.setEncoding(System.getProperty("file.encoding"));
		copy.setOverwrite(true);
		copy.setProject(prj);
		// Source and target are the reverse of backupFile, so backupFile(a, b) followed later by
		// restoreFile(a, b) puts a's backed-up content back.
		copy.setFile(new File(bakFileName));
		copy.setTofile(new File(fileName));
		copy.execute();
	}

	/**
	 * 根据给定的绝对路径新建目录，包括该目录上的父目录。
	 */
	public static File mkdir(String dirpath) {
		File dir = new File(dirpath);
		mkdir(dir);
		// Ant's Mkdir creates missing parent directories as well; a new File for the same path is
		// returned.
		return new File(dirpath);
	}

	/**
	 * 根据给定的绝对路径新建目录，包括该目录上的父目录。
	 */
	public static void mkdir(File dir) {
		Project prj = new Project();
		Mkdir mkdir = new Mkdir();
		mkdir.setProject(prj);
		mkdir.setDir(dir);
		mkdir.execute();
	}

	/**
	 * 级联删除给定目录路径下所有的子目录和文件，包括其自身。
	 * 
	 * @param dirpath
	 *            给定的目录路径
	 */
	public static void rmdirCascade(String dirpath) {
		File dir = new File(dirpath);
		rmdirCascade(dir);
	}

	/**
	 * 级联删除给定目录下所有的子目录和文件，包括其自身。
	 * 
	 * @param dir
	 *            给定的目录对象
	 */
	public static void rmdirCascade(File dir) {
		// A first pass, then up to four retries 200 ms apart while the directory still exists: cnt
		// goes 0, 1, 2, 3 through the retries and the loop logs and stops once it reaches 4. An
		// exception in a retry skips the increment, so that round is not counted.
		rmdirCascadeInternal(dir);

		int cnt = 0;
		while (dir.exists()) {
			if (cnt > 3) {
				log.debug("Unable delete dir " + dir);
				break;
			} else {
				try {
					Thread.sleep(200);
					rmdirCascadeInternal(dir);
					cnt++;
				} catch (Exception exception) {
					// skip
				}
			}
		}
	}

	private static void rmdirCascadeInternal(File dir) {
		// listDirAndFiles yields everything under dir in post-order, without dir itself, so each
		// subdirectory's contents come before it; File.delete removes only empty directories,
		// which is why this order matters.
		List<File> files = listDirAndFiles(dir, null);
		for (File file : files) {
			if (file.isDirectory()) {
				file.delete();
			} else {
				file.delete();
			}
		}
		// dir goes last, once it should be empty; delete results are ignored here, and
		// rmdirCascade checks exists() instead.
		dir.delete();
	}

	/**
	 * 级联删除指定目录下的所有空目录。 如果子目录下的目录均为空目录，则删除子目录功能。
	 */
	public static void deleteEmptyDirsCascade(File dir) {
		// Deleting in post-order removes a child before its parent is tried; since File.delete
		// refuses non-empty directories, only directories holding no files at any depth disappear,
		// and dir itself is never in the list so it stays.
		List<File> files = listDirAndFiles(dir, null);
		for (File file : files) {
			if (file.isDirectory()) {
				file.delete();
			}
		}
	}

	/**
	 * 删除指定的目录下的所有子目录和文件，但保留其自身
	 * 
	 * @param dirPath
	 *            指定的目录绝对路径
	 */
	public static void removeSubDirsOrFiles(String dirPath) throws Exception {
		File dir = new File(dirPath);
		if (!dir.exists())
			return;

		Project prj = new Project();
		Delete del = new Delete();
		del.setProject(prj);
		del.setDir(dir);
		// The include "*" matches only entries directly under dir, so deeper files are left to the
		// directory scan below.
		del.setIncludes("*");
		del.setExcludes(".");
		del.execute();

		// The "**" scan lists every subdirectory path relative to dir, with the base itself as an
		// empty string, which is skipped.
		DirectoryScanner scan = new DirectoryScanner();
		scan.setBasedir(dir);
		scan.setIncludes(new String[] { "**" });
		scan.scan();
		String[] dirs = scan.getIncludedDirectories();
		if (dirs != null && dirs.length > 0) {
			for (String dirstr : dirs) {
				if (dirstr.equals(""))
					continue;
				File file = new File(dirPath + "/" + dirstr);
				// A nested directory already removed with its parent is harmless here:
				// listDirAndFiles gives nothing for a missing directory and the exists() loop
				// never runs.
				rmdirCascade(file);
			}
		}
	}

	/**
	 * 删除指定目录下的所有文件
	 * 
	 * @param dirPath
	 *            要删除文件目录绝对路径
	 * @param includesPattern
	 *            所匹配的文件类型
	 */
	public static void removeFiles(String dirPath, String includesPattern) {
		removeFiles(dirPath, includesPattern, null);
	}

	/**
	 * 删除指定目录下的所有文件
	 * 
	 * @param dirPath
	 *            要删除文件目录绝对路径
	 * @param includesPattern
	 *            所匹配的文件类型
	 * @param excludesPattern
	 *            排除的文件类型
	 */
	public static void removeFiles(String dirPath, String includesPattern, String excludesPattern) {
		File dir = new File(dirPath);
		if (!dir.exists())
			return;

		// A null or empty include pattern returns without deleting anything, so a missing pattern
		// never acts as "everything".
		if (includesPattern == null || includesPattern.length() == 0)
			return;

		Project prj = new Project();
		Delete del = new Delete();
		del.setProject(prj);
		del.setDir(dir);
		if (includesPattern != null) {
			del.setIncludes(includesPattern);
		}
		if (excludesPattern != null) {
			del.setExcludes(excludesPattern);
		}
		del.execute();
	}

	/**
	 * 重命名指定的文件
	 * 
	 * @param oldPath
	 *            文件的绝对路径
	 * @param newPath
	 *            重命名为该路径
	 */
	public static void rename(String oldPath, String newPath) {
		rename(oldPath, newPath, false);
	}

	/**
	 * 重命名指定的文件
	 * 
	 * @param oldPath
	 *            文件的绝对路径
	 * @param newPath
	 *            重命名为该路径
	 * @param ignoreError
	 *            为 true 表示忽略错误
	 */
	public static void rename(String oldPath, String newPath, boolean ignoreError) {
		File oldfile = new File(oldPath);
		// ignoreError only covers a missing source; failures inside Move.execute still reach the
		// caller.
		if (ignoreError) {
			if (!oldfile.exists())
				return;
		}
		Project prj = new Project();
		Move move = new Move();
		move.setEncoding(System.getProperty("file.encoding"));
		move.setProject(prj);
		move.setFile(new File(oldPath));
		move.setTofile(new File(newPath));
		move.execute();
	}

	/**
	 * 拷贝文件到指定的目录中,默认允许替换目标文件。
	 */
	public static void copyFileToDir(String filePath, String toDir) {
		// Overwrite is on and the source timestamp is not kept.
		copyFileToDir(filePath, toDir, true);
	}

	/**
	 * 
	 * @param filepath
	 *            文件的绝对路径
	 * @param toDir
	 *            文件拷贝到的目标目录的绝对路径
	 * @param overwrite
	 *            如果目标文件已经存在，为true则允许替换文件;为false则不允许替换
	 */
	public static void copyFileToDir(String filepath, String toDir, boolean overwrite) {
		copyFileToDir(filepath, toDir, overwrite, false);
	}

	/**
	 * 
	 * @param filepath
	 *            文件的绝对路径
	 * @param toDir
	 *            文件拷贝到的目标目录的绝对路径
	 * @param overwrite
	 *            如果目标文件已经存在，为true则允许替换文件;为false则不允许替换
	 * @param preserveLastModified
	 *            为true,保留源文件的最后修改时间。
	 */
	public static void copyFileToDir(String filepath, String toDir, boolean overwrite,
			boolean preserveLastModified) {
		// The target directory and its parents are made first; the file keeps its own name under
		// toDir.
		File dir = new File(toDir);
		if (!dir.exists()) {
			mkdir(dir);
		}
		File oldfile = new File(filepath);
		Project prj = new Project();
		Copy copy = new Copy();
		copy.setEncoding(System.getProperty("file.encoding"));
		copy.setPreserveLastModified(preserveLastModified);
		copy.setProject(prj);
		copy.setFile(oldfile);
		copy.setTodir(dir);
		copy.setOverwrite(overwrite);
		copy.execute();
	}

	/**
	 * Copies only when needed and returns true when the destination ends up at least as new as the
	 * source with the same length; false means either the source is missing, no copy was needed,
	 * or every try failed. Example: source modified 1000 with 50 bytes, destination modified 1200
	 * with 50 bytes returns false without copying; with a 40-byte destination it copies.
	 */
	public static boolean copyFileToDirByTimestamp(String filepath, String toDir) {
		File srcfile = new File(filepath);
		if (!srcfile.exists()) {
			return false;
		}
		File dir = new File(toDir);
		File destfile = new File(dir + "/" + srcfile.getName());
		if (dir.exists()) {
			// Copy cases: target directory missing, destination missing, or destination older than
			// the source.
			if (!destfile.exists() || destfile.lastModified() < srcfile.lastModified()) {
				log.debug(filepath + " is newer than " + destfile.getAbsolutePath());
			} else {
				// Destination is not older, so only a length mismatch still forces a copy.
				if (srcfile.length() == destfile.length()) {
					log.debug(filepath + " is not newer than " + destfile.getAbsolutePath()
							+ ",and the two files with the same length.");
					return false;
				}
				log.debug(filepath + " is not newer than " + destfile.getAbsolutePath()
						+ ",but the two files don't have same length.");
			}
		} else {
			mkdir(dir);
		}

		Project prj = new Project();
		Copy copy = new Copy();
		copy.setEncoding(System.getProperty("file.encoding"));
		copy.setPreserveLastModified(true);
		copy.setOverwrite(true);
		copy.setProject(prj);
		copy.setFile(srcfile);
		copy.setTodir(dir);
		copy.execute();

		// The check used throughout: destination exists, its timestamp is not older than the
		// source's, and lengths match.
		if (destfile.exists() && destfile.lastModified() >= srcfile.lastModified()
				&& srcfile.length() == destfile.length()) {
			return true;
		}
		log.debug("Fail to copy " + filepath + " at first copy operation.");
		// Fallback copies through streams and sets the timestamp by hand, stopping at the first
		// try that passes the check.
		for (int i = 0; i < CHECK_TIMES; i++) {
			copyFileByTimestamp(srcfile, destfile);
			if (destfile.exists() && destfile.lastModified() >= srcfile.lastModified()
					&& srcfile.length() == destfile.length()) {
				break;
			}
		}

		if (destfile.exists() && destfile.lastModified() >= srcfile.lastModified()
				&& srcfile.length() == destfile.length()) {
			log.warn(filepath + " is copyed  at the second time.");
			return true;
		}

		log.error(filepath + " copy failed.");
		return false;
	}

	/**
	 * 拷贝文件，并保留源文件的上次修改时间
	 * 
	 * @param src
	 * @param dest
	 * @return
	 */
	public static boolean copyFileByTimestamp(File src, File dest) {
		// Returns true whenever the byte copy worked; the result of setLastModified is not
		// checked.
		if (copyFile(src, dest)) {
			if (src.exists() && dest.exists()) {
				dest.setLastModified(src.lastModified());
			}
			return true;
		}
		return false;
	}

	/**
	 * 拷贝文件
	 * 
	 * @param src
	 * @param dest
	 * @return
	 */
	public static boolean copyFile(File src, File dest) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel srcChannel = null;
		FileChannel destChannel = null;
		try {
			// Opening dest creates or truncates it, so its parent directory must already exist, or
			// the exception below turns the call into false.
			fis = new FileInputStream(src.getAbsolutePath());
			fos = new FileOutputStream(dest.getAbsolutePath());
			// 20971520 is 20 * 1024 * 1024 bytes; smaller files go through a 10240-byte buffer
			// loop, larger ones through a single channel transfer starting at position 0.
			if (src.length() < 20971520) {// 小于20M使用流方式拷贝
				byte[] buf = new byte[10240];
				int cnt = 0;
				while ((cnt = fis.read(buf)) > 0) {
					fos.write(buf, 0, cnt);
				}
			} else {
				srcChannel = fis.getChannel();
				destChannel = fos.getChannel();
				destChannel.transferFrom(srcChannel, 0, srcChannel.size());
			}
		} catch (Exception ex) {
			// Any open, read or write error is logged and reported as false; finally still closes
			// what was opened.
			log.error(ex);
			return false;
		} finally {
			// Each stream and channel is closed in its own try, so one failing close is only
			// logged and does not stop the others or change the result.
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ex) {
				log.warn(ex);
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException ex) {
				log.warn(ex);
			}
			try {
				if (srcChannel != null) {
					srcChannel.close();
				}
			} catch (IOException ex) {
				log.warn(ex);
			}
			try {
				if (destChannel != null) {
					destChannel.close();
				}
			} catch (IOException ex) {
				log.warn(ex);
			}
		}
		return true;
	}

	/**
	 * 拷贝指定目录下的所有文件到另一个目录下，同时保留文件的目录结构。<BR>
	 * 如果目标目录下存在旧文作，可以替换旧文件。
	 * 
	 * @param oldDirPath
	 *            从该目录中拷贝文件
	 * @param newDirPath
	 *            将从oldpath中拷贝的文件放到该目录中
	 * @param overwrite
	 *            如果目标文件已经存在，为true则允许替换;否则不允许替换
	 */
	public static void copyAllFilesToDir(String oldDirPath, String newDirPath, boolean overwrite) {
		copyFilesToDir(oldDirPath, newDirPath, true, overwrite, "**/**", null);
	}

	/**
	 * 拷贝指定目录下的所有类型的文件到另一个目录，可选择是否保留原有目录结构。
	 * 
	 * @param oldDirPath
	 *            从该目录中拷贝文件
	 * @param newDirPath
	 *            将从oldpath中拷贝的文件放到该目录中
	 * @param keepDir
	 *            如果为true,将保留原路劲中的子目录结构
	 * @param overwrite
	 *            如果目标文件已经存在，为true则允许替换；否则不允许替换
	 * @param includesPattern
	 *            包含的文件
	 * @param excludesPattern
	 *            排除的文件
	 */
	public static void copyFilesToDir(String oldDirPath, String newDirPath, boolean keepDir,
			boolean overwrite, String includesPattern, String excludesPattern) {
		// Same copy without keeping source timestamps.
		copyFilesToDir(oldDirPath, newDirPath, keepDir, overwrite, false, includesPattern,
				excludesPattern);
	}

	/**
	 * 拷贝指定目录下的所有类型的文件到另一个目录，可选择是否保留原有目录结构。
	 * 
	 * @param oldDirPath
	 *            从该目录中拷贝文件
	 * @param newDirPath
	 *            将从oldpath中拷贝的文件放到该目录中
	 * @param keepDir
	 *            如果为true,将保留原路劲中的子目录结构
	 * @param overwrite
	 *            如果目标文件已经存在，为true则允许替换；否则不允许替换
	 * @param preserveLastModified
	 *            为true,保留源文件的最后修改时间。
	 * @param includesPattern
	 *            包含的文件
	 * @param excludesPattern
	 *            排除的文件
	 */
	public static void copyFilesToDir(String oldDirPath, String newDirPath, boolean keepDir,
			boolean overwrite, boolean preserveLastModified, String includesPattern,
			String excludesPattern) {
		Project prj = new Project();
		Copy copy = new Copy();
		copy.setEncoding(System.getProperty("file.encoding"));
		copy.setProject(prj);

		FileSet fs = new FileSet();
		fs.setProject(prj);
		fs.setDir(new File(oldDirPath));
		// A null pattern is left unset, so the FileSet uses Ant's defaults.
		if (includesPattern != null) {
			fs.setIncludes(includesPattern);
		}
		if (excludesPattern != null) {
			fs.setExcludes(excludesPattern);
		}
		copy.addFileset(fs);
		copy.setOverwrite(overwrite);
		copy.setPreserveLastModified(preserveLastModified);
		// Flatten drops the relative directories, so files land straight in toDir; files with one
		// name from different subdirectories map to the same target.
		if (!keepDir) {
			copy.setFlatten(true);
		}
		File toDir = new File(newDirPath);
		if (!toDir.exists()) {
			// mkdirs makes toDir and any missing parents before the copy runs.
			toDir.mkdirs();
		}
		copy.setTodir(toDir);

		copy.execute();
	}

	/**
	 * 移动指定目录下的所有文件到另一个目录下，同时保留文件的目录结构。<BR>
	 * 如果目标目录下存在旧文作，可以替换旧文件。
	 * 
	 * @param oldDirPath
	 *            从该目录中拷贝文件
	 * @param newDirPath
	 *            将从oldDirPath中拷贝的文件放到该目录中
	 * @param overwrite
	 *            如果目标文件已经存在，为true则允许替换;否则不允许替换
	 */
	public static void moveAllFilesToDir(String oldDirPath, String newDirPath, boolean overwrite) {
		moveFilesToDir(oldDirPath, newDirPath, true, overwrite, "**/**", null);
	}

	/**
	 * 移动指定目录下的所有文件到另一个目录下，同时保留文件的目录结构。<BR>
	 * 如果目标目录下存在旧文作，可以替换旧文件。
	 * 
	 * @param oldDirPath
	 *            从该目录中拷贝文件
	 * @param newDirPath
	 *            将从oldDirPath中拷贝的文件放到该目录中
	 * @param overwrite
	 *            如果目标文件已经存在，为true则允许替换;否则不允许替换
	 * @param includesPattern
	 *            包含的文件
	 * @param excludesPattern
	 *            排除的文件
	 */
	public static void moveAllFilesToDir(String oldDirPath, String newDirPath, boolean overwrite,
			String includesPattern, String excludesPattern) {
		// Like the overload above, but the caller picks which files move.
		moveFilesToDir(oldDirPath, newDirPath, true, overwrite, includesPattern, excludesPattern);
	}

	/**
	 * 移动指定的文件到另一个目录中，由其中的参数确定源文件可以按文件名过滤，是否忽略原有的目录结构。
	 */
	public static void moveFilesToDir(String oldDirPath, String newDirPath, boolean keepDir,
			boolean overwrite, String includesPattern, String excludesPattern) {
		Project prj = new Project();
		Move move = new Move();
		move.setProject(prj);
		// Moved files always keep their last-modified time, unlike copyFilesToDir where it is
		// optional.
		move.setPreserveLastModified(true);
		move.setEncoding(System.getProperty("file.encoding"));
		FileSet fs = new FileSet();
		fs.setProject(prj);
		fs.setDir(new File(oldDirPath));
		if (includesPattern != null) {
			fs.setIncludes(includesPattern);
		}
		if (excludesPattern != null) {
			fs.setExcludes(excludesPattern);
		}
		move.addFileset(fs);
		if (!keepDir) {
			move.setFlatten(true);
		}
		File toDir = new File(newDirPath);
		if (!toDir.exists()) {
			toDir.mkdirs();
		}
		move.setTodir(toDir);
		move.setOverwrite(overwrite);
		move.execute();
	}

	/**
	 * 列出给定的目录下所有的文件名，并且所有的子目录下所有文件名。
	 * 
	 * @param dir
	 *            给定目录的完整路径。
	 * @param isAbsolutedPath
	 *            true : 列出文件的完整绝对路径 ； false : 列出以 / 开始的相对路径。
	 * @return
	 */
	public static List<String> listFilePaths(File dir, boolean isAbsolutedPath) {
		// Only files are listed, never directories; relative paths come from
		// FilenameUtil.getRelativePath against dir.
		List<File> allfiles = listFiles(dir, null);
		if (allfiles.size() == 0) {
			return new ArrayList<String>(0);
		}
		List<String> filepaths = new ArrayList<String>(allfiles.size());
		for (File file : allfiles) {
			if (isAbsolutedPath) {
				filepaths.add(file.getAbsolutePath());
			} else {
				filepaths.add(FilenameUtil.getRelativePath(dir, file));
			}
		}
		return filepaths;
	}

	/**
	 * 列出指定的目录下的所有文件，并且所有的子目录下文件。 其中的可以根据所提供的 FileFilter 进行过滤文件。
	 * 
	 * @param dir
	 *            指定的目录
	 * @param filter
	 *            提供的 FileFilter 对文件名称进行过滤。
	 */
	public static List<File> listFiles(File dir, FileFilter filter) {
		// A missing path or a plain file gives an empty list, not an exception; the filter applies
		// to files only, and every subdirectory is still searched.
		if (!dir.exists() || !dir.isDirectory()) {
			return new ArrayList<File>(0);
		}
		List<File> allfiles = new ArrayList<File>();
		scanSubFiles(dir, filter, allfiles);
		return allfiles;
	}

	/**
	 * 列出指定目录下所有空的文件夹
	 * 
	 * @param dir
	 * @return
	 */
	public static List<File> listEmptyDirs(File dir) {
		// dir itself is never reported, only its descendants, in post-order: for dir/a/b with b
		// empty the result is [b, a], since a holds nothing but an empty directory.
		if (!dir.exists() || !dir.isDirectory()) {
			return new ArrayList<File>(0);
		}
		List<File> allEmptyDirs = new ArrayList<File>();
		File[] subfiles = dir.listFiles();
		for (File file : subfiles) {
			if (file.isDirectory()) {
				scanEmptySubDirs(file, allEmptyDirs);
			}
		}
		return allEmptyDirs;
	}

	/**
	 * 递归扫描 dir 目录下的所有空目录
	 * 
	 * @param dir
	 * @param list
	 * @return
	 */
	private static boolean scanEmptySubDirs(File dir, List<File> list) {
		// A directory counts as empty when no file exists anywhere below it; the return value
		// tells the parent call whether it can count itself as empty too.
		boolean isEmptyDir = true;
		File[] subfiles = dir.listFiles();
		// A directory with no entries at all is added and reported as empty at once.
		if (subfiles.length == 0) {
			list.add(dir);
			return isEmptyDir;
		}
		for (File file : subfiles) {
			if (file.isDirectory()) {
				if (!scanEmptySubDirs(file, list)) {
					isEmptyDir = false;
				}
			} else {
				isEmptyDir = false;
			}
		}
		// Added only after its children are scanned, so empty subdirectories come before their
		// parent in the list.
		if (isEmptyDir) {
			list.add(dir);
		}
		return isEmptyDir;
	}

	/**
	 * 列出指定的目录下的所有文件和子目录文件。 其中的可以根据所提供的 FileFilter 进行过滤文件。
	 * 
	 * @param dir
	 *            指定的目录
	 * @param filter
	 *            提供的 FileFilter 对文件名称进行过滤。
	 */
	public static List<File> listDirAndFiles(File dir, FileFilter filter) {
		// Missing paths and plain files give an empty list, as in listFiles.
		if (!dir.exists() || !dir.isDirectory()) {
			return new ArrayList<File>(0);
		}
		List<File> allfiles = new ArrayList<File>();
		scanSubDirAndFiles(dir, filter, allfiles);
		// scanSubDirAndFiles adds dir as the very last element, when the filter is null or accepts
		// it; the same test here removes exactly that element so the result holds only dir's
		// contents.
		if (filter == null) {
			allfiles.remove(allfiles.size() - 1);
		} else if (filter.accept(dir)) {
			allfiles.remove(allfiles.size() - 1);
		}
		return allfiles;
	}

	/**
	 * 递归扫描 dir 目录下的所有文件
	 * 
	 * @param dir
	 * @param filter
	 * @param list
	 */
	private static void scanSubFiles(File dir, FileFilter filter, List<File> list) {
		// Depth-first; directories are recursed into but never added themselves.
		File[] subFiles = dir.listFiles();
		if (subFiles.length == 0) {
			return;
		}
		for (File file : subFiles) {
			if (file.isDirectory()) {
				scanSubFiles(file, filter, list);
			} else {
				if (filter == null) {
					list.add(file);
				} else {
					if (filter.accept(file)) {
						list.add(file);
					}
				}
			}
		}
	}

	/**
	 * 递归扫描 dir 目录下的所有文件和子目录
	 * 
	 * @param dir
	 * @param filter
	 * @param list
	 */
	private static void scanSubDirAndFiles(File dir, FileFilter filter, List<File> list) {
		// Unlike scanSubFiles, directories are added too, and a directory the filter rejects is
		// still searched.
		File[] subFiles = dir.listFiles();
		if (subFiles.length > 0) {
			for (File file : subFiles) {
				if (file.isDirectory()) {
					scanSubDirAndFiles(file, filter, list);
				} else {
					if (filter == null) {
						list.add(file);
					} else {
						if (filter.accept(file)) {
							list.add(file);
						}
					}
				}
			}
		}
		// The directory goes in after all its contents (post-order), which rmdirCascadeInternal
		// and deleteEmptyDirsCascade need so that children are deleted first.
		if (filter == null) {
			list.add(dir);
		} else {
			if (filter.accept(dir)) {
				list.add(dir);
			}
		}
	}

	public static String[] listFiles(String dir, String pattern, boolean sort) {
		DirectoryScanner scan = new DirectoryScanner();
		scan.setBasedir(dir);
		scan.setIncludes(new String[] { pattern });
		scan.scan();
		if (!sort) {
			return scan.getIncludedFiles();
		}

		String files[] = scan.getIncludedFiles();
		// Exchange sort: each position takes the smallest remaining name, e.g. ["b.txt", "A.txt"]
		// becomes ["A.txt", "b.txt"]; the work grows with the square of the count.
		for (int i = 0; i < files.length - 1; i++) {
			for (int j = i + 1; j < files.length; j++) {
				String name1 = files[i];
				String name2 = files[j];
				if (name1.compareToIgnoreCase(name2) > 0) {
					String tmp = files[i];
					files[i] = files[j];
					files[j] = tmp;
				}
			}
		}
		return files;
	}

	/**
	 * Same as listFiles(String, String, boolean) for directories; as removeSubDirsOrFiles shows,
	 * the base directory can appear as an empty string.
	 */
	public static String[] listDirs(String dir, String pattern, boolean sort) {
		DirectoryScanner scan = new DirectoryScanner();
		scan.setBasedir(dir);
		scan.setIncludes(new String[] { pattern });
		scan.scan();
		if (!sort) {
			return scan.getIncludedDirectories();
		}

		String files[] = scan.getIncludedDirectories();
		for (int i = 0; i < files.length - 1; i++) {
			for (int j = i + 1; j < files.length; j++) {
				String name1 = files[i];
				String name2 = files[j];
				if (name1.compareToIgnoreCase(name2) > 0) {
					String tmp = files[i];
					files[i] = files[j];
					files[j] = tmp;
				}
			}
		}
		return files;
	}

	/**
	 * 保存文件内容
	 * 
	 * @param filename
	 * @param content
	 * @throws IOException
	 */
	public static void saveTextFile(String filename, String content) throws IOException {
		// FileWriter writes in the platform default charset and replaces any existing content.
		FileWriter fw = new FileWriter(new File(filename));
		fw.write(content);
		fw.flush();
		fw.close();
	}

	/**
	 * 从指定的文本文件中读取文件内容，该方法能过读取但不只限于 *.ini/*.jsp/*.html/*.js/*.css/*.java。
	 * 
	 * @param filename
	 * @return
	 */
	public static String getContentFromTextFile(String filename) throws IOException {
		// The buffer is sized by available(), filled by one read, and decoded with the platform
		// default charset.
		FileInputStream in = new FileInputStream(filename);
		byte[] buf = new byte[in.available()];
		in.read(buf);
		in.close();
		return new String(buf);
	}

	/**
	 * 将zip文件扩展到指定的目录中
	 * 
	 * @param zipfilepath
	 *            要解压的zip文件绝对路径
	 * @param toDir
	 *            要将该zip文件解压缩到的目录
	 */
	public static void extractFromZipToDir(String zipfilepath, String toDir) {
		// Failures from EOSZipper are logged, not thrown, so the caller cannot tell whether
		// extraction worked.
		try {
			EOSZipper.unZip(zipfilepath, toDir, false);
		} catch (Exception ex) {
			log.error(ex);
		}
	}

	/**
	 * 将zip文件扩展到指定的目录中
	 * 
	 * @param zipfilepath
	 * @param toDir
	 * @param includeFilter
	 *            包含到解压缩文件中的项
	 */
	public static void extractFromZipToDir(String zipfilepath, String toDir,
			ZipEntryIncludeFilter includeFilter) {
		// Only the include side is given; the exclude filters go in as null.
		try {
			EOSZipper.unZip(zipfilepath, toDir, false,
					new ZipEntryIncludeFilter[] { includeFilter }, null);
		} catch (Exception ex) {
			log.error(ex);
		}
	}

	/**
	 * 将zip文件扩展到指定的目录中
	 * 
	 * @param zipfilepath
	 * @param toDir
	 * @param includeFilter
	 *            包含到解压缩文件中的项
	 * @param excluedFilter
	 *            从压缩文件中排除的项
	 */
	public static void extractFromZipToDir(String zipfilepath, String toDir,
			ZipEntryIncludeFilter includeFilter, ZipEntryExcludeFilter excluedFilter) {
		// Single filters are wrapped in one-element arrays for the array form of unZip.
		try {
			EOSZipper.unZip(zipfilepath, toDir, false,
					new ZipEntryIncludeFilter[] { includeFilter },
					new ZipEntryExcludeFilter[] { excluedFilter });
		} catch (Exception ex) {
			log.error(ex);
		}
	}

	/**
	 * 将zip文件扩展到指定的目录中
	 * 
	 * @param zipfilepath
	 * @param toDir
	 * @param includeFilters
	 *            包含到解压缩文件中的项
	 * @param excluedFilters
	 *            从压缩文件中排除的项
	 */
	public static void extractFromZipToDir(String zipfilepath, String toDir,
			ZipEntryIncludeFilter[] includeFilters, ZipEntryExcludeFilter[] excluedFilters) {
		try {
			EOSZipper.unZip(zipfilepath, toDir, false, includeFilters, excluedFilters);
		} catch (Exception ex) {
			log.error(ex);
		}
	}

	public static void zip(String zipFilepath, String baseDir) {
		// The parent directory of the archive is made first; unlike the extract methods, failures
		// here are thrown again as RuntimeException with the cause.
		String path = getDirPath(zipFilepath);
		File outdir = new File(path);
		if (!outdir.exists()) {
			mkdir(outdir);
		}
		try {
			EOSZipper.zip(baseDir, zipFilepath, false);
		} catch (Exception ex) {
			throw new RuntimeException("fails to zip directory " + baseDir + " to " + zipFilepath,
					ex);
		}

	}

	/**
	 * Packs srcDir into a jar at jarFilepath, making the output directory first; a null pattern
	 * leaves the FileSet at Ant's default.
	 */
	public static void jar(String jarFilepath, String srcDir, String pattern) {
		String path = getDirPath(jarFilepath);
		File outdir = new File(path);
		if (!outdir.exists()) {
			mkdir(outdir);
		}
		Project prj = new Project();
		Jar jar = new Jar();
		jar.setProject(prj);
		jar.setEncoding(System.getProperty("file.encoding"));
		jar.setDestFile(new File(jarFilepath));
		FileSet fileSet = new FileSet();
		fileSet.setProject(prj);
		fileSet.setDir(new File(srcDir));
		if (pattern != null) {
			fileSet.setIncludes(pattern);
		}
		jar.addFileset(fileSet);
		jar.execute();
	}

	/**
	 * 
	 * @param zipfilePath
	 *            zip文件的绝对路径
	 * @param matchPath
	 *            zip中包含的路径字符串
	 * @param isDir
	 *            true 期望包含的是路径而不是文件
	 * @return 如果zip文件中包含指定的路径字符串matchPath ，返回true；否则返回false。
	 * @throws Exception
	 */
	public static boolean searchInZip(String zipfilePath, String matchPath, boolean isDir)
			throws Exception {
		// Matches when matchPath occurs anywhere in an entry name, checking only directory entries
		// when isDir is true and only file entries otherwise; for example "lib/" with isDir true
		// matches "WEB-INF/lib/". Stops at the first hit.
		ZipFile zipfile = new ZipFile(new File(zipfilePath));
		boolean found = false;
		Enumeration entries = zipfile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			String entryName = entry.getName();
			if (isDir && !entry.isDirectory()) {
				continue;
			}
			if (!isDir && entry.isDirectory()) {
				continue;
			}
			if (entryName.indexOf(matchPath) != -1) {
				found = true;
				break;
			}
		}
		zipfile.close();
		return found;

	}

	public static String getFilenameWithoutExt(String filename) {
		// Cuts at the last dot, so "a.tar.gz" gives "a.tar"; a name without a dot comes back
		// unchanged.
		int pos = filename.lastIndexOf(".");
		if (pos != -1) {
			return filename.substring(0, pos);
		}
		return filename;
	}

	/**
	 * A missing file returns null instead of throwing.
	 */
	public static byte[] readFileToBytes(String filepath) throws IOException {
		File file = new File(filepath);
		if (!file.exists()) {
			return null;
		}
		InputStream in = null;
		ByteArrayOutputStream out = null;
		byte[] buf = null;
		try {
			in = new FileInputStream(file);
			// available() only sizes the first buffer; the bytes actually read are collected in
			// 1024-byte chunks, and their array replaces it.
			buf = new byte[in.available()];
			out = new ByteArrayOutputStream(in.available());
			byte[] b = new byte[1024];
			int c;
			while ((c = in.read(b)) != -1) {
				out.write(b, 0, c);
			}
			buf = out.toByteArray();
		} catch (IOException ex) {
			throw ex;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
			try {
				out.close();
			} catch (Exception e) {
			}
		}
		return buf;
	}

	public static void writeBytesToFile(byte[] buf, String filepath) throws IOException {
		File file = new File(filepath);
		// Makes the parent directory first, then writes buf through 1024-byte chunks, replacing
		// any existing file.
		String path = getDirPath(filepath);
		if (!new File(path).exists()) {
			mkdir(path);
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new ByteArrayInputStream(buf);
			out = new FileOutputStream(file);
			byte[] b = new byte[1024];
			int c;
			while ((c = in.read(b)) != -1) {
				out.write(b, 0, c);
			}
		} catch (IOException ex) {
			throw ex;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
			try {
				out.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Both slash kinds become File.separator before splitting; a path with no separator, or with
	 * it only at index 0 such as "/a.txt", gives "". Otherwise the part before the last separator
	 * is returned: on Unix "a\b/c.txt" gives "a/b".
	 */
	public static String getDirPath(String fileFullName) {
		String tmpPath = StringHelper.replace(fileFullName, "\\", File.separator);
		tmpPath = StringHelper.replace(tmpPath, "/", File.separator);

		int pos = tmpPath.lastIndexOf(File.separator);
		if (pos == -1) {
			return "";
		} else if (pos == 0) {
			return "";
		} else if (pos == 0) {
			if (tmpPath.indexOf(".") == -1) {
				return tmpPath;
			}
			return "";
		}
		return tmpPath.substring(0, pos);
	}

	/**
	 * Returns the part after the last separator, e.g. "a/b/c.txt" gives "c.txt", and "" for a
	 * trailing separator; a path without separators comes back as given.
	 */
	public static String getFilenameWithoutDirPath(String filepath) {
		String tmpPath = StringHelper.replace(filepath, "\\", File.separator);
		tmpPath = StringHelper.replace(tmpPath, "/", File.separator);
		int pos = tmpPath.lastIndexOf(File.separator);
		if (pos == -1) {
			return filepath;
		}
		return tmpPath.substring(pos + 1, tmpPath.length());
	}

	/**
	 * Uses File.getName, so dots in directory names are ignored; "x.tar.gz" gives "gz", and "name"
	 * or "name." gives "".
	 */
	public static String getFileExt(File file) {
		String fname = file.getName();
		int pos = fname.lastIndexOf(".");
		if (pos == -1) {
			return "";
		}
		return fname.substring(pos + 1, fname.length());
	}

	/**
	 * Meant for relative paths that start with a separator, like the relative form listFilePaths
	 * documents: the first character is dropped and the first segment is returned, so
	 * "/web/WEB-INF/x" gives "web" and "/a" gives "a". Null, empty or a lone separator gives null.
	 */
	public static String getPrefixFromRelativePath(String relativePath) {
		if (null == relativePath || relativePath.length() == 0) {
			return null;
		}
		String tmpPath = StringHelper.replace(relativePath, "\\", File.separator);
		tmpPath = StringHelper.replace(tmpPath, "/", File.separator);
		if (File.separator.equals(tmpPath)) {
			return null;
		}
		tmpPath = tmpPath.substring(1);
		int pos = tmpPath.indexOf(File.separator);
		if (pos == -1) {
			return tmpPath;
		}
		return tmpPath.substring(0, pos);
	}

	/**
	 * Times ten extractions of one archive into the same timestamped directory and prints the
	 * elapsed milliseconds.
	 */
	public static void main(String[] args) throws Exception {
		String zipFile = "D:\\temp\\ecd\\fbframe.ecd";
		String toDir = "d:\\temp\\" + System.currentTimeMillis();
		Date dt1 = new Date();
		for (int i = 0; i < 10; i++) {
			extractFromZipToDir(zipFile, toDir);
		}
		Date dt2 = new Date();
		System.out.println("Last " + (dt2.getTime() - dt1.getTime()) + " ms");
	}
}
