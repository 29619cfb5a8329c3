/*
 * Holds an application server's settings and reads and writes them as XML at
 * <home>/config/config.xml through XStream, with eosserver-config as the root element and listener
 * elements for the ServiceListenerConfig entries. getInstance loads from the EOS_HOME system
 * property once, keeps the result in a static cache and returns clones. save writes the file and
 * then clears the cache, so the next getInstance reads it again. In embedded mode both load and
 * getInstance return null without reading the file. Passwords are kept encrypted, and attribute
 * values have ${name} system-property references expanded when they are read.
 */
package com.peldelia.ext.system.config;

import com.allavan.system.exception.CommonException;
import com.allavan.system.exception.ResourceLoadException;
import com.allavan.system.exception.ResourcePersistException;
import com.allavan.system.utility.FileUtil;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.ext.system.helper.SimpleCryptoHelper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * server's config is stored in an xml file
 */
public class ServerConfig implements Serializable, Cloneable {
	private static final long serialVersionUID = 5855217422547641562L;

	public static final String TOMCAT_HOME = "catalina.home";

	public static final String JBOSS_HOME = "jboss.home.dir";

	public static final String WEBLOGIC_HOME = "weblogicHome";

	public static final String WEBLOGIC_DOMAIN_HOME = "DOMAIN_HOME";

	public static final String WEBSPHERE_HOME = "WAS_HOME";

	public static final String WEBSPHERE_PROFILE_HOME = "WAS_PROFILE_HOME";

	public static final String WEBSPHERE_CELL_NAME = "WAS_CELL";

	public static final String WEBSPHERE_NODE_NAME = "WAS_NODE";

	public static final String WEBSPHERE_APP_INSTALL_ROOT = "APP_INSTALL_ROOT";

	public static final String APP_SERVER_NAME = "appServerName";

	public static final String APP_CLUSTER_NAME = "appClusterName";

	private static final String CONFIG_FILE_NAME = "config.xml";

	/**
	 * Transient, so neither Java serialization nor XStream writes it; load sets it afterwards from
	 * the trimmed home it read from.
	 */
	private transient String eosHome;

	private String localIP;

	private String appServerType;

	private String appServerVersion;

	private int jndiPort;

	private int adminPort = -1; // default value is -1

	private String username;

	private String password;

	/**
	 * Values are stored raw; ${...} expansion happens only in getAttribute.
	 */
	private Properties attributes;

	private String managedServerName;

	private String adminServerIP;

	private int adminServerPort;

	private List<ServiceListenerConfig> listeners = new ArrayList<ServiceListenerConfig>(1);

	private static ServerConfig instance = null;

	private String classesDeployExcludes;

	public String getAppServerType() {
		return appServerType;
	}

	public String getAppServerVersion() {
		return appServerVersion;
	}

	/**
	 * Example: a stored value "${catalina.home}/lib" with the system property catalina.home set to
	 * "/opt/t" returns "/opt/t/lib".
	 */
	public String getAttribute(String attributeName) {
		if (attributes == null) {
			return null;
		}
		String rawData = attributes.getProperty(attributeName);
		if (rawData == null) {
			return null;
		}
		return replaceWithEnvVariable(rawData);
	}

	public void setAttribute(String attributeName, String value) {
		if (attributes == null) {
			attributes = new Properties();
		}
		attributes.setProperty(attributeName, value);
	}

	public void removeAttribute(String attributeName) {
		if (attributes == null) {
			return;
		}
		attributes.remove(attributeName);
	}

	public List<ServiceListenerConfig> getListeners() {
		return listeners;
	}

	public void addListener(ServiceListenerConfig listener) {
		listeners.add(listener);
	}

