/*
 * Checks the on/off license switch for the server component. The value "unlimited" (exact) or
 * "true" (any case) passes. Any other value, null included, fails with a message that includes the
 * component name from getName.
 */
package com.peldelia.common.l7e.impl.property;

import com.peldelia.ext.common.l7e.ImprimaturProperty;

public class ImprimaturServer extends ImprimaturProperty {

	 ImprimaturProperty peldelia;
	 ImprimaturProperty world;
	 ImprimaturProperty eos;
	 
	   public ImprimaturServer(){
	           super();
	   }
   
	  public ImprimaturServer(String name,String value){
		  super(name,value);
	  }

	@Override
	public boolean validate(String message) {
		if( "unlimited".equals( this.getValue() ) ){
			setMessage( fullName() + ":"  + " validate OK " );	
			return true;
	    };
		// For example, "True" passes here, but "on" reaches the failure below.
		if ("true".equalsIgnoreCase(getValue())) {
			setMessage(fullName() + ":" + " validate OK ");
			return true;
		}
		setMessage(fullName() + ":" + getName() + " component not authorized!!");
		return false;

	}
}
