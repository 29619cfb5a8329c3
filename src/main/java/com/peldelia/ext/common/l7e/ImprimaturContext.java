/*
 * Provides one shared, lazily built context holding the path of the license file. The path is the
 * server home directory joined with a configured file name. When the unit-test flag is set, the
 * home comes from a system property, and otherwise from ServerContext. If no home is found, the
 * path stays null. clear drops the context, so the next getInstance recomputes the path.
 */
package com.peldelia.ext.common.l7e;

import com.allavan.system.ConstantsUtil;
import com.allavan.system.ServerContext;

import java.io.File;

/**
 * 商用证书上下文管理.
 * 
 */
public final class ImprimaturContext {

	/**
	 * The instance is created on the first getInstance call and discarded by clear.
	 */
	private static ImprimaturContext context = null;
	// 证书文件路径
	private String imprimaturFilePath = null;

	/**
	 * 获取证书路径.
	 * 
	 * @return String
	 */
	public String getImprimaturFilePath() {
		return imprimaturFilePath;
	}

	public void setImprimaturFilePath(String imprimaturFilePath) {
		this.imprimaturFilePath = imprimaturFilePath;
	}

	/**
	 * 获得ImprimaturContext对象.
	 * @return Return ImprimaturContext
	 */
	public static ImprimaturContext getInstance() {
		if (context == null) {
			context = new ImprimaturContext();
			// 判断是否为单元测试
			String eos_home = null;
			// The flag must be exactly "true". The home is then read from the system property
			// whose name is stored under the constant KN_SERVER_HOME.
			if ("true".equals(System.getProperty("com.peldelia.inner.flag.uinttest"))) {
				String serverHomeKey = ConstantsUtil.getConstantValue("KN_SERVER_HOME");
				eos_home = (String) System.getProperty(serverHomeKey);
			} else {
				// Any failure here is ignored and leaves eos_home null.
				try {
					eos_home = ServerContext.getInstance().getServerHome();
				} catch (Exception e) {
				}
			}
			// Without a home directory, the path stays null, and callers must handle that.
			if (eos_home != null) {
				String licenseFilename = ConstantsUtil.getConstantValue("KN_LICENSE_FILENAME");
				// For example, home "/srv/app" and file name "x.lic" give "/srv/app/x.lic" on a
				// system whose separator is "/".
				String filePath = eos_home + File.separator + licenseFilename;
				context.setImprimaturFilePath(filePath);
			}
		}
		return context;
	}

	/**
	 * 重置上下文.
	 */
	public static void clear() {
		// The next getInstance call builds a fresh context and reads the home directory again.
		context = null;
	}

}
