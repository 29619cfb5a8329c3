package com.peldelia.ext.system.version;

import java.util.List;

/**
 * @about 模块的版本信息
 */
public interface ModuleVersion {

	/**
	 * @about 返回模块的名称
	 */
	public String getName();

	/**
	 * @about 返回模块的版本
	 */
	public String getVersion();

	/**
	 * @about 返回源分支的版本
	 */
	public String getBranch();

	/**
	 * @about 返回模块依赖关系
	 */
	public List<ModuleVersion> getRefs();

}
