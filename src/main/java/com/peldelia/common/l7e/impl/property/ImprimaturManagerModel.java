/*
 * Decides whether the licensed management mode is allowed. validate passes for exactly "unlimited"
 * or, ignoring case, "group", and fails otherwise, storing a status text through setMessage.
 * showLimitedWarning gives a warning only for the exact value "single".
 */
package com.peldelia.common.l7e.impl.property;

import com.peldelia.ext.common.l7e.ImprimaturProperty;

public class ImprimaturManagerModel extends ImprimaturProperty{

	 ImprimaturProperty peldelia;
	 ImprimaturProperty world;
	 ImprimaturProperty eos;


      public ImprimaturManagerModel(){
           super();
      }
      
	  public ImprimaturManagerModel(String name,String value){
		      super(name,value);
	  }

	
	@Override
	public boolean validate(String message) {
		// This check is case-sensitive, so "Unlimited" falls through to the "group" test and then
		// fails.
		if( "unlimited".equals( this.getValue() ) ){
			setMessage( fullName() + ":"  + " validate OK " );	
			return true;
	    };
	    
	    if( "group".equalsIgnoreCase(getValue())){
			setMessage( fullName() + ":"  + " validate group. " );
				return true;
			}
			// Any value other than the two accepted ones ends here, including null or an empty
			// string.
			setMessage( fullName() + ":"  + " validate single. " );
	    return false;
	}

	/**
	 * 获得警告信息
	 */
	@Override
	public String showLimitedWarning() {
		String warningInfo = "";
		// Matching is exact, so "SINGLE" gets an empty warning even though validate also rejects
		// it.
		if( "single".equals( this.getValue() ) ){
			warningInfo = "Management mode is limited to single mode";	
	    };
	    
		return warningInfo;
	}
     
}
