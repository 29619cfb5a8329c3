/*
 * Decides whether a file name is a platform resource by its extension. The extensions are loaded
 * once from every META-INF/deployableResourceTypes.conf visible to the class loader. Each such
 * file is read as a properties file and only its keys are kept, merged into one static set, so
 * lookups are static and the singleton holds no state of its own. isCVS separately recognises
 * version-control bookkeeping paths from the parent path and the file name.
 */
package com.peldelia.system.impl.helper;

import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

@SuppressWarnings({ "rawtypes" })
public class FileTypeHelper {

	private static Logger log = LogFactory.getLogger(FileTypeHelper.class);

	private static final String RESOURCE_FILE_TYPES_DEF_FILE_NAME = "deployableResourceTypes.conf";

	// This must stay declared above the static block. Static initializers run in textual order, so
	// declaring it later would replace the loaded set with an empty one.
	private static Set<String> EOS_RESOURCE_EXT_TYPE = new HashSet<String>();

	private static final FileTypeHelper INSTANCE = new FileTypeHelper();

	/** The types come from the class path, not from a home, so one instance serves every home. */
	public static FileTypeHelper getInstance() {
		return INSTANCE;
	}

	// The home argument is not read; every caller gets the shared instance.
	public static FileTypeHelper getInstance(String eosHome) {
		return INSTANCE;
	}

	/** Nothing is cached per home, so there is nothing to clear. */
	public static void clear() {
	}

	/** Files that are not platform resource files go to WEB-INF/classes. */
	public boolean isClassesFile(String filename) {
		return !isEosFile(filename);
	}

	static  {
		// getClassLoader() returns null for classes loaded by the bootstrap loader, hence the
		// fallback to the thread's context loader.
		ClassLoader cl = FileTypeHelper.class.getClassLoader();

		if (cl == null) {
			cl = Thread.currentThread().getContextClassLoader();
		}

		String fullName = "META-INF/" + RESOURCE_FILE_TYPES_DEF_FILE_NAME;

		try {
			// getResources returns every matching entry across jars and directories, so several
			// files can add to the same set. A lookup failure becomes a RuntimeException, which
			// during class initialization surfaces as ExceptionInInitializerError.
			Enumeration configs = cl.getResources(fullName);
			if (null != configs) {
				while (configs.hasMoreElements()) {
					URL url = (URL) configs.nextElement();
					log.debug("Before parsing " + url.toString());
					parse(url);
					log.debug("After parsing " + url.toString());
				}
			}
		} catch (IOException x) {
			throw new RuntimeException("Error locating " + fullName + " in class paths",x);
		}
	}

	private static void parse(URL url) {
		InputStream in = null;
		try {
			in = url.openStream();
			Properties props = readPropertiesFromInputStream(in);
			// Values are ignored, and a key repeated across files collapses into one set entry.
			Iterator it = props.keySet().iterator();
			while(it.hasNext()) {
				String key = (String)it.next();
				EOS_RESOURCE_EXT_TYPE.add(key);
			}
		} catch (IOException x) {
			throw new RuntimeException("Error reading " + url,x);
		} finally {
			try {
				if(null != in) {
					in.close();
				}    		
			} catch (IOException y) {
				throw new RuntimeException("Error closing " + url,y);
			}
		}
	}

	private static Properties readPropertiesFromInputStream(InputStream in)throws IOException {
		Properties props = new Properties();
		try {
			props.load(in);
		} catch (IOException x) {
			throw x;
		}
		return props;
	}

	/**
	 * 判断一个文件是否为 eos 可识别文件。
	 * @param filename
	 * @return boolean
	 */
	public static boolean isEosFile(String filename){
		if(filename == null || filename.trim().length() == 0) {
			return false;
		}

		filename = filename.trim();
		int pos = filename.lastIndexOf(".");
		if(pos == -1) {
			return false;
		}

		// Matching uses the text after the last dot and is case-sensitive. For example, "
		// report.v2.XML " is trimmed and tested as "XML".
		String extension = filename.substring(pos+1,filename.length());

		if(EOS_RESOURCE_EXT_TYPE.contains(extension)) {
			return true;
		}
		return false;
	}

	/**
	 * 判断一个文件是否为一个 CVS 或 SVN 文件
	 * @param file
	 * @return
	 */
	public static boolean isCVS(File file) {
		if(file == null) {
			return false;
		}

		// dirpath is the parent directory with its separators normalised by FileHelper.getDirPath,
		// so most tests below look at where the entry sits rather than at its own name.
		String dirpath = FileHelper.getDirPath(file.getAbsolutePath());
		String filename = file.getName();
		if(file.isDirectory()){
			if(dirpath.endsWith("/CVS") || file.getAbsolutePath().endsWith("\\CVS"))
				return true;

			if(dirpath.endsWith("/.svn") || dirpath.endsWith("\\.svn"))
				return true;

			if(dirpath.endsWith("/lost+found") || dirpath.endsWith("\\lost+found"))
				return true;
		}
		else {
			// For example, /proj/CVS/Entries has the parent /proj/CVS, where "/CVS" is found at
			// index 5. Its name starts with Entries, so it counts as a CVS file.
			if((dirpath.indexOf("/CVS") > 1) || (dirpath.indexOf("\\CVS") > 1)){
				if(filename.startsWith("Entries") || filename.startsWith("Repository")
						|| filename.startsWith("Root"))
					return true;
			}
			else {
				if((dirpath.endsWith("/.svn") || dirpath.endsWith("\\.svn"))
						&& (filename.startsWith("entries") || filename.startsWith("format")))
					return true;
			}
		}

		return false;
	}
	
}
