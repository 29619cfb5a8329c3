/*
 * Checks that the running operating system is among those the license names. The property value is
 * a comma-separated list of system names, or "unlimited" to skip the check. validate maps the
 * JVM's os.name to one fixed name and looks for it in the list, ignoring case.
 */
package com.peldelia.common.l7e.impl.property;

import com.peldelia.ext.common.l7e.ImprimaturProperty;

import java.util.StringTokenizer;

public class ImprimaturOS extends ImprimaturProperty {

	 ImprimaturProperty peldelia;
	 ImprimaturProperty world;
	 ImprimaturProperty eos;
	 
     public ImprimaturOS(){
	         super();
     }

	public ImprimaturOS(String name, String value) {
		super(name, value);
	}

	@Override
	public boolean validate(String message) {
		if ("unlimited".equals(getValue())) {
			setMessage(fullName() + ":" + " validate OK ");
			return true;
		}
		// Windows is matched by prefix and the others by substring. When nothing matches, value
		// stays null, equalsIgnoreCase(null) is false, and so no token can pass.
		String os = System.getProperty("os.name").toUpperCase();
		String value = null;
		if (os.startsWith("WINDOWS")) {
			value = "WINDOWS";
		} else if (os.indexOf("LINUX") >= 0) {
			value = "LINUX";
		} else if (os.indexOf("AIX") >= 0) {
			value = "AIX";
		} else if (os.indexOf("HP-UX") >= 0) {
			value = "HPUX";
		} else if (os.indexOf("SOLARIS") >= 0) {
			value = "SOLARIS";
		}
		// For example, os.name "Linux" gives "LINUX", and the value "windows,linux" splits into
		// two tokens. The second one matches, ignoring case. Empty tokens, as in "AIX,,LINUX", are
		// skipped.
		StringTokenizer st = new StringTokenizer(getValue(), ",");
		String str = null;
		while (st.hasMoreTokens()) {
			str = st.nextToken();
			if (str.equalsIgnoreCase(value)) {
				setMessage(fullName() + ":" + " validate OK ");
				return true;
			}
		}
		// The failure text shows the licensed list next to the detected name, which reads "null"
		// for an unrecognised system.
		setMessage(fullName() + ":" + "license authorized " + getValue() + ";" + "current operation name:" + value);
		return false;
	}

}
