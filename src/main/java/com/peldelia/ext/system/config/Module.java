/*
 * Describes one module entry: option (group) name, name, display name, app type, contribution
 * type, required flag, comma-separated ECD paths and dependency names. getUniqueName derives an
 * option.name key. That key, with app type, contribution type and the required flag, defines both
 * equality and the hash, so duplicate modules collapse in hash-based sets.
 */
package com.peldelia.ext.system.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class Module implements Serializable, Cloneable {

	public static final String APP_TYPE_USER = "user";
	public static final String APP_TYPE_SYSTEM = "system";
	public static final String APP_TYPE_BOTH = "both";
	public static final String CONTRIBUTION_TYPE_USER = "user";
	public static final String CONTRIBUTION_TYPE_SYSTEM = "system";
	
	private static final long serialVersionUID = -340152851790071145L;
	
	private String uniqueName;
	private String optionName;
	private String name;
	/**
	 * Defaults to user. ModulesConfig filters modules by comparing this against the APP_TYPE_*
	 * values.
	 */
	private String appType = "user";
	private String contributionType = CONTRIBUTION_TYPE_USER;
	private String displayName;
	private boolean required = false;
	private String description;
	private String ecds;
	private String depends;
	
	public Module() {
	}
	
	public Module(String optionName, String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
		// setOptionName runs after name is assigned, so the cached uniqueName includes the name.
		setOptionName(optionName);
	}
	
	/**
	 * 获取模块名称
	 * @return 模块名称
	 */
	public String getUniqueName() {
		// A cached value is used only if it has a dot after the first character. For example,
		// "core.auth" is returned as it is, while "auth" or null is rebuilt from optionName and
		// name.
		if(uniqueName != null && uniqueName.indexOf(".") > 0) { //有点说明是格式是option.name
			return uniqueName;
		}
		if(optionName != null) {
			return optionName+"."+name;
		} else {
			return name;
		}
	}
	
	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	/**
	 * 获取模块所属的组
	 */
	public String getOptionName() {
		return optionName;
	}

	/**
	 * 设置模块所属的组
	 * @param optionName 所属的组（或库）的名称
	 */
	public void setOptionName(String optionName) {
		this.optionName = optionName;
		
		// A null optionName yields just the name, matching what getUniqueName builds.
		uniqueName = optionName != null ? optionName + "." + name : name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 获取模块是否应用所必要的
	 * @return 是否必要
	 */
	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	/**
	 * 获取模块的备注信息
	 * @return 备注信息
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	
	/**
	 * 获取模块显示名称
	 * @return 显示名称
	 */
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * 获取ECD文件路径，逗号分隔
	 * @return ECD文件路径
	 */
	public String getEcds() {
		return ecds;
	}

	public void setEcds(String ecdPaths) {
		this.ecds = ecdPaths;
	}
	
	
	
	/** 
	 * 应用类型
	 */
	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}
	
	/**
	 * 贡献的数据类型
	 */
	public String getContributionType() {
		return contributionType;
	}

	public void setContributionType(String contributionType) {
		this.contributionType = contributionType;
	}

	/**
	 * 列举出所有ECD路径
	 * @return ECD文件路径列表
	 */
	public List<String> listEcds() {
		List<String> list = new ArrayList<String>(1);
		// Commas split the paths and StringTokenizer drops empty tokens, so "a.ecd,,b.ecd" yields
		// two entries.
		StringTokenizer token = new StringTokenizer(ecds, ",");
		while(token.hasMoreTokens()) {
			list.add(token.nextToken());
		}
		return list;
	}
	
	/**
	 * 所有依赖项名称，逗号分隔
	 */
	public String getDepends() {
		return depends;
	}

	public void setDepends(String depends) {
		this.depends = depends;
	}

	public Object clone() {
		// The constructor recomputes uniqueName from optionName and name, so that field is not
		// copied separately.
		Module md = new Module(this.optionName, this.name, this.displayName);
		md.setAppType(this.appType);
		md.setContributionType(this.contributionType);
		md.setRequired(this.required);
		md.setEcds(getEcds());
		md.setDescription(this.description);
		md.setDepends(this.depends);
		
		return md;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("Module:");
		buf.append(getUniqueName());
		buf.append("(");
		
		buf.append("appType=");
		buf.append(appType);
		
		buf.append(",contributionType=");
		buf.append(contributionType);
		
		buf.append(",required=");
		buf.append(required);
		
		buf.append(")");
		
		return buf.toString();
	}
	
	/**
	 * Two modules match when app type, contribution type, unique name and required flag agree.
	 * displayName, description, ecds and depends are ignored.
	 */
	public boolean equals(Object obj) {
		if(! Module.class.isAssignableFrom(obj.getClass()) ) {
			return false;
		}
		
		Module md = (Module)obj;
		
		if( !appType.equals(md.getAppType()) ||
				! contributionType.equals(md.getContributionType()) ||
				! getUniqueName().equals(md.getUniqueName())		||
				required != md.isRequired() ) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sums the bytes of the same fields that equals compares, each with its own weight, so equal
	 * modules get equal hashes. For example, appType "user" adds 3*(117+115+101+114) = 1341. The
	 * bytes come from the platform default charset.
	 */
	public int hashCode() {
		long seed = 0L;
		for(byte b : appType.getBytes()) {
			seed += 3*b;
		}
		
		for(byte b : contributionType.getBytes()) {
			seed += 2*b;
		}
		
		for(byte b : getUniqueName().getBytes()) {
			seed += 7*b;
		}
		
		if( required ) {
			seed += 1;
		}
		
		// The modulo keeps the long sum within int range before the cast.
		return (int)(seed % Integer.MAX_VALUE);
	}
}
