/*
 * Fallback descriptor for an unrecognized container: it reports type "other", turns off EAR, EJB
 * and JMS support, never detects itself, and answers null or 0 for version, JNDI prefix, extension
 * values and ports.
 */
package com.peldelia.system.config.impl;

import com.allavan.internal.system.AbstractServerTypeAware;

public class OtherServerTypeAware extends AbstractServerTypeAware {

	public OtherServerTypeAware() {
		super();
		setEarSupported(false);
		setEjbSupported(false);
		setJmsSupported(false);
	}

	
	public boolean inspect() {
		return false;
	}

	
	public String getCurrentVersion() {
		return null;
	}

	
	public Object getExtValue(Object key) {
		return null;
	}

	
	public String getJNDIPrefix() {
		return null;
	}

	
	public String getServerType() {
		return "other";
	}

	
	public int getHttpPort() {
		return 0;
	}

	
	public int getJndiPort() {
		return 0;
	}

}
