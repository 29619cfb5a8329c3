/*
 * Holds the GroupModel given at construction. GroupMBean exposes no attributes or operations over
 * it.
 */
package com.allavan.system.group.mbean;

/**
 * A group's MBean, registered by SystemMBeanService on an admin server at
 * JMXHelper.newGroupObjName(groupName).
 */
public class Group implements GroupMBean {

	private final GroupModel group;

	public Group(GroupModel group) {
		this.group = group;
	}
}
