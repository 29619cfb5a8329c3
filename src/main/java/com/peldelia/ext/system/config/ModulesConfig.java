/*
 * Holds the ordered module list read from an XML file through XStream and answers queries over it.
 * getInstance caches one config loaded from base/ecd/modules.xml under the server home, and
 * newInstance loads an uncached config from any path. save writes back to the path the config was
 * loaded from, then drops the cache so the next getInstance rereads the file. Filters select
 * modules by application type and required flag, and dependency queries follow the comma-separated
 * depends names forward and in reverse.
 */
package com.peldelia.ext.system.config;

import com.allavan.system.ServerContext;
import com.allavan.system.exception.CommonException;
import com.allavan.system.utility.FileUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public final class ModulesConfig implements Serializable, Cloneable {

	private static final long serialVersionUID = 6149160118990661694L;
	private static final String CONFIG_FILE_NAME = "base/ecd/modules.xml";
	
	/**
	 * Shared cache, filled by getInstance and reset by clear or save, with no locking around it.
	 */
	private static ModulesConfig instance;
	
	public static void clear() {
		instance = null;
	}
	
	@Deprecated
	public static ModulesConfig getInstance() {
		if(instance != null) {
			return instance;
		}
		
		String eosHome = ServerContext.getInstance().getServerHome();
		if(eosHome == null) {
			throw new CommonException("EOS_HOME enviorment parameter not set. Please set -DEOS_HOME xxx in you jvm command.");
		}
		
		String configFilepath = eosHome + File.separator + CONFIG_FILE_NAME;
		try {
			instance = load(configFilepath);
			// configFilepath is transient, so XStream does not restore it. It is set here so that
			// save knows where to write.
			instance.configFilepath = configFilepath;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		
		return instance;
	}
	
	public static ModulesConfig newInstance(String configFilepath) {
		
		ModulesConfig config = null;
		try {
			config = load(configFilepath);
			config.configFilepath = configFilepath;
			
			return config;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private transient String configFilepath;
	
	private List<Module> modules = new ArrayList<Module>(5); 	//对应Module列表
	
	public ModulesConfig() {
	}
	
	public List<Module> getModules() {
		return this.modules;
	}
	
	/**
	 * Walks the list backwards and inserts each match at index 0, so the result keeps the original
	 * order. For a system app it selects the system and both types; otherwise it selects user and
	 * both.
	 */
	public List<Module> getModules(boolean isSystemApp) {
		List<Module> retlist = new ArrayList<Module>(3);
		
		int len = this.modules.size();
		
		for(int i=len-1; i>=0; i--) {
			Module md = this.modules.get(i);
			if(isSystemApp) {
				if(md.getAppType().equals(Module.APP_TYPE_SYSTEM) 
					|| md.getAppType().equals(Module.APP_TYPE_BOTH)) {
					retlist.add(0, md);
				}
			} else {
				if(md.getAppType().equals(Module.APP_TYPE_USER) 
					|| md.getAppType().equals(Module.APP_TYPE_BOTH)) {
					retlist.add(0, md);
				}
			}
		}
		return retlist;
	}
	
	/**
	 * Get all optional modules for 'user' application.
	 * 
	 * @deprecated Recommend use {@link #getOptionalModules(boolean)}.
	 */
	@Deprecated
	public List<Module> getOptionalModules() {
		return getOptionalModules(false);
	}
	
	/**
	 * Same selection as getModules(boolean), limited to modules not marked required.
	 */
	public List<Module> getOptionalModules(boolean isSystemApp) {
		List<Module> retlist = new ArrayList<Module>(3);
		
		int len = this.modules.size();
		
		for(int i=len-1; i>=0; i--) {
			Module md = this.modules.get(i);
			if(isSystemApp) {
				if( (md.getAppType().equals(Module.APP_TYPE_SYSTEM) 
						|| md.getAppType().equals(Module.APP_TYPE_BOTH))
						&& (! md.isRequired()) ) {
					retlist.add(0, md);
				}
			} else {
				if( (md.getAppType().equals(Module.APP_TYPE_USER) 
						|| md.getAppType().equals(Module.APP_TYPE_BOTH))
						&& (! md.isRequired() ) ) {
					retlist.add(0, md);
				}
			}
		}
		return retlist;
	}
	
	/**
	 * Get all required modules for 'user' application.
	 * @deprecated Recommend use {@link #getRequiredModules(boolean)}.
	 */
	@Deprecated
	public List<Module> getRequiredModules() {
		return getRequiredModules(false);
	}
	
	/**
	 * Same selection as getModules(boolean), limited to required modules.
	 */
	public List<Module> getRequiredModules(boolean isSystemApp) {
		List<Module> retlist = new ArrayList<Module>(1);
		
		int len = this.modules.size();
		
		for(int i=len-1; i>=0; i--) {
			Module md = this.modules.get(i);
			
			if(isSystemApp) {
				if( (md.getAppType().equals(Module.APP_TYPE_SYSTEM) 
						|| md.getAppType().equals(Module.APP_TYPE_BOTH))
						&& md.isRequired() ) {
					retlist.add(0, md);
				}
				
			} else {
				if( (md.getAppType().equals(Module.APP_TYPE_USER) 
						|| md.getAppType().equals(Module.APP_TYPE_BOTH))
						&& md.isRequired() ) {
					retlist.add(0, md);
				}
			}
		}
		
		return retlist;
	}

	public void setModules(List<Module> modules) {
		this.modules = modules;
	}
	
	public void addModule(Module module) {
		if(this.modules == null) {
			this.modules = new ArrayList<Module>(5);
		}
		// Stores a clone, so later changes to the caller's object do not reach this list.
		this.modules.add((Module)module.clone());
	}
	
	private static XStream getXStream() {
		XStream sm = new XStream(new DomDriver());
		// Only these two classes may be built when reading XML. The aliases map the modules-config
		// and module element names onto them.
		sm.allowTypes(new Class[] { ModulesConfig.class, Module.class });
		sm.alias("modules-config", ModulesConfig.class);
		sm.alias("module",Module.class);
		
		return sm;
	}
	
	/**
	 * 根据模块名称查询模块对象
	 * @param moduleName 模块名称
	 * @return 模块对象
	 */
	public Module findModule(String moduleName) {
		// Matches on the plain name, not on the option.name key, and returns the first match or
		// null.
		for(Module md : this.modules) {
			if(md.getName().equals(moduleName)) {
				return md;
			}
		}
		
		return null;
	}
	
	/**
	 * 获取指定模块所依赖的所有模块
	 */
	public Module[] getDependentModules(String moduleName) {
		Module md = findModule(moduleName);
		if(md == null) {
			return new Module[0];
		}
		
		Set<Module> sets = getDependentModules(md);
		Module[] ret = new Module[sets.size()];
		sets.toArray(ret);
		
		return ret;
	}

	/**
	 * 获取指定模块所依赖的所有模块名称
	 */
	public String[] getDependentModuleNames(String moduleName) {
		Module md = findModule(moduleName);
		if(md == null) {
			return new String[0];
		}
		
		Set<Module> sets = getDependentModules(md);
		String[] ret = new String[sets.size()];
		int i = 0;
		for(Iterator<Module> it = sets.iterator(); it.hasNext(); ) {
			ret[i++] = it.next().getName();
		}
		
		return ret;
	}
	
	/**
	 * 获取指定模块依赖的所有模块。
	 * @param module
	 */
	private Set<Module> getDependentModules(Module module) {
		// Depth-first: each dependency's own dependencies are added before the dependency itself,
		// and the LinkedHashSet drops repeats by Module equality. For example, if A depends on
		// "B,C" and B depends on "C", A yields C then B. Names that match no module are skipped.
		Set<Module> ret = new LinkedHashSet<Module>();
		
		String depends = module.getDepends();
		if(depends == null || depends.trim().length() == 0) {
			return ret;
		}
		
		StringTokenizer token = new StringTokenizer(depends, ",");
		while(token.hasMoreTokens()) {
			String mdName = token.nextToken();
			
			Module aMd = findModule(mdName);
			if(aMd != null) {
				ret.addAll(getDependentModules(aMd));
				ret.add(aMd);
			}
		}
		
		return ret;
	}
	
	/**
	 * 获取因指定模块而需要被依赖的所有模块。<br>
	 * 注意：该方法比较占资源，它需要循环匹配完所有的模块。
	 */
	public Module[] getDependedModules(String moduleName) {
		Module md = findModule(moduleName);
		if(md == null) {
			return new Module[0];
		}
		
		Set<Module> sets = getDependedModules(md);
		Module[] ret = new Module[sets.size()];
		sets.toArray(ret);
		
		return ret;
	}

	/**
	 * 获取因指定模块而需要被依赖的所有模块名称
	 */
	public String[] getDependedModuleNames(String moduleName) {
		Module md = findModule(moduleName);
		if(md == null) {
			return new String[0];
		}
		
		Set<Module> sets = getDependedModules(md);
		String[] ret = new String[sets.size()];
		int i = 0;
		for(Iterator<Module> it = sets.iterator(); it.hasNext(); ) {
			ret[i++] = it.next().getName();
		}
		
		return ret;
	}
	
	/**
	 * Reverse lookup: it computes the full dependency set of every module with a different name
	 * and keeps those that contain this module, so each call walks the whole list.
	 */
	private Set<Module> getDependedModules(Module module) {
		Set<Module> ret = new LinkedHashSet<Module>();
		
		for(Module md : this.modules) {
			if(md.getName().equals(module.getName())) {
				continue;
			}
			
			Set<Module> dependentModules = getDependentModules(md);
			if(dependentModules.contains(module)) {
				ret.add(md);
			}
		}
		
		return ret;
	}
	
	private static ModulesConfig load(String configFilepath) throws IOException {
		File file = new File(configFilepath);
		// A missing file raises FileNotFoundException. A parse failure is only printed, and null
		// is returned.
		if( ! file.exists() ) {
			throw new FileNotFoundException(file.getAbsolutePath() + " not found!");
		}
		
		XStream sm = getXStream();
		FileInputStream ois = null;
		InputStreamReader reader = null;
		
		ModulesConfig config = null;
		try {
			ois = new FileInputStream(file);
			reader = new InputStreamReader(ois, Charset.forName("UTF-8"));
			config = (ModulesConfig)sm.fromXML(reader);
			return config;
		} catch(Exception e) {
			System.err.println("Fails to load EOS server's config.");
			e.printStackTrace();

			return config;
		} finally {
			// Close errors are ignored, including those from streams that were never opened.
			try{reader.close();}catch(Exception e) {}
			try{ois.close();}catch(Exception e){}
		}
	}
	
	public void save() {
		try {
			XStream sm = getXStream();

			// The declaration is prepended so the file states the UTF-8 encoding it is written in.
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sm.toXML(this);

			FileUtil.writeFile(xml, this.configFilepath, "UTF-8");
		} catch(Exception e) {
			System.err.println("Fails to save EOS server's config");
			e.printStackTrace();
		}
		
		// Runs even when writing fails, so the next getInstance reloads from disk.
		clear();
	}
	
	/**
	 * The copy carries no configFilepath. addModule clones each module again as it adds it.
	 */
	public Object clone() {
		ModulesConfig config = new ModulesConfig();
		
		for(Module md : this.modules) {
			config.addModule((Module)md.clone());
		}
		
		return config;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		boolean first = true;
		for(Module md : this.getModules()) {
			if(first) {
				first = false;
			} else {
				buf.append(", ");
			}
			buf.append(md.toString());
		}
		
		return buf.toString();
	}
	
	/**
	 * Prints the modules that workflow_client depends on and the modules that depend on richweb,
	 * read from a fixed local file.
	 */
	public static void main(String[] args) throws Exception {
		ModulesConfig config2 = ModulesConfig.newInstance("d:\\temp\\modules.xml");
		
		String moduleName = "workflow_client";
		Module[] modules = config2.getDependentModules(moduleName);
		System.out.println(moduleName + "依赖的("+modules.length+")\n--------------");
		for(Module md : modules) {
			System.out.println(md.getName());
		}
		
		String mdName = "richweb";
		System.out.println("\n" + mdName +" 被依赖的：" + "\n--------------");
		for(Module md : config2.getDependedModules(mdName)) {
			System.out.println(md.getName());
		}
	}
}
