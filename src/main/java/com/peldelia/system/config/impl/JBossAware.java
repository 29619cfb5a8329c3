/*
 * Describes a JBoss runtime for the server-type framework: a fixed type name and JNDI prefix, EAR,
 * EJB and JMS support, and lookups for version and ports. inspect fills in the major and minor
 * version by reflectively calling the JBoss version singleton, and getCurrentVersion and
 * getHttpPort rely on those values. Both port lookups read XML under the jboss.server.home.dir
 * system property and return 0 when the property, file or value is missing or cannot be parsed.
 */
package com.peldelia.system.config.impl;

import com.allavan.internal.system.AbstractServerTypeAware;
import com.allavan.system.utility.XmlUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 提供有关JBoss服务器类型的信息，如类型、版本、端口等。
 * 
 */
public class JBossAware extends AbstractServerTypeAware {
	
	/**
	 * 主版本
	 */
	private int majorVersion = -1;
	
	/**
	 * 副版本
	 */
	private int minorVersion = -1;
	
	/**
	 * 初始化JBossAware对象，并设置支持ear、ejb和jms。
	 */
	public JBossAware() {
		setEarSupported(true);
		setEjbSupported(true);
		setJmsSupported(true);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allavan.system.IServerTypeAware#getServerType()
	 */
	public String getServerType() {
		return "jboss";
	}

	/*
	 * (non-Javadoc)
	 * @see com.allavan.system.IServerTypeAware#getCurrentVersion()
	 */
	public String getCurrentVersion() {
		// Until inspect has read both numbers the version is null; a major of 6 and a minor of 0
		// give 6.0.
		if (majorVersion==-1 || minorVersion==-1) {
			return null;
		}
		return majorVersion + "." + minorVersion;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allavan.system.IServerTypeAware#inspect()
	 */
	public boolean inspect() {
		// Any failure, including a missing class or method or a non-Integer result, returns false,
		// and a failure on the minor lookup leaves the major already set.
		try {
			Class jbossInfo = Class.forName("org.jboss.Version");			
			Method getInstance = jbossInfo.getMethod("getInstance");
			Method getMajor = jbossInfo.getMethod("getMajor");
			Method getMinor = jbossInfo.getMethod("getMinor");
			
			Object jboss = getInstance.invoke(null);
			this.majorVersion = (Integer)getMajor.invoke(jboss);
			this.minorVersion = (Integer)getMinor.invoke(jboss);
			
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.allavan.system.IServerTypeAware#getJNDIPrefix()
	 */
	public String getJNDIPrefix() {
		return "java:";
	}

	/*
	 * (non-Javadoc)
	 * @see com.allavan.system.IServerTypeAware#getExtValue(java.lang.Object)
	 */
	public Object getExtValue(Object key) {
		return null;
	}

	/* 通过系统配置属性“jboss.server.home.dir”获取到jboss所在目录；然后根据主版本号读取对应的配置文件。
	 * <br>配置的默认位置：
	 * <br>jboss4: deploy/jbossweb-tomcat55.sar/server.xml 
	 * <br>jboss5: deploy/jbossweb.sar/server.xml 
	 * <br>jboss6: deploy/jbossweb.sar/server.xml 
	 * <br>(non-Javadoc)
	 * @see com.allavan.system.IServerTypeAware#getHttpPort()
	 */
	public int getHttpPort() {

		
		try {
			// Reading the property inside doPrivileged makes a security manager check this code's
			// permissions rather than those of every caller.
			String home = AccessController.doPrivileged(new PrivilegedAction<String>(){
				public String run() {
					return System.getProperty("jboss.server.home.dir");
				}
			});
			if(home == null || "".equals(home.trim())){
				return 0;
			}
			File configFile = null;
			// A major version of -1, meaning inspect has not succeeded, also takes the
			// jbossweb.sar path.
			if (majorVersion == 4) {
				configFile = new File(home, "deploy/jbossweb-tomcat55.sar/server.xml");
			} else if (majorVersion == 5) {
				configFile = new File(home, "deploy/jbossweb.sar/server.xml");
			} else { // 如果版本更高，则沿用jboss5的配置文件
				configFile = new File(home, "deploy/jbossweb.sar/server.xml");
			}
			
			if(configFile.exists()){
				Document doc = XmlUtil.parseFileThrowsException(configFile);
				NodeList nodeList = XmlUtil.findNodes(doc,"Server/Service/Connector");
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element elem = (Element) nodeList.item(i);
					String protocol=elem.getAttribute("protocol");
					// Connectors whose protocol contains AJP are skipped, so AJP on 8009 followed
					// by HTTP on 8080 gives 8080. A connector with no protocol attribute is not
					// skipped.
					if(protocol!=null && protocol.indexOf("AJP") != -1)continue;
					return Integer.parseInt(elem.getAttribute("port"));
				}
				return 0;
			}
		} catch (Exception e) {
		}
		// Reached when the file is missing or any step throws, for example on a non-numeric port
		// attribute.
		return 0;		
	}
	
	
	/*
	 * <mbean code="org.jboss.naming.NamingService" name="jboss:service=Naming">
	 *  	<attribute name="Port">1099</attribute>
	 *  	<attribute name="RmiPort">1098</attribute>
	 * 		<attribute name="RegistryPort">0</attribute>
	 * 		<attribute name="BindAddress">${eos.host.address}</attribute>
	 * 		<attribute name="RmiBindAddress">${eos.host.address}</attribute>
	 * 		<attribute name="BacklogSize">50</attribute>	 				
	 * </mbean>
	 * <p> (non-Javadoc)
	 * @see com.allavan.system.IServerTypeAware#getJndiPort()
	 */
	public int getJndiPort() {
		try {
			String home = AccessController.doPrivileged(new PrivilegedAction<String>(){
				public String run() {
					return System.getProperty("jboss.server.home.dir");	
				}
			});
			if (home == null || "".equals(home.trim())) {
				return 0;
			}
			File configFile = new File(home, "conf/jboss-service.xml");
			if(!configFile.exists()){
				return 0;
			}
			
			Document doc = XmlUtil.parseFileThrowsException(configFile);
			// For the sample above this reads 1099; non-numeric text makes parseInt throw, and the
			// method then returns 0.
			Node node = XmlUtil.findNode(doc, "server/mbean[@code='org.jboss.naming.NamingService']/attribute[@name='Port']");
			return Integer.parseInt(XmlUtil.getNodeValue(node));
		} catch (Exception e) {
		}
		return 0;
	}

}
