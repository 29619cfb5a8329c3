/*
 * Mutable holder for a module's name, version and branch, filled through setters and compared by
 * value against any ModuleVersion.
 */
package com.peldelia.system.impl.version;

import com.peldelia.ext.system.version.ModuleVersion;

import java.util.List;

public class ModuleVersionImpl implements ModuleVersion {
	
	private String branch;
	
	private String name;
	
	private String version;

	@Override
	public boolean equals(Object obj) {
		// Accepts any ModuleVersion implementation, not just this class, and a null argument fails
		// instanceof, so it returns false.
		if(!(obj instanceof ModuleVersion)){
			return false;
		}else{
			ModuleVersion m = (ModuleVersion) obj;
			// This object's three fields must be set first, because calling equals on a null field
			// throws NullPointerException.
			if(name.equals(m.getName())&&version.equals(m.getVersion())&&branch.equals(m.getBranch())){
				return true;
			}else{
				return false;
			}
		}
	}

	public String getBranch() {
		return branch;
	}

	public String getName() {
		return name;
	}

	public List<ModuleVersion> getRefs() {
		return null;
	}

	public String getVersion() {
		return version;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