	public static ServerConfig load(final String eosHome) {
		// 嵌入式部署环境中不加载该配置文件
		if (EmbeddedSystemCache.getInstance().isEmbedded()) {
			return null;
		}
		if (eosHome == null) {
			throw new CommonException("EOS_HOME enviorment parameter not set. Please set -DEOS_HOME xxx in you jvm command.");
		}
		// The trimmed home is used for both the file path and the eosHome stored on the result.
		String home = eosHome.trim();
		ServerConfig config = null;
		String filename = home + File.separator + "config" + File.separator + CONFIG_FILE_NAME;
		try {
			XStream sm = getXStream();
			FileInputStream in = null;
			InputStreamReader reader=null;
			try {
				in = new FileInputStream(new File(filename));
				// UTF-8 is set explicitly to match the encoding save writes.
				reader=new InputStreamReader(in,Charset.forName("UTF-8"));
				config = (ServerConfig) sm.fromXML(reader);
			} catch (Exception e) {
				// Any read or parse failure is wrapped as a ResourceLoadException inside a
				// CommonException, and the outer catch wraps it again with the file name.
				Exception e2 = new ResourceLoadException("server's config file", CONFIG_FILE_NAME, "Fails to load from " + filename, e);
				throw new CommonException(e2);
			} finally {
				// Errors while closing are ignored so they cannot hide the result or the first
				// exception; the reader is closed before the stream under it.
				try {
					reader.close();
				} catch (Exception e) {
				}
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		} catch (Throwable t) {
			CommonException e = new CommonException("Server config file " + filename + " load fail!", t);
			throw e;
		}

		config.setEosHome(home);

		return config;
	}

	/**
	 * clear the cache instance
	 */
	public static void clear() {
		instance = null;
	}

	/**
	 * load server's config from file:EOS_HOME/config/config.xml
	 * 
	 * @return
	 */
	public static ServerConfig getInstance() {
		// 嵌入式部署环境中不加载该配置文件
		if (EmbeddedSystemCache.getInstance().isEmbedded()) {
			return null;
		}
		if (instance != null) {
			return (ServerConfig) instance.clone();
		}

		// A missing EOS_HOME property reaches load as null and makes it throw.
		instance = load(System.getProperty("EOS_HOME"));
		return (ServerConfig) instance.clone();

	}

	/**
	 * 使用缺省的EOS_HOME配置目录中保存该配置文件(config.xml)
	 */
	public void save() {
		// Writes under the home this instance was loaded from, then drops the static cache so the
		// next getInstance reflects the saved file.
		save(eosHome + File.separator + "config");

		clear();
	}

	/**
	 * 在指定目录中保存该配置文件
	 * 
	 * @param toDir
	 */
	public void save(String toDir) {
		String filename = toDir + File.separator + CONFIG_FILE_NAME;
		try {
			XStream sm = getXStream();

			// The XML declaration is added by hand so the file states the UTF-8 encoding FileUtil
			// writes it in.
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sm.toXML(this);

			FileUtil.writeFile(xml, filename, "UTF-8");
		} catch (Exception e) {
			throw new ResourcePersistException("server's config file", CONFIG_FILE_NAME, "Fails to save to " + filename, e);
		}
	}

	private static XStream getXStream() {
		XStream sm = new XStream(new DomDriver());
		// Only these two classes are added to what XStream will build when reading, on top of its
		// default allowed types.
		sm.allowTypes(new Class[] { ServerConfig.class, ServiceListenerConfig.class });
		sm.alias("eosserver-config", ServerConfig.class);
		sm.alias("listener", ServiceListenerConfig.class);
		// Any String field named name or className, as in the listener entries, is written as an
		// XML attribute instead of a child element.
		sm.useAttributeFor("name", String.class);
		sm.useAttributeFor("className", String.class);
		return sm;
	}

	public String getEosHome() {
		return eosHome;
	}

	public void setEosHome(String eosHome) {
		this.eosHome = eosHome;
	}

	public void setAppServerType(String appServerType) {
		this.appServerType = appServerType;
	}

	public void setAppServerVersion(String appServerVersion) {
		this.appServerVersion = appServerVersion;
	}

	public String getClassesDeployExcludes() {
		return classesDeployExcludes;
	}

	public void setClassesDeployExcludes(String classesDeployExcludes) {
		this.classesDeployExcludes = classesDeployExcludes;
	}

	/**
	 * get the IP of the admin server
	 * 
	 * @return
	 */
	public String getAdminServerIP() {
		return adminServerIP;
	}

	/**
	 * set the IP of the admin server
	 * 
	 * @param adminServerIP
	 */
	public void setAdminServerIP(String adminServerIP) {
		this.adminServerIP = adminServerIP;
	}

	/**
	 * get the port of the admin server
	 * 
	 * @return
	 */
	public int getAdminServerPort() {
		return adminServerPort;
	}

	/**
	 * set the port of the admin server
	 * 
	 * @param adminServerPort
	 */
	public void setAdminServerPort(int adminServerPort) {
		this.adminServerPort = adminServerPort;
	}

	public String getManagedServerName() {
		return managedServerName;
	}

	public void setManagedServerName(String managedServerName) {
		this.managedServerName = managedServerName;
	}

	public String getLocalIP() {
		return localIP;
	}

	public void setLocalIP(String localIP) {
		this.localIP = localIP;
	}

	/**
	 * get the password of user to access the application server
	 * 
	 * @return
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * get the password of user to access the application server after decrypted
	 * 
	 * @return
	 */
	public String getDecryptedPassword() {
		// 没有指定或错误的密文均返回空密码
		if (password == null) {
			return "";
		}
		// decrypt returning null counts as an unreadable cipher text.
		String retPass = SimpleCryptoHelper.decrypt(password);
		if (retPass == null) {
			return "";
		}
		return retPass;
	}

	/**
	 * set the password of user to access the application server
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		// Null or empty input leaves the current password unchanged.
		if (password==null || password.length()==0) {
			return;
		}
		String prefix = SimpleCryptoHelper.getCipherPrefix();
		// A value that already has the cipher prefix is kept as is, so clone passing getPassword
		// back through this setter does not encrypt it twice.
		if (password.startsWith(prefix)) {
			this.password = password; // holding encrypted password
		} else {
			this.password = SimpleCryptoHelper.encrypt(password); // to store encrypted password
		}
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getJndiPort() {
		return jndiPort;
	}

	public void setJndiPort(int jndiPort) {
		this.jndiPort = jndiPort;
	}

	/**
	 * get the admin port of the application server
	 * 
	 * @return
	 */
	public int getAdminPort() {
		return adminPort;
	}

	/**
	 * set the admin port of the application server
	 * 
	 * @param adminPort
	 */
	public void setAdminPort(int adminPort) {
		this.adminPort = adminPort;
	}

	private static String replaceWithEnvVariable(String path) {
		StringBuffer buf = new StringBuffer();
		int lastPos = -1, startPos = -1, endPos = -1;
		String from, to;
		// Each "${" that has a later "}" is replaced by the system property named between them; a
		// "${" without a closing brace stops the scan and the rest is copied unchanged.
		while ((startPos = path.indexOf("${", lastPos + 1)) != -1 && (endPos = path.indexOf("}", startPos + 2)) != -1) {
			buf.append(path.substring(lastPos + 1, startPos));
			from = path.substring(startPos + 2, endPos);
			to = System.getProperty(from);
			if (to == null) {
				// An unset property is written as the literal text "null": "a${x}b" with x unset
				// gives "anullb".
				buf.append("null");
			} else {
				buf.append(to);
			}
			lastPos = endPos;
		}

		// No placeholder was found, so the original string is returned unchanged.
		if (lastPos == -1) {
			return path;
		}
		buf.append(path.substring(lastPos + 1));
		return buf.toString();
	}

	public String[] listAttributeNames() {
		if (attributes == null) {
			return new String[0];
		}
		// Returns the raw keys; values still have to be read through getAttribute.
		String[] names = new String[attributes.size()];
		attributes.keySet().toArray(names);
		return names;
	}

	public Object clone() {
		// Copies field by field through the setters, so the password goes through setPassword's
		// prefix check and eosHome is carried over even though it is transient.
		ServerConfig config = new ServerConfig();
		config.setAdminPort(getAdminPort());
		config.setAdminServerIP(getAdminServerIP());
		config.setAdminServerPort(getAdminServerPort());
		config.setAppServerType(getAppServerType());
		config.setAppServerVersion(getAppServerVersion());
		config.setEosHome(getEosHome());
		config.setJndiPort(getJndiPort());
		config.setLocalIP(getLocalIP());
		config.setManagedServerName(getManagedServerName());
		config.setUsername(getUsername());
		config.setPassword(getPassword());
		config.setClassesDeployExcludes(getClassesDeployExcludes());

		// 拷贝属性
		if (attributes != null && attributes.size() > 0) {
			Enumeration<Object> attrs = attributes.keys();
			while (attrs.hasMoreElements()) {
				String name = (String) attrs.nextElement();
				String value = attributes.getProperty(name);
				config.setAttribute(name, value);
			}
		}

		// 拷贝监听器
		if (getListeners() != null && getListeners().size() > 0) {
			// Each listener is cloned so the copy's list shares no entries with this instance.
			for (ServiceListenerConfig listner : getListeners()) {
				config.addListener((ServiceListenerConfig) listner.clone());
			}
		}
		return config;
	}

	/**
	 * Writes a sample configuration through save(), then sets EOS_HOME to the same home so
	 * getInstance reads that file back.
	 */
	public static void main(String[] args) throws Exception {
		ServerConfig config = new ServerConfig();
		config.setEosHome("D:\\JavaEEServer\\tomcat\\eos_home\\adminServer");
		config.setLocalIP("192.168.0.218");
		config.setAppServerType("tomcat");
		config.setAppServerVersion("5.5.20");
		config.setJndiPort(1099);
		config.setAdminPort(6199);
		config.setAttribute(TOMCAT_HOME, "D:\\JavaEEServer\\tomcat\\AdminServer");
		config.addListener(new ServiceListenerConfig("EOSDomainService", "com.peldelia.ext.system.service.DomainService"));
		config.save();

		System.setProperty("EOS_HOME", "D:\\JavaEEServer\\tomcat\\eos_home\\adminServer");
		ServerConfig config2 = ServerConfig.getInstance();
		System.out.println(config2);
	}
}
