/*
 * Allows a component only when the value is "unlimited" or "true" in any case. Any other value,
 * including null, fails with a message naming the component through getName.
 */
package com.peldelia.common.l7e.impl.property;

import com.peldelia.ext.common.l7e.ImprimaturProperty;

public class ImprimaturFoundation extends ImprimaturProperty{
	ImprimaturProperty peldelia;
	ImprimaturProperty world;
	ImprimaturProperty eos;

	public ImprimaturFoundation() {
		super();
	}
	
	public ImprimaturFoundation(String name, String value) {
		super(name, value);
	}

	/**
	 * 验证当前系统能否使用组件
	 */
    public boolean validate(String value){
		//不作限制条件
		if ("unlimited".equals(getValue())) {
			setMessage(this.fullName() + ":" + " validate OK "); 
			return true;
		}
		if ("true".equalsIgnoreCase(this.getValue())) {
			setMessage(this.fullName() + ":" + " validate OK ");
			return true;
		}
		else {
			setMessage(this.fullName() + ":" + this.getName() + " component not authorized!!");
			return false;
		}
    }    
        
}
