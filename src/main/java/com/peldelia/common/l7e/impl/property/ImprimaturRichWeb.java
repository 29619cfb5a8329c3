/*
 * Checks an on/off license switch for the rich web component. The value "unlimited" (exact) or
 * "true" (any case) passes. Any other value fails with a "not authorized" message that names the
 * component through getName.
 */
package com.peldelia.common.l7e.impl.property;

import com.peldelia.ext.common.l7e.ImprimaturProperty;

public class ImprimaturRichWeb extends ImprimaturProperty {

	 ImprimaturProperty peldelia;
	 ImprimaturProperty world;
	 ImprimaturProperty eos;
	 
         public ImprimaturRichWeb(){
                  super();
         }
          
	  public ImprimaturRichWeb(String name,String value){
		  super(name,value);
	  }

	@Override
	public boolean validate(String message) {
		if( "unlimited".equals( this.getValue() ) ){
			setMessage( fullName() + ":"  + " validate OK " );	
			return true;
	    };
		// Values such as "yes", "1" or null all fail here, because only the text "true" is
		// accepted.
		if ("true".equalsIgnoreCase(getValue())) {
			setMessage(fullName() + ":" + " validate OK ");
			return true;
		}
		setMessage(fullName() + ":" + getName() + " component not authorized!!");
		return false;

	}
}
