/*
 * Static file-system utilities for deployment: copying, backing up, creating and cascade-deleting
 * directories, listing, reading and writing files, and unzipping. Directory creation and some
 * copies run Ant Copy or Mkdir tasks, each with a fresh Project. Listing rests on two recursive
 * scanners that fill a list supplied by the caller. The scanner that also records directories adds
 * each directory after its contents, and the cascade delete depends on that order. copyFile and
 * extractFromZipToDir log failures instead of throwing, while the byte read and write helpers pass
 * IOException on to the caller.
 */
package com.peldelia.system.impl.helper;

import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.system.helper.zip.EOSZipper;
import com.peldelia.ext.system.helper.StringHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Mkdir;

@SuppressWarnings("rawtypes")
public class FileHelper {
	private static Logger log = LogFactory.getLogger(FileHelper.class);
	
	public static final int CHECK_TIMES = 2;
	
	/**
	 * 备份文件
	 * @param fileName
	 * @param bakFileName
	 */
	@SuppressWarnings("deprecation")
	public static void backupFile(String fileName, String bakFileName){
		// Overwrite is forced, so an existing file at bakFileName is replaced. The encoding
		// follows the JVM's file.encoding property.
		Copy copy = new Copy();
		copy.setEncoding(System.getProperty("file.encoding"));
		copy.setProject(new Project());
		copy.setOverwrite(true);
		copy.setFile(new File(fileName));
		copy.setTofile(new File(bakFileName));
		
		copy.execute();
	}
	
	/**
	 * 创建目录，如果父目录不存在，则一同创建
	 * @param dirpath 目录路径
	 * @return File
	 */
	public static File mkdir(String dirpath) {
		File dir = new File(dirpath);
		mkdir(dir);
		
		// Returns a new File for the same path, not the instance that was handed to mkdir(File).
		return new File(dirpath);
	}
	
	/**
	 * 创建目录，如果父目录不存在，则一同创建
	 * @param dir 目录
	 */
	@SuppressWarnings("deprecation")
	public static void mkdir(File dir) {
		// Ant's Mkdir task needs a Project set before execute(). It creates any missing parent
		// directories as well.
		Project prj = new Project();
		Mkdir mkdir = new Mkdir();
		mkdir.setProject(prj);
		mkdir.setDir(dir);
		mkdir.execute();
	}
	
	/**
	 * 级联删除文件夹。<br>
	 * 如果删除失败，则多次重试
	 * @param dirpath 文件夹路径
	 */
	public static void rmdirCascade(String dirpath) {
		File dir = new File(dirpath);
		rmdirCascade(dir);
	}
	
