/*
 * Reads a properties file of per-module version and branch entries into a map of module records,
 * along with the product family and embedded-mode settings. A shared instance is built lazily from
 * the server home's version file. The match method builds two separate instances to compare a
 * target environment's modules against a patch's. Each parse call replaces the module map, so
 * readers see only the most recently parsed file.
 */
package com.peldelia.ext.system.version;

import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.system.impl.version.ModuleVersionImpl;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * @about 读取版本信息
 */
public class VersionUtil {

	private static final String PRODUCT_FAMILY_KEY = "product.family";
	private static final String EMBEDDED_KEY = "server.embedded";
	/**
	 * Keyed by the module name taken from each property key; each parse replaces this map rather
	 * than clearing it.
	 */
	private Map<String, ModuleVersion> versions = new HashMap<String, ModuleVersion>();
	private String productFamily;
	private String embedded;
	private static VersionUtil instance;

	/**
	 * @about 获取当前的产品名称
	 */
	public String getProductFamily() {
		return this.productFamily;
	}

	/**
	 * @about 获取当前是否是嵌入式方式
	 */
	public String getEmbedded() {
		return this.embedded;
	}

	/**
	 * @about 获取实例
	 */
	public static synchronized VersionUtil getInstance() {
		// The file is read only on the first call under the class lock, so later changes to it are
		// not seen through the shared instance.
		if (instance == null) {
			instance = new VersionUtil();
			instance.parse(new File(EmbeddedSystemCache.getInstance().getServerHome(), "version.properties"));
		}
		return instance;
	}

	/**
	 * @about 解析
	 */
	public void parse(String versionFile) {
		parse(new File(versionFile));
	}

	/**
	 * @about 解析
	 */
	public void parse(File versionFile) {
		this.versions = new HashMap<String, ModuleVersion>();
		Properties props = new Properties();
		// A missing or unreadable file leaves props empty, so both settings fall back to their
		// defaults and the module map stays empty.
		try (FileInputStream in = new FileInputStream(versionFile)) {
			props.load(in);
		} catch (Exception e) {
			// 文件不可读时使用默认值
		}
		this.productFamily = props.getProperty(PRODUCT_FAMILY_KEY, "Peldelia EOS");
		this.embedded = props.getProperty(EMBEDDED_KEY, "false");
		Enumeration<?> propertyNames = props.propertyNames();
		while (propertyNames.hasMoreElements()) {
			String propertyName = (String) propertyNames.nextElement();
			// The module name is the text before the first dot, so "core.version" gives "core" and
			// "a.b.version" gives "a". A version key and a branch key for one module fill the same
			// record in either order.
			if (propertyName.endsWith(".version")) {
				String moduleName = propertyName.substring(0, propertyName.indexOf("."));
				ModuleVersionImpl version = (ModuleVersionImpl) this.versions.get(moduleName);
				if (version == null) {
					version = new ModuleVersionImpl();
					this.versions.put(moduleName, version);
					version.setName(moduleName);
					version.setVersion(props.getProperty(propertyName));
				} else {
					version.setVersion(props.getProperty(propertyName));
				}
			}
			if (propertyName.endsWith(".branch")) {
				String moduleName = propertyName.substring(0, propertyName.indexOf("."));
				ModuleVersionImpl version = (ModuleVersionImpl) this.versions.get(moduleName);
				if (version == null) {
					version = new ModuleVersionImpl();
					this.versions.put(moduleName, version);
					version.setName(moduleName);
					version.setBranch(props.getProperty(propertyName));
				} else {
					version.setBranch(props.getProperty(propertyName));
				}
			}
		}
	}

	/**
	 * @about 取得所有的版本信息
	 */
	public Map<String, ModuleVersion> getAllVersions() {
		// This is a read-only view of the current map; a later parse swaps in a new map, so a view
		// taken earlier keeps the old entries.
		return Collections.unmodifiableMap(this.versions);
	}

	/**
	 * @about 取得目标模块的版本信息
	 */
	public ModuleVersion getVersion(String moudleName) {
		return this.versions.get(moudleName);
	}

	/**
	 * @about 取得系统所有的模块名称
	 */
	public String[] getAllModules() {
		return this.versions.keySet().toArray(new String[0]);
	}

	/**
	 * @about 检查两个环境中的版本信息的契合度
	 */
	public static Result match(String targetEnv, String patchOriginal) {
		Result result = new Result();
		VersionUtil vu1 = new VersionUtil();
		vu1.parse(targetEnv);
		Map<String, ModuleVersion> vs1 = vu1.getAllVersions();
		VersionUtil vu2 = new VersionUtil();
		vu2.parse(patchOriginal);
		Map<String, ModuleVersion> vs2 = vu2.getAllVersions();
		// Each patch module must equal some target module value, as judged by the records' equals.
		// The first one missing stops the loop and is reported as name=version; otherwise result
		// is returned as created.
		for (Iterator it = vs2.values().iterator(); it.hasNext();) {
			ModuleVersion info = (ModuleVersion) it.next();
			if (!vs1.containsValue(info)) {
				result.setPass(false);
				result.setMessage(info.getName() + "=" + info.getVersion());
				return result;
			}
		}
		return result;
	}
}
