/*
 * Serializable value holder naming a deployment target with its app server type and version. Name
 * and the group flag are set only through the constructor, type and version through setters.
 */
package com.allavan.system;

import java.io.Serializable;

/**
 * A deployment target: a server or a group of servers. The fields name, type and version are
 * written as attributes in domain.xml.
 */
public class TargetEnv implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	/**
	 * Application server type of the target, e.g. "tomcat".
	 */
	private String type;

	/**
	 * Application server version of the target, e.g. "5.5".
	 */
	private String version;

	/**
	 * Not written to domain.xml; the subclasses answer isGroup() themselves.
	 */
	private transient boolean group;

	public TargetEnv() {
	}

	public TargetEnv(String name, boolean isGroup) {
		this.name = name;
		this.group = isGroup;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isGroup() {
		return group;
	}

	/**
	 * Returns the name alone, which is null for an instance built with the no-arg constructor.
	 */
	public String toString() {
		return name;
	}
}