	/**
	 * 级联删除文件夹。<br>
	 * 如果删除失败，则多次重试
	 * @param dir 文件夹
	 */
	public static void rmdirCascade(File dir) {
		// The first attempt runs at once. While the directory still exists, the loop sleeps 200 ms
		// and tries again, and it gives up with a debug log once cnt passes 3, which is after four
		// retries.
		rmdirCascadeInternal(dir);
		
		int cnt = 0;
		while(dir.exists()) {
			if(cnt >3) {
				log.debug("Unable delete dir " + dir);
				break;
			} else {
				try {
					Thread.sleep(200);
					rmdirCascadeInternal(dir);
					cnt ++;
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Deletes entries in the order listDirAndFiles returns them, where each subdirectory comes
	 * after its own contents, so every directory is already empty when its turn comes. The root is
	 * not in that list and is deleted last.
	 */
	private static void rmdirCascadeInternal(File dir) {
		List<File> files = listDirAndFiles(dir, null);
		for(File file : files) {
			if(file.isDirectory()) {
				file.delete();
			} else {
				file.delete();
			}
		}
		dir.delete();
	}
	
	/**
	 * 拷贝文件到目录
	 * @param filepath 文件路径
	 * @param toDir 目标路径
	 * @param overwrite 是否覆盖
	 */
	public static void copyFileToDir(String filepath, String toDir, boolean overwrite){
		// Delegates with preserveLastModified set to false, so each copy gets a fresh modification
		// time.
		copyFileToDir(filepath, toDir, overwrite, false);
	}
	
	/**
	 * 拷贝文件到目录
	 * @param filepath 文件路径
	 * @param toDir 目标路径
	 * @param overwrite 是否覆盖
	 * @param preserveLastModified 是否保留 modify 属性
	 */
	@SuppressWarnings("deprecation")
	public static void copyFileToDir(String filepath, String toDir, boolean overwrite, boolean preserveLastModified){
		// If the target directory is absent, it is created first, parents included.
		File dir = new File(toDir);
		if(!dir.exists()){
			FileHelper.mkdir(dir);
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
	 * 拷贝文件
	 * @param src 源文件
	 * @param dest 目标文件
	 * @return boolean
	 */
	public static boolean copyFile(File src, File dest) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel srcChannel = null;
		FileChannel destChannel = null;
		
		try {
			fis = new FileInputStream(src.getAbsolutePath());
			fos = new FileOutputStream(dest.getAbsolutePath());
			
			// Files under 20 MiB (20 * 1024 * 1024 bytes) are streamed through a 10 KiB buffer.
			// Larger files use a single FileChannel.transferFrom starting at position 0.
			if(src.length() < 20 * 1024 * 1024) {
				byte[] buf = new byte[10 * 1024];
				int cnt = 0;
				while((cnt = fis.read(buf)) > 0) {
					fos.write(buf, 0, cnt);
				}
			} else {
				srcChannel = fis.getChannel();
				destChannel = fos.getChannel();
				destChannel.transferFrom(srcChannel, 0, srcChannel.size());
			}
		} catch (Exception e) {
			// Any failure, including a missing source, is logged and reported as false rather than
			// thrown. The finally block still closes whatever was opened.
			log.error(e);
			return false;
		} finally {
			// Each resource is closed in its own try, so one failing close does not leave the
			// others open.
			try {
				if(fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				log.warn(e);
			}
			try {
				if(fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				log.warn(e);
			}
			try {
				if(srcChannel != null) {
					srcChannel.close();
				}
			} catch (IOException e) {
				log.warn(e);
			}
			try {
				if(destChannel != null) {
					destChannel.close();
				}
			} catch (IOException e) {
				log.warn(e);
			}
		}
		
		return true;
	}
	
	/**
	 * 列出所有文件
	 * @param dir
	 * @param filter
	 * @return List<File>
	 */
	public static List<File> listFiles(File dir, FileFilter filter){
		// A missing path or a plain file yields an empty list, not null.
		if(!dir.exists() || !dir.isDirectory()){
			return new ArrayList<File>(0);
		}
		
		List<File> allfiles = new ArrayList<File>();
		
		// The scan descends into every subdirectory whatever the filter says, but adds only plain
		// files, so directories never appear in the result.
		scanSubFiles(dir, filter, allfiles);
		
		return allfiles;
	}
	
	/**
	 * 列出根目录下的所有文件，不扫描子目录
	 * @param dir
	 * @param filter
	 * @return List<File>
	 */
	public static List<File> listRootFiles(File dir, FileFilter filter){
		if(!dir.exists() || !dir.isDirectory()){
			return new ArrayList<File>(0);
		}
		
		List<File> retfiles = new ArrayList<File>();
		// Only the top level is read. Subdirectories are included like files whenever they pass
		// the filter.
		File[] allfiles = dir.listFiles();
		
		for(File file : allfiles){
			if(filter == null){
				retfiles.add(file);
			} else {
				if(filter.accept(file)){
					retfiles.add(file);
				}
			}
		}
		
		return retfiles;
	}
	
	/**
	 * 列出指定的文件夹和文件。（不包括根目录）
	 * @param dir
	 * @param filter
	 * @return List<File>
	 */
	private static List<File> listDirAndFiles(File dir, FileFilter filter){
		if(!dir.exists() || !dir.isDirectory()){
			return new ArrayList<File>(0);
		}
		
		List<File> allfiles = new ArrayList<File>();
		
		// scanSubDirAndFiles appends the root as its last entry when there is no filter or the
		// root passes it. The removal below drops exactly that entry, which is why the same test
		// is repeated here.
		scanSubDirAndFiles(dir, filter, allfiles);
		
		// 去除自身
		if(filter == null){
			allfiles.remove(allfiles.size() - 1);
		}
		else {
			if(filter.accept(dir)){
				allfiles.remove(allfiles.size() - 1);
			}
		}
		
		return allfiles;
	}
	
	/**
	 * 枚举子文件
	 * @param dir
	 * @param filter
	 * @param list
	 */
	private static void scanSubFiles(File dir, FileFilter filter, List<File> list){
		// Order follows File.listFiles, which guarantees no particular ordering.
		File[] subFiles = dir.listFiles();
		if(subFiles.length == 0){
			return;
		}
		else {
			for(File file : subFiles){
				if(file.isDirectory()){
					scanSubFiles(file, filter, list);
				}
				else {
					if(filter == null){
						list.add(file);
					} else {
						if(filter.accept(file)){
							list.add(file);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 枚举子文件夹和子文件。（包括根目录）
	 * @param dir
	 * @param filter
	 * @param list
	 */
	private static void scanSubDirAndFiles(File dir, FileFilter filter, List<File> list){
		File[] subFiles = dir.listFiles();
		// Contents are added before the directory itself, which gives children-first order. The
		// directory is held to the same filter as the files.
		if(subFiles.length > 0){
			for(File file : subFiles){
				if(file.isDirectory()){
					scanSubDirAndFiles(file, filter, list);
				}
				else {
					if(filter == null){
						list.add(file);
					} else {
						if(filter.accept(file)){
							list.add(file);
						}
					}
				}
			}
		}
		if(filter == null){
			list.add(dir);
		} else {
			if(filter.accept(dir)){
				list.add(dir);
			}
		}
	}
	
	/**
	 * 列出目录下匹配模式的文件，可按名称（忽略大小写）排序
	 * @param dir 基础目录
	 * @param pattern 匹配模式
	 * @param sort 是否排序
	 * @return String[]
	 */
	@SuppressWarnings("deprecation")
	public static String[] listFiles(String dir, String pattern, boolean sort){
		DirectoryScanner scan = new DirectoryScanner();
		scan.setBasedir(dir);
		scan.setIncludes(new String[]{pattern});
		scan.scan();
		
		if(!sort){
			return scan.getIncludedFiles();
		}
		
		String[] files = scan.getIncludedFiles();
		// Exchange sort using compareToIgnoreCase, with O(n^2) comparisons. For example, with
		// ["b", "A", "c"], the pass at i=0 swaps b and A, leaving ["A", "b", "c"], and no later
		// comparison swaps.
		for(int i=0;i<files.length-1;i++){
			for(int j=i+1;j<files.length;j++){
				String name1 = files[i];
				String name2 = files[j];
				if(name1.compareToIgnoreCase(name2) > 0) {
					String tmp = files[i];
					files[i] = files[j];
					files[j] = tmp;
				}
			}
		}
		return files;
	}
	
	/**
	 * 解压 zip 文件到指定目录
	 * @param zipfilepath zip文件路径
	 * @param toDir 目标地址
	 */
	public static void extractFromZipToDir(String zipfilepath, String toDir){
		try {
			// Errors are logged, not rethrown, so the method returns normally either way.
			EOSZipper.unZip(zipfilepath, toDir, false);
		} catch (Exception e) {
			log.error(e);
		}
	}
	
	/**
	 * 读取一个文件内容，并返回byte
	 * @param filepath
	 * @return byte[]
	 * @throws IOException
	 */
	public static byte[] readFileToBytes(String filepath) throws IOException{
		File file = new File(filepath);
		// A missing file yields null rather than an exception.
		if(!file.exists()){
			return null;
		}
		byte[] buf = null;
		
		InputStream in = null;
		ByteArrayOutputStream out = null;
		
		try {
			int c;
			in = new FileInputStream(file);
			buf = new byte[in.available()];
			// available() only sets the starting capacity. The loop reads in 1 KiB chunks until
			// end of stream, so the result is complete even if that estimate is low.
			out = new ByteArrayOutputStream(in.available());
			byte b[] = new byte[1024];
			while ((c = in.read(b)) != -1) {
				out.write(b, 0, c);
			}
			buf = out.toByteArray();
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
				// do nothing.
			}
			try {
				out.close();
			} catch (Exception ex) {
				// do nothing.
			}
		}
		return buf;
	}
	
	/**
	 * 写 byte 到一个文件
	 * @param buf
	 * @param filepath
	 * @throws IOException
	 */
	public static void writeBytesToFile(byte[] buf, String filepath) throws IOException{
		File file = new File(filepath);
		// Missing parent directories are created before the stream opens, because FileOutputStream
		// does not create them.
		String path = FileHelper.getDirPath(filepath);
		if(!new File(path).exists()) {
			FileHelper.mkdir(path);
		}
		
		InputStream in = null;
		OutputStream out = null;
		
		try {
			int c;
			in = new ByteArrayInputStream(buf);
			out = new FileOutputStream(file);
			// Copies buf to the file in 1 KiB chunks. An existing file at that path is truncated
			// and replaced.
			byte b[] = new byte[1024];
			while ((c = in.read(b)) != -1) {
				out.write(b, 0, c);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
				// do nothing.
			}
			try {
				out.close();
			} catch (Exception ex) {
				// do nothing.
			}
		}
	}
	
	/**
	 * 返回文件或目录所在目录的路径
	 * @param fileFullName 文件全名
	 * @return String
	 */
	public static String getDirPath(String fileFullName) {
		// Both separator kinds are first normalised to the platform's separator, so mixed paths
		// work. On a system using '/', a\b/c.txt becomes a/b/c.txt, and the result is a/b.
		String tmpPath = StringHelper.replace(fileFullName, "\\", File.separator);
		tmpPath = StringHelper.replace(tmpPath, "/", File.separator);
		int pos = tmpPath.lastIndexOf(File.separator);
		// No separator at all, or a separator only at index 0 as in "/x", yields an empty string.
		if (pos == -1) {
			return "";
		}
		if (pos == 0) {
			return "";
		}
		if (pos == 0) {
			if(tmpPath.indexOf(".") == -1) {
				return tmpPath;
			}
			return "";
		}
		return tmpPath.substring(0, pos);
	}
}
