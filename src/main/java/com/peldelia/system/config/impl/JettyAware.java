/*
 * Describes a Jetty 7 runtime for the server-type framework: no EAR, EJB or JMS support, no JNDI
 * prefix or port, and discovery of the version and HTTP port. inspect sets currentVersion from the
 * Implementation-Version of the jetty-server jar under jetty.home/lib, or else from a server MBean
 * over local JMX, and reports true only for versions starting with 7. getHttpPort tries the
 * jetty.port system property, then the default of the jetty.port Property in etc/jetty.xml, then a
 * connector MBean, and returns 0 when all of them fail.
 */
package com.peldelia.system.config.impl;

import com.allavan.internal.system.AbstractServerTypeAware;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.allavan.system.utility.XmlUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JettyAware extends AbstractServerTypeAware {

	//记录版本信息
	private String currentVersion = null;
	private static Logger log = LogFactory.getLogger(JettyAware.class);

	/**
	 * 初始化JettyAware对象，并设置不支持ear、ejb和jms。
	 */
	public JettyAware() {
		setEarSupported(false);
		setEjbSupported(false);
		setJmsSupported(false);

	}

	/* 取得服务器版本信息
	 * @see com.allavan.system.IServerTypeAware#getCurrentVersion()
	 */
	public String getCurrentVersion() {
		return currentVersion;
	}

	@Override
	public Object getExtValue(Object key) {
		return null;
	}

	/*
	 * <Call name="addConnector"> <Arg>
	 * <New class="org.mortbay.jetty.nio.SelectChannelConnector"> <Set
	 * name="host"><Property name="jetty.host" /></Set> <Set name="port"><Property
	 * name="jetty.port" default="8080" /></Set> <Set
	 * name="maxIdleTime">300000</Set> <Set name="Acceptors">2</Set> <Set
	 * name="statsOn">false</Set> <Set
	 * name="confidentialPort">8443</Set> <Set
	 * name="lowResourcesConnections">20000</Set> <Set
	 * name="lowResourcesMaxIdleTime">5000</Set> </New> </Arg> </Call>
	 * (non-Javadoc)
	 * 
	 * @see com.allavan.system.IServerTypeAware#getHttpPort()
	 */
	public int getHttpPort() {
		// This parse sits outside the try blocks, so a set but non-numeric jetty.port throws
		// NumberFormatException to the caller.
		String port = System.getProperty("jetty.port");
		if(StringUtil.isNotEmpty(port)){
			return Integer.parseInt(port);
		}
		
		try{
  		    
			String home =System.getProperty("jetty.home");
			if(home != null && !"".equals(home.trim())){
				File configFile = new File(home,"/etc/jetty.xml");
				if(configFile.exists()){
					Document doc = XmlUtil.parseFileThrowsException(configFile);
					NodeList nodeList = XmlUtil.findNodes(doc,"Configure/Call/Arg/New/Set/Property");
					for (int i = 0; i < nodeList.getLength(); i++) {
						Element elem = (Element) nodeList.item(i);
						String name = elem.getAttribute("name");
						// The first Property named jetty.port supplies its default attribute, 8080
						// in the sample above. A missing default parses as an empty string and
						// throws, and the error is logged before JMX is tried.
						if("jetty.port".equals(name))return Integer.parseInt(elem.getAttribute("default"));				
					}
					
				}
			}
		}catch(Exception e){
			log.error(e);
		}
		try{
			// Reached only when neither the property nor the file gave a port; failures here are
			// logged and 0 is returned.
			JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:1099/jettyjmx");
			JMXConnector jmxc =JMXConnectorFactory.connect(url, null);          
			MBeanServerConnection mbsc =jmxc.getMBeanServerConnection();
			ObjectName mbeanName = new ObjectName("org.eclipse.jetty.server.nio:type=selectchannelconnector,id=0");
            return Integer.parseInt(mbsc.getAttribute(mbeanName, "port").toString());
		}catch(Exception e){
			log.error(e);
		}
		return 0;
	}

	@Override
	public String getJNDIPrefix() {
		return null;
	}

	@Override
	public int getJndiPort() {
		return 0;
	}

	@Override
	public String getServerType() {
		return "Jetty";
	}

	/*
	 * test if startup jetty7
	 * (non-Javadoc)
	 * 
	 * @see com.allavan.system.IServerTypeAware#inspect()
	 */
	public boolean inspect() {
		
		try{
		    String home =System.getProperty("jetty.home");
		    if(home !=null && !"".equals(home.trim())){
		    	File lib_dir = new File(home +"/lib");
				// 只需检查jetty-server包的版本，即可判断所安装的jetty版本
				File jetty_jar = lib_dir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.startsWith("jetty-server");
					}
				})[0];
				currentVersion =getJarVersion(jetty_jar);
				// Any other version stays in currentVersion, and it stays there if the JMX step
				// then fails.
				if((null != currentVersion) && (currentVersion.startsWith("7.")))return true;
		    }
		    	
		}catch(Exception e){
			log.error(e);
		}
		try{
			JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:1099/jettyjmx");
			JMXConnector jmxc =JMXConnectorFactory.connect(url, null);          
			MBeanServerConnection mbsc =jmxc.getMBeanServerConnection();
			ObjectName mbeanName = new ObjectName("org.eclipse.jetty.server:type=server,id=0");
            currentVersion = mbsc.getAttribute(mbeanName, "version").toString();
			// A version such as 7.6.0 passes, while 8.1.0 returns false but remains stored.
			if((null == currentVersion) || (!currentVersion.startsWith("7.")))return false;
		}catch(Exception e){
			return false;
		}
		return true; 
	}

	/**
	 * 读取Jar包的版本号
	 * @param jarFile
	 * @return String
	 */
	public static String getJarVersion(File jarFile) {
		// A jar with no manifest or no Implementation-Version entry makes a later call throw, and
		// every failure is logged and gives null. A value such as v7.2.0 comes back as 7.2.0.
		try {
			JarFile jar = new JarFile(jarFile);
			Manifest manifest = jar.getManifest();

			Attributes attribs = manifest.getMainAttributes();
			if (attribs == null) {
				return null;
			} else {
				String version = attribs
						.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
				return stripV(version);
			}
		} catch (Exception e) {
			log.error("(error: " + e.getClass().getSimpleName() + " "
					+ e.getMessage() + ")");
			return null;
		}
	}

	private static String stripV(String version) {
		// Only a lowercase v is removed; an empty version makes charAt throw, which getJarVersion
		// catches.
		if (version.charAt(0) == 'v') {
			return version.substring(1);
		}
		return version;
	}

}
