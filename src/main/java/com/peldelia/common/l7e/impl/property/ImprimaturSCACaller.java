/*
 * Checks the license switch for the SCA call feature. Exactly "unlimited", or "true" ignoring
 * case, passes validate. For the exact value "false", showLimitedWarning returns a warning, and
 * for any other value it returns an empty string.
 */
package com.peldelia.common.l7e.impl.property;

import com.peldelia.ext.common.l7e.ImprimaturProperty;

public class ImprimaturSCACaller extends ImprimaturProperty {

	 ImprimaturProperty peldelia;
	 ImprimaturProperty world;
	 ImprimaturProperty eos;

	@Override
	public boolean validate(String message) {
		if ("unlimited".equals(this.getValue())) {
			setMessage(fullName() + " validate OK");
			return true;
		}
		// null also falls through to the failure, since equalsIgnoreCase(null) is false.
		if ("true".equalsIgnoreCase(getValue())) {
			setMessage(fullName() + " validate OK");
			return true;
		}
		setMessage(fullName() + " feature are not authorized!!");
		return false;

	}

	@Override
	public String showLimitedWarning() {
		String warningInfo = "";
		// The comparison is case-sensitive, so "FALSE" gives no warning.
		if ("false".equals(this.getValue())) {
			warningInfo = "SCA call feature is not available";
		}
		return warningInfo;
	}

}
