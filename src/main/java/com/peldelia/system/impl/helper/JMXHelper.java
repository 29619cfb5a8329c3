package com.peldelia.system.impl.helper;

import com.allavan.system.TargetEnv;

import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class JMXHelper {

	/**
	 * Returns the first name matching objectName, which may be a pattern, or null when none match.
	 * When several match, which one comes first is not defined.
	 */
	public static ObjectName findObjectName(MBeanServerConnection conn, ObjectName objectName)
			throws Exception {
		Set<?> names = null;
		try {
			// use MBeanServerConnection#queryNames to find target objectName!
			names = conn.queryNames(objectName, null);
			ObjectName name = null;
			Iterator<?> it = names.iterator();
			if (it.hasNext()) {
				name = (ObjectName) it.next();
			}
			return name;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Same lookup against a local MBeanServer.
	 */
	public static ObjectName findObjectName(MBeanServer mbeanServer, ObjectName objectName)
			throws Exception {
		Set<?> names = null;
		try {
			// use MBeanServer.queryNames to find target objectName!
			names = mbeanServer.queryNames(objectName, null);
			ObjectName name = null;
			Iterator<?> it = names.iterator();
			if (it.hasNext()) {
				name = (ObjectName) it.next();
			}
			return name;
		} catch (Exception e) {
			throw e;
		}
	}

	/****************************************************************
	 * New a domain ObjectName with default value.
	 * 
	 * @return ObjectName.
	 ****************************************************************/
	public static ObjectName newDefaultDomainObjName() {
		return newDomainObjName("EOSDomain");
	}
	
	/****************************************************************
	 * New a domain ObjectName with a specific Domain.
	 * 
	 * @param name
	 *            The domain name.
	 * 
	 * @return ObjectName.
	 ****************************************************************/
	public static ObjectName newDomainObjName(String name) {
		// Example result: eos:type=management,name=DomainMBean,domainName=EOSDomain.
		StringBuffer buf = new StringBuffer(prepareObjectName("management"));
		buf.append(",name=DomainMBean,domainName=");
		buf.append(name);
		return newObjectName(buf.toString());
	}

	/****************************************************************
	 * New a server ObjectName with a specific name.
	 * 
	 * @param name
	 *            The server name.
	 * 
	 * @return ObjectName.
	 ****************************************************************/
	public static ObjectName newServerObjName(String name) {
		StringBuffer buf = new StringBuffer(prepareObjectName("management"));
		// Key order differs between builders. ObjectName equality ignores key order, so this does
		// not affect lookups.
		buf.append(",targetType=server,targetName=");
		buf.append(name);
		buf.append(",name=ServerMBean");
		return newObjectName(buf.toString());
	}

	/****************************************************************
	 * New a group ObjectName with a specific name.
	 * 
	 * @param name
	 *            The group name.
	 * 
	 * @return ObjectName.
	 ****************************************************************/
	public static ObjectName newGroupObjName(String name) {
		StringBuffer buf = new StringBuffer(prepareObjectName("management"));
		buf.append(",targetType=group,targetName=");
		buf.append(name);
		buf.append(",name=GroupMBean");
		return newObjectName(buf.toString());
	}

	/****************************************************************
	 * New a application ObjectName with a specific target and appName.
	 * 
	 * @param target
	 *            The target.
	 * @param appName
	 *            The application name.
	 * @return ObjectName.
	 ****************************************************************/
	public static ObjectName newAppObjName(TargetEnv target, String appName) {
		// Takes the target name and group flag from the TargetEnv.
		return newAppObjName(target.getName(), target.isGroup(), appName);
	}

	/****************************************************************
	 * New a application ObjectName with a specific targetName and appName.
	 * 
	 * @param targetName
	 *            The target name.
	 * @param isGroup
	 *            Whether the target is a group.
	 * @param appName
	 *            The application name.
	 * @return ObjectName.
	 ****************************************************************/
	public static ObjectName newAppObjName(String targetName, boolean isGroup, String appName) {
		// Example: server "s1" with app "a" gives
		// eos:type=management,targetType=server,targetName=s1,appName=a,name=AppMBean.
		StringBuffer buf = new StringBuffer(prepareObjectName("management"));
		if (isGroup) {
			buf.append(",targetType=group,targetName=");
		} else {
			buf.append(",targetType=server,targetName=");
		}
		buf.append(targetName);
		buf.append(",appName=");
		buf.append(appName);
		buf.append(",name=AppMBean");
		return newObjectName(buf.toString());
	}

	/****************************************************************
	 * Get deployer ObjectName.
	 * 
	 * @return ObjectName.
	 ****************************************************************/
	public static ObjectName newServerDeployerObjName() {
		// Always names the fixed target localserver.
		StringBuffer buf = new StringBuffer(prepareObjectName("management"));
		buf.append(",targetType=server,targetName=");
		buf.append("localserver");
		buf.append(",name=ServerDeployerMBean");
		return newObjectName(buf.toString());
	}

	/****************************************************************
	 * Get deployer ObjectName.
	 * 
	 * @return ObjectName.
	 ****************************************************************/
	public static ObjectName newAppDeployerObjName(String appName) {
		StringBuffer buf = new StringBuffer(prepareObjectName("management"));
		buf.append(",targetType=server,targetName=");
		buf.append("localserver");
		buf.append(",appName=");
		buf.append(appName);
		buf.append(",name=AppDeployerMBean");
		return newObjectName(buf.toString());
	}

	/****************************************************************
	 * Prepare objectName string with type.
	 * 
	 * @param type
	 *            String.
	 * 
	 * @return String.
	 ****************************************************************/
	private static String prepareObjectName(String type) {
		// All names share the eos domain and a type key; callers append further key=value pairs
		// after it.
		return "eos:type=" + type;
	}

	/****************************************************************
	 * New a ObjectName from a string.
	 * 
	 * @param objectName
	 *            String.
	 * @return ObjectName.
	 ****************************************************************/
	private static ObjectName newObjectName(String objectName) {
		// Values are appended unquoted, so a name containing ',', '=' or ':' gives a malformed
		// string and null here. Callers must check for null.
		try {
			return new ObjectName(objectName);
		} catch (Exception e) {
			return null;
		}
	}

}
