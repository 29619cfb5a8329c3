/*
 * Assembles ObjectName text in a fixed key order and quotes any value that holds a reserved
 * character, so arbitrary names stay legal.
 */
package com.allavan.system.management;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Builds the ObjectNames of the program's MBeans. The server (registration) and the client
 * (query) call the same method, so both sides get the same name:
 * eos:type=&lt;type&gt;[,appName=&lt;app&gt;][,contribution=&lt;contribution&gt;],name=&lt;mbeanName&gt;.
 * Null keys are left out; a null mbeanName gives a pattern (",*").
 */
public class ObjectNameFactory {

	/** Domain of the LocalMBeanServer. */
	public static final String DOMAIN = "eos";

	private ObjectNameFactory() {
	}

	public static ObjectName buildObjectName(String type, String appName, String contributionName, String mbeanName)
			throws MalformedObjectNameException {
		StringBuilder buf = new StringBuilder(DOMAIN).append(":");
		buf.append("type=").append(value(type));
		if (appName != null) {
			buf.append(",appName=").append(value(appName));
		}
		if (contributionName != null) {
			buf.append(",contribution=").append(value(contributionName));
		}
		// An empty name counts as null. For example, ("Application", "app1", null, null) gives
		// "eos:type=Application,appName=app1,*", a pattern matching any further keys.
		if (mbeanName != null && mbeanName.length() > 0) {
			buf.append(",name=").append(value(mbeanName));
		} else {
			buf.append(",*");
		}
		return new ObjectName(buf.toString());
	}

	/** Values holding a character that ObjectName reserves are quoted. */
	private static String value(String s) {
		if (s == null) {
			return "";
		}
		for (char c : s.toCharArray()) {
			// One reserved character is enough to quote the whole value, so "a,b" becomes the
			// quoted "\"a,b\"" while "ab" is used as it is.
			if (",=:\"*?\\\n".indexOf(c) >= 0) {
				return ObjectName.quote(s);
			}
		}
		return s;
	}
}
