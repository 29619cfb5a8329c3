/*
 * Builds a list of options from modules.xml files under the server home's base/ecd directory. The
 * top-level file becomes the option "EOS", and each subdirectory with its own modules.xml becomes
 * an option named after that directory, with every module tagged with its option name. getInstance
 * loads once into a static cache and hands out copies made by clone, and clear empties the cache
 * so the next getInstance reads the disk again. The query methods join module lists across options
 * in list order, and dependency lookups resolve names of the form option.module, with bare names
 * looked up in the module's own option and then in EOS.
 */
package com.peldelia.ext.system.config;

import com.allavan.system.ServerContext;
import com.allavan.system.exception.CommonException;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class OptionsConfig implements Cloneable, Serializable {
	private static final long serialVersionUID = 8323875798425960343L;
	/**
	 * Holds the default EOS option first, then the sub-options in the order the directory listing
	 * returned them.
	 */
	private List<Option> options;

	public OptionsConfig() {
		options = new ArrayList<Option>(5);
	}

	private static OptionsConfig instance = null;

	private static String MODULES_CONFIG_FILE = "modules.xml";

	/**
	 * The cache is filled on the first call and reused until clear is called, and every caller
	 * gets its own clone, so changing the returned options does not touch the cache.
	 */
	public static OptionsConfig getInstance() {
		if (instance != null) {
			return (OptionsConfig) instance.clone();
		}
		// A missing server home is a hard error, and the message depends on whether the server
		// runs embedded.
		String serverHome = ServerContext.getInstance().getServerHome();
		if (serverHome == null) {
			if (ServerContext.getInstance().isEmbedded()) {
				throw new CommonException("PELDELIA_SERVER_HOME parameter not set in web.xml.");
			} else {
				throw new CommonException("EOS_HOME enviorment parameter not set. Please set -DEOS_HOME xxx in you jvm command.");
			}
		}

		// Example: a server home of "/srv" gives "/srv/base/ecd/", so the default file read is
		// "/srv/base/ecd//modules.xml".
		String baseDir = serverHome + "/base/ecd/";
		instance = newInstance(baseDir);
		return (OptionsConfig) instance.clone();
	}

	public static OptionsConfig newInstance(String baseDir) {
		OptionsConfig optionsConfig = new OptionsConfig();
		// load default options
		ModulesConfig modulesConfig = ModulesConfig.newInstance(baseDir + "/" + MODULES_CONFIG_FILE);
		// The option name set here is what getDependentModules uses to qualify bare dependency
		// names.
		for (Module md : modulesConfig.getModules()) {
			md.setOptionName("EOS");
		}
		Option defaultOpt = new Option("EOS");
		defaultOpt.setModulesConfig(modulesConfig);
		optionsConfig.getOptions().add(defaultOpt);

		File optionsDir = new File(baseDir);
		// The order of the returned files is up to the file system, so sub-option order is not
		// fixed.
		File[] subfiles = optionsDir.listFiles();
		ModulesConfig mconfig;
		// load each sub option
		for (File file : subfiles) {
			if (file.isDirectory()) {
				String modulesConfigFile = file.getAbsolutePath() + "/" + MODULES_CONFIG_FILE;
				// Subdirectories without their own modules.xml add no option.
				if ((new File(modulesConfigFile)).exists()) {
					String optionName = file.getName();
					mconfig = ModulesConfig.newInstance(modulesConfigFile);
					for (Module md : mconfig.getModules()) {
						md.setOptionName(optionName);
					}
					Option opt = new Option(optionName);
					opt.setModulesConfig(mconfig);
					optionsConfig.getOptions().add(opt);
				}
			}
		}
		return optionsConfig;
	}

	public List<Option> getOptions() {
		return options;
	}

	/**
	 * Builds a new list and clones each Option into it instead of sharing them, so the cached
	 * instance stays apart from the copies handed out.
	 */
	public Object clone() {
		OptionsConfig newOpts = new OptionsConfig();
		for (Option opt : options) {
			newOpts.options.add((Option) opt.clone());
		}
		return newOpts;
	}

	public static void clear() {
		instance = null;
	}

	/**
	 * 获取所有模块（含系统级和应用级模块）
	 * @return
	 */
	@Deprecated
	public List<Module> getModules() {
		List<Module> retlist = new ArrayList<Module>();
		for (Option opt : options) {
			retlist.addAll(opt.getModulesConfig().getModules());
		}
		return retlist;
	}

	/**
	 * Filtering by isSystemApp is done by each ModulesConfig, and the results are joined in option
	 * order.
	 */
	public List<Module> getModules(boolean isSystemApp) {
		List<Module> retlist = new ArrayList<Module>();
		for(Option opt:options){
			retlist.addAll(opt.getModulesConfig().getModules(isSystemApp));
		}
		return retlist;
	}

	/**
	 * 获取可选的模块
	 * @param isSystemApp
	 * @return
	 */
	public List<Module> getOptionalModules(boolean isSystemApp) {
		List<Module> retlist = new ArrayList<Module>(3);
		for (Option opt : options) {
			retlist.addAll(opt.getModulesConfig().getOptionalModules(isSystemApp));
		}
		return retlist;
	}

	/**
	 * 获取应用所需要的模块
	 * @param isSystemApp
	 * @return
	 */
	public List<Module> getRequiredModules(boolean isSystemApp) {
		List<Module> retlist = new ArrayList<Module>(1);
		for (Option opt : options) {
			retlist.addAll(opt.getModulesConfig().getRequiredModules(isSystemApp));
		}
		return retlist;
	}

	/**
	 * 获取moduleUniqueName所依赖的模块列表，按照依赖的顺序排列
	 * <p>即此方法返回的模块顺序，可保证在moduleUniqueName之前加载 <p>注意：不包含moduleUniqueName
	 * @param moduleUniqueName
	 * @param isSystemApp
	 * @return
	 */
	public Module[] getDependentModules(String moduleUniqueName, boolean isSystemApp) {
		Module md = findModule(moduleUniqueName, isSystemApp);
		if (md == null) {
			return new Module[0];
		}
		// The LinkedHashSet keeps the order the recursion found, which puts each dependency before
		// the modules that need it and keeps only the first copy of a repeat.
		Set<Module> sets = getDependentModules(md, isSystemApp);
		Module[] ret = new Module[sets.size()];
		sets.toArray(ret);
		return ret;
	}

	private Set<Module> getDependentModules(Module module, boolean isSystemApp) {
		Set<Module> ret = new LinkedHashSet<Module>();
		String depends = module.getDepends();
		if (depends == null || depends.trim().length() == 0) {
			return ret;
		}
		StringTokenizer token = new StringTokenizer(depends, ",");

		while (token.hasMoreTokens()) {
			Module aMd = null;
			String mdName = token.nextToken();
			String moduleUniqueName = mdName;

			// Example: a module in option "X" that depends on "a,EOS.b" looks up "X.a", then
			// "EOS.a" if that fails, and looks up "EOS.b" directly; names that resolve to nothing
			// are skipped without error.
			if (mdName.indexOf(".") == -1) {
				// 先以同option名查找
				moduleUniqueName = module.getOptionName() + "." + mdName;
				aMd = findModule(moduleUniqueName, isSystemApp);
				if (aMd == null) {
					moduleUniqueName = "EOS." + mdName;
					aMd = findModule(moduleUniqueName, isSystemApp);
				}
			} else {
				aMd = findModule(moduleUniqueName, isSystemApp);
			}
			if (aMd != null) {
				// Transitive dependencies are added before the module itself, so if A depends on B
				// and B on C, the result for A is C then B.
				ret.addAll(getDependentModules(aMd, isSystemApp));
				ret.add(aMd);
			}
		}
		return ret;
	}

	/**
	 * 获取依赖moduleUniqueName的模块列表
	 * <p>注意：不包含moduleUniqueName
	 * @param moduleUniqueName
	 * @param isSystemApp
	 * @return
	 */
	public Module[] getDependedModules(String moduleUniqueName, boolean isSystemApp) {
		Module md = findModule(moduleUniqueName, isSystemApp);
		if (md == null) {
			return new Module[0];
		}
		Set<Module> sets = getDependedModules(md, isSystemApp);
		Module[] ret = new Module[sets.size()];
		sets.toArray(ret);
		return ret;
	}

	private Set<Module> getDependedModules(Module module, boolean isSystemApp) {
		Set<Module> ret = new LinkedHashSet<Module>();

		// Every module of the matching kind is checked by working out its full dependency set, and
		// modules whose set contains the target are collected.
		for (Module md : getModules(isSystemApp)) {
			// The skip compares short names, not unique names, so same-named modules in other
			// options are skipped too.
			if (md.getName().equals(module.getName())) {
				continue;
			}
			Set<Module> dependentModules = getDependentModules(md, isSystemApp);
			if (dependentModules.contains(module)) {
				ret.add(md);
			}
		}
		return ret;
	}

	/**
	 * 查找指定名称的模块
	 * @param moduleUniqueName
	 * @return
	 */
	public Module findModule(String moduleUniqueName) {
		// A bare name is taken to be in the EOS option, and the first module whose unique name
		// matches in the joined list is returned.
		if (moduleUniqueName.indexOf(".") == -1) {
			moduleUniqueName = "EOS." + moduleUniqueName;
		}
		for (Module md : getModules()) {
			if (md.getUniqueName().equals(moduleUniqueName)) {
				return md;
			}
		}
		return null;
	}

	public Module findModule(String moduleUniqueName, boolean isSystemApp) {
		if (moduleUniqueName.indexOf(".") == -1) {
			moduleUniqueName = "EOS." + moduleUniqueName;
		}
		for (Module md : getModules(isSystemApp)) {
			if (md.getUniqueName().equals(moduleUniqueName)) {
				return md;
			}
		}
		return null;
	}
}
