/*
 * Decides whether clustered deployment is permitted. A non-blank groupName, set through
 * setGroupName before validate, marks the deployment as clustered. Only in that case does a value
 * other than "true" (any case) fail. showLimitedWarning returns notice text only when the value is
 * exactly "false".
 */
package com.peldelia.common.l7e.impl.property;

import com.peldelia.ext.common.l7e.ImprimaturProperty;

public class ImprimaturCluster extends ImprimaturProperty{
	public ImprimaturCluster() {
		super();
	}
	public ImprimaturCluster(String name, String value) {
		super(name, value);
	}
	
	private String groupName = null;
	ImprimaturProperty peldelia;
	ImprimaturProperty world;
	ImprimaturProperty eos;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * 验证集群部署是否已授权
	 */
    public boolean validate(String value){
		//不作限制条件
		if ("unlimited".equals(getValue())) {
			setMessage(this.fullName() + ":" + " validate OK "); 
			return true;
		}
		boolean useCluster = false;
		boolean authorizedCluster = false;
		if (this.groupName != null && this.groupName.trim().length() > 0) {
			useCluster = true;
		}
		if ("true".equalsIgnoreCase(this.getValue())) {
			authorizedCluster = true;
		}
		// Outcomes: with no group name, validation always passes; group "g1" with value "false"
		// fails; group "g1" with "TRUE" passes.
		if (!authorizedCluster && useCluster) {
			setMessage(this.fullName() + ":" + this.getName() + " component not authorized!!");
			return false;
		}
		else {
			setMessage(this.fullName() + ":" + " validate OK ");
			return true;
		}
    }
    
    public String showLimitedWarning() {
    	String msg = "";
    	if ("false".equals(getValue()))
    		msg = "Cluster feature is not available!";
    	return msg;
    }

}
