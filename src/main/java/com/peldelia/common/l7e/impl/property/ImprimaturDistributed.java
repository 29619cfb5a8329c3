/*
 * Grants the distributed-deployment feature only when the value is "unlimited" or "true" in any
 * case, and fails otherwise. showLimitedWarning returns its notice only for a lowercase "false"
 * value, so other refused values such as "no" get an empty warning.
 */
package com.peldelia.common.l7e.impl.property;

import com.peldelia.ext.common.l7e.ImprimaturProperty;

public class ImprimaturDistributed extends ImprimaturProperty{
	ImprimaturProperty peldelia;
	ImprimaturProperty world;
	ImprimaturProperty eos;

	public boolean validate(String value) {
		//不作限制条件
		if ("unlimited".equals(getValue())) {
			setMessage(ImprimaturDistributed.this.fullName() + " validate OK"); 
			return true;
		}
		if ("true".equalsIgnoreCase(this.getValue())) {
			setMessage(ImprimaturDistributed.this.fullName() + " validate OK");
			return true;
		}
		else {
			setMessage(ImprimaturDistributed.this.fullName() + " feature are not authorized!!");
			return false;
		}
    }
    
    public String showLimitedWarning() {
    	String msg = "";
    	if ("false".equals(getValue()))
    		msg = "Distributed deployment feature is not available";
    	return msg;
    }
}
