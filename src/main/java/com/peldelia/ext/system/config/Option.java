/*
 * Pairs an option name with the ModulesConfig of its modules. clone deep-copies that config, and
 * toString prints the name followed by the modules.
 */
package com.peldelia.ext.system.config;

import java.io.Serializable;

public class Option implements Cloneable, Serializable {

	private static final long serialVersionUID = -6338356546459466753L;
	
	private String name;
	private ModulesConfig modulesConfig;
	
	public Option(){
		
	}

	public Option(String optionName) {
		this.name = optionName;
	}

	public ModulesConfig getModulesConfig() {
		return modulesConfig;
	}

	public void setModulesConfig(ModulesConfig modulesConfig) {
		this.modulesConfig = modulesConfig;
	}
	

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object clone() {
		Option newOpt = new Option(this.name);
		// modulesConfig must be set before cloning, because its clone is taken directly.
		newOpt.setModulesConfig((ModulesConfig)this.modulesConfig.clone());
		
		return newOpt;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("Option:");
		buf.append(this.name);
		
		buf.append("[ ");
		// A missing config prints as empty brackets, for example "Option:base[  ]".
		if(this.modulesConfig != null) {
			buf.append(this.modulesConfig.toString());
		}
		buf.append(" ]");
		
		return buf.toString();
	}
}
