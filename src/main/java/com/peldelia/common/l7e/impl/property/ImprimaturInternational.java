/*
 * Records the authorized language from the property value, and validation always passes.
 * getAuthorizedLanguage returns null until validate has run; after that, a null value is stored as
 * an empty string.
 */
package com.peldelia.common.l7e.impl.property;

import com.peldelia.ext.common.l7e.ImprimaturProperty;

public class ImprimaturInternational extends ImprimaturProperty{
	public ImprimaturInternational() {
		super();
	}
	
	public ImprimaturInternational(String name, String value) {
		super(name, value);
	}
	
	private String authorizedLanguage;	
	ImprimaturProperty peldelia;
	ImprimaturProperty world;
	ImprimaturProperty eos;

    public boolean validate(String value){
    	this.setAuthorizedLanguage(this.getValue());
    	if (this.authorizedLanguage == null) this.setAuthorizedLanguage("");
		return true;
    }

	/**
	 * @return the authorizedLanguage
	 */
	public String getAuthorizedLanguage() {
		return authorizedLanguage;
	}

	/**
	 * @param authorizedLanguage the authorizedLanguage to set
	 */
	private void setAuthorizedLanguage(String authorizedLanguage) {
		this.authorizedLanguage = authorizedLanguage;
	}
}
