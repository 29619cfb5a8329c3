/*
 * Immutable pair of a name and a class name for one service listener. clone builds a new instance
 * instead of calling Object.clone.
 */
package com.peldelia.ext.system.config;

import java.io.Serializable;

/**
 * One &lt;listener name="..." className="..."/&gt; entry of config.xml: a lifecycle service to start.
 */
public class ServiceListenerConfig implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String className;

	public ServiceListenerConfig(String name, String className) {
		this.name = name;
		this.className = className;
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * Both fields are immutable Strings, so sharing the references gives a full copy.
	 */
	public Object clone() {
		return new ServiceListenerConfig(name, className);
	}
}
