/*
 * A property marked dynamic at construction whose check is delegated to an IImprimaturValidator.
 * The one-argument validate always returns false, so it fails whenever no validator is supplied.
 */
package com.peldelia.common.l7e.impl.property;

import com.peldelia.ext.common.l7e.IImprimaturValidator;
import com.peldelia.ext.common.l7e.ImprimaturProperty;

public class ImprimaturDynamic extends ImprimaturProperty {
	ImprimaturProperty peldelia;
	ImprimaturProperty world;
	ImprimaturProperty eos;

	public ImprimaturDynamic(String name, String value) {
		super(name, value);
		this.setDynamic(true);
	}
	/**
	 * do nothing
	 */
    public boolean validate(String value){
		return false;
    }
    
    /**
     * With a validator, the result and any message come entirely from it; a null validator falls
     * back to validate(value), which returns false.
     */
    public boolean validate(String value, IImprimaturValidator validator){
		if (validator != null) {
			return validator.validate(this, value);
		}
		else {
		    return validate(value);
		}
    }
}
