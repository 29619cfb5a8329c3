/*
 * Manages license files in the license directory that EmbeddedSystemCache reports. It lists the
 * files and parses them into LicenseModel objects, installs a file as the active license, restores
 * or deletes a named file, and returns a file's path or raw text. The active license is the file
 * whose name equals the KN_LICENSE_FILENAME constant. Installing or restoring first renames any
 * existing active file with a yyyyMMddHHmmss timestamp suffix, then copies the source over it.
 * Operations that take a name go through resolveLicenseFile, which rejects names that resolve
 * outside the license directory.
 */
package com.peldelia.system.impl.license;

import com.allavan.system.ConstantsUtil;
import com.allavan.system.license.LicenseModel;
import com.allavan.system.utility.XmlUtil;
import com.allavan.system.exception.CommonException;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.system.impl.helper.FileHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LicenseManager {

	private static final String TIME_FORMAT = "yyyyMMddHHmmss";
	
	/**
	 * 返回license目录下的所有license文件，正在使用的license排在首位.
	 * 
	 * @return LicenseModel[]
	 */
	public static LicenseModel[] listLicenses() {
		List<LicenseModel> list = new ArrayList<LicenseModel>();
		File licenseDir = new File(EmbeddedSystemCache.getInstance().getLicenseDir());
		
		// Keeps plain files whose name contains the active license name anywhere, so timestamped
		// backups (the active name followed by a dot and a timestamp) are listed alongside it.
		File[] licensefiles = licenseDir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if(pathname.isDirectory()) {
					return false;
				}
				if(pathname.getName().indexOf(ConstantsUtil.getConstantValue("KN_LICENSE_FILENAME"))!=-1) {
					return true;
				}
				return false;
			}
		});
		
		for(File file : licensefiles) {
			list.add(parseLicense(file));
		}
		// The array is sorted by LicenseModel's natural ordering. The loop below then moves the
		// active license to index 0 by a swap: with it at index 2, the entries at 0 and 2 trade
		// places, so the displaced entry leaves its sorted position.
		LicenseModel ret[] = getSortedLicenses(list);
		
		String licenseFilename = ConstantsUtil.getConstantValue("KN_LICENSE_FILENAME");
		for(int i=0;i<ret.length;i++){
			if(ret[i].getLicenseFile().getName().equals(licenseFilename) && i>0){
				LicenseModel temp = ret[0];
				ret[0] = ret[i];
				ret[i] = temp;
			}
		}
		return ret;
	}
	
	public static LicenseModel parseLicense(File file) {
		LicenseModel license = new LicenseModel();
		license.setLicenseFile(file);

		Document doc = null;
		try {
			doc = XmlUtil.parseFile(file.getAbsolutePath());
		} catch (Exception e) {
			throw new CommonException("Invalid license file " + file.getAbsolutePath(), e);
		}
		Element root = doc.getDocumentElement();
		// getElement searches descendants at any depth and takes the first match; inUse comes from
		// an exact file-name match, not from the XML content.
		Element group = getElement(root, "license-group");
		license.setProductFamily(group.getAttribute("productFamily"));
		license.setVersion(group.getAttribute("release"));
		Element licenseNode = getElement(group, "license");
		license.setEdition(licenseNode.getAttribute("edition"));
		
		String licenseFilename = ConstantsUtil.getConstantValue("KN_LICENSE_FILENAME");
		if(file.getName().equals(licenseFilename)){
			license.setInUse(true);
		}else{
			license.setInUse(false);
		}
		return license;
	}
	
	
	/**
	 * Returns the first element with this tag anywhere under parent, or null when there is none,
	 * because NodeList.item returns null for an out-of-range index.
	 */
	private static Element getElement(Element parent, String tagName) {
		NodeList subNodes = parent.getElementsByTagName(tagName);
		return (Element) subNodes.item(0);
	}

	/**
	 * 将指定的license文件拷贝到license目录下作为当前使用的license.
	 * @param licenseFilepath  指定文件
	 */
	public static void updateLicense(String licenseFilepath) {
		File srcFile = new File(licenseFilepath);
		if (!srcFile.exists()) {
			throw new CommonException(licenseFilepath + " not found.");
		}
		String licenseFilename = ConstantsUtil.getConstantValue("KN_LICENSE_FILENAME");
		File destFile = new File(EmbeddedSystemCache.getInstance().getLicenseDir(), licenseFilename);
		
		// The old active file is kept under its full path plus a dot and the current time in
		// TIME_FORMAT; for example, a rename at 14:05:09 gives a name ending in 140509. The
		// renameTo result is not checked before copying.
		if (destFile.exists()) {
			// 首先备份旧的license
			destFile.renameTo(new File(destFile.getAbsolutePath() + "."
					+ new SimpleDateFormat(TIME_FORMAT).format(new Date())));
		}
		FileHelper.copyFile(srcFile, destFile);
	}
	
	/**
	 * 备份现有的license，将指定的license文件应用为当前使用的license.
	 * 
	 * @param licenseFilename
	 *          指定文件，取license备份文件名
	 * 
	 */
	public static void restoreLicense(String licenseFilename) {
		// Unlike updateLicense, the source is a name resolved inside the license directory, such
		// as one of the backups listed by listLicenses.
		File srcFile = resolveLicenseFile(licenseFilename);
		File destFile = new File(EmbeddedSystemCache.getInstance().getLicenseDir(), ConstantsUtil.getConstantValue("KN_LICENSE_FILENAME"));
		if (srcFile.exists()) {
			if (destFile.exists()) {
				// 首先备份旧的license
				destFile.renameTo(new File(destFile.getAbsolutePath() + "."
						+ new SimpleDateFormat(TIME_FORMAT).format(new Date())));
			}
			FileHelper.copyFile(srcFile, destFile);
		} else {
			throw new CommonException(srcFile.getAbsolutePath() + " not found");
		}
	}
	/**
	 * 删除指定的license文件.
	 * 
	 * @param licenseFilename License相对文件名称
	 */
	public static void deleteLicense(String licenseFilename) {
		File srcFile = resolveLicenseFile(licenseFilename);
		if (srcFile.exists()) {
			srcFile.delete();
		} else {
			throw new CommonException(srcFile.getAbsolutePath() + " not found");
		}
	}
	/**
	 * 获得指定的license文件路径.
	 * 
	 * @param licenseFilename License相对文件名称
	 */
	public static String getLicenseFilePath(String licenseFilename) {
		File srcFile = resolveLicenseFile(licenseFilename);
		return srcFile.getAbsolutePath();
	}
	/**
	 * 显示指定的license文件中信息.
	 * 
	 * @param licenseFilename License相对文件名称
	 */
	public static String viewLicense(String licenseFilename) {
		// Two name checks run before resolving: the name must not contain "../" and must contain
		// "license". resolveLicenseFile then applies its directory check as well.
		if(licenseFilename.indexOf("../")!=-1){
			throw new CommonException("Invalid license file name " + licenseFilename);
		}
		if(licenseFilename.indexOf("license")==-1){
			throw new CommonException("Invalid license file name " + licenseFilename);
		}
		File srcFile = resolveLicenseFile(licenseFilename);
		if (srcFile.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(srcFile);
				// The whole file is read into a buffer sized by available() and decoded with the
				// platform default charset.
				byte[] buf = new byte[in.available()];
				in.read(buf);
				return new String(buf);
			}  catch (FileNotFoundException e) {
				throw new CommonException(e);
			} catch (IOException e) {
				throw new CommonException(e);
			}finally{
				try {
					in.close();
				} catch (Exception ex) {

				}
			}
			
		} else {
			throw new CommonException(srcFile.getAbsolutePath() + " not found");
		}
	}
	/**
	 * Resolves the name against the license directory and compares canonical paths. The target
	 * must start with the directory's canonical path plus a trailing separator, so "a.lic" passes
	 * while "../other.lic" throws CommonException.
	 */
	private static File resolveLicenseFile(String licenseFilename) {
		String licenseDir = EmbeddedSystemCache.getInstance().getLicenseDir();
		File file = new File(licenseDir, licenseFilename);
		try {
			String basePath = new File(licenseDir, "").getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(basePath)) {
				throw new CommonException("Invalid license file name " + licenseFilename);
			}
		} catch (IOException e) {
			throw new CommonException(e);
		}
		return file;
	}

	/**
	 * Returns an empty array for null or empty input, otherwise a sorted array. Arrays.sort needs
	 * LicenseModel to be Comparable and throws ClassCastException if it is not.
	 */
	private static LicenseModel[] getSortedLicenses(List<LicenseModel> licenses){
		
		if(licenses == null || licenses.size() == 0){
			return new LicenseModel[0];
		}
		
		LicenseModel newarr[] = new LicenseModel[licenses.size()];
		licenses.toArray(newarr);
		
		Arrays.sort(newarr);
		
		return newarr;
	}
}
