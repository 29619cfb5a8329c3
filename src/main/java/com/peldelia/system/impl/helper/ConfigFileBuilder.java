/*
 * Reads and rewrites XML configuration for applications and for the server log. saveAppDatasource
 * and deleteAppDatasource parse an application's user-config.xml and find the module element named
 * DataSource. They add, replace or remove one group element named after the datasource, then write
 * the whole document back to the same path. updateServerLogLevel validates a level, writes it into
 * every category of the server's log4j_eos.xml, saves it as UTF-8 and passes the file to
 * LogFactory.register. Instances come from getInstance, which sets eosHome; the file paths are
 * built on the inherited getAppConfigDir.
 */
package com.peldelia.system.impl.helper;

import com.allavan.system.ServerContext;
import com.allavan.system.TargetEnv;
import com.allavan.system.application.mbean.AppDataSourceModel;
import com.allavan.system.log.LogFactory;
import com.allavan.system.utility.CryptoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigFileBuilder extends ApplicationBuilder {

	// 应用配置文件
	static final String USER_CONFIG_FILE   = "user-config.xml";

	/**
	 * Lives in the same application config directory as user-config.xml; see
	 * getSystemConfigFilePath.
	 */
	static final String SYSTEM_CONFIG_FILE   = "sys-config.xml";

	// XML Element、attribute名称
	static final String MODULE_NAME 	   = "module";
	static final String GROUP_NAME   	   = "group";
	/**
	 * Each datasource setting becomes one configValue element whose key attribute holds one of the
	 * keys below, together with the setting's value.
	 */
	static final String CONFIG_VALUE_NAME  = "configValue";
	static final String NAME_ATTRIBUTE 	   = "name";
	static final String KEY_ATTRIBUTE      = "key";

	 /**
	  * 数据库类型
	  */
	 public final static String DB_TYPE = "Database-Type";

	 /**
	  * JDBC类型
	  */
	 public final static String DRIVER_TYPE = "Jdbc-Type";

	 /**
	  * Test-Connect-Sql
	  */
	 public final static String TEST_SQL = "Test-Connect-Sql";

	 /**
	  * Retry-Connect-Count
	  */
	 public final static String RETRY_COUNT = "Retry-Connect-Count";

	 /**
	  * C3P0 DriverClass
	  */
	 public final static String C3P0_DRIVER = "C3p0-DriverClass";

	 /**
	  * C3P0 Url
	  */
	 public final static String C3P0_URL = "C3p0-Url";

	 /**
	  * C3P0 UserName
	  */
	 public final static String C3P0_USERNAME = "C3p0-UserName";

	 /**
	  * C3P0 Password
	  */
	 public final static String C3P0_PASSWORD = "C3p0-Password";

	 /**
	  * C3P0 PoolSize
	  */
	 public final static String C3P0_POOL_SIZE = "C3p0-PoolSize";

	 /**
	  * C3P0 MaxPoolSize
	  */
	 public final static String C3P0_MAX_POOL_SIZE = "C3p0-MaxPoolSize";

	 /**
	  * C3P0 MinPoolSize
	  */
	 public final static String C3P0_MIN_POOL_SIZE = "C3p0-MinPoolSize";

	 /**
	  * 事务隔离级别标识
	  */
	 public final static String C3P0_TRANSACTION_ISOLATION = "Transaction-Isolation";


	 // 数据源配置值
	 // 数据源名称
	 static final String DATASOURCE_CONFIG_VALUE = "DataSource";
	 // 数据源JNDI名称
	 public static final String JNDI_NAME_VALUE_KEY = "Jndi-Name";

	 // 数据库事务隔离级别
	 static final String TRANSACTION_ISOLATION_VALUE_KEY = "Transaction-Isolation";

	 /**
	  * getInstance pairs construction with setEosHome, so code outside subclasses and this package
	  * uses it rather than this constructor.
	  */
	 protected ConfigFileBuilder () {
	 }

	 /**
	  * Returns a new builder on every call, not a shared one.
	  */
	 public static ConfigFileBuilder getInstance(String eosHome) {
		 ConfigFileBuilder builder = new ConfigFileBuilder();
		 builder.setEosHome(eosHome);
		 return builder;
	 }

	 /**
	  * Example: if getAppConfigDir returns /x/config, the result is /x/config/user-config.xml; a
	  * forward slash is appended on every platform.
	  */
	 public String getUserConfigFilePath(TargetEnv target, String appName) {
		 return getAppConfigDir(target, appName)+"/"+USER_CONFIG_FILE;
	 }

	 public String getSystemConfigFilePath(TargetEnv target, String appName) {
		 return getAppConfigDir(target, appName)+"/"+SYSTEM_CONFIG_FILE;
	 }

	 
	 /**
	  * Builds the complete new group in memory first and only then touches the existing group. A
	  * failure while building (for example in CryptoUtil.encrypt) leaves the file unchanged,
	  * because saving is the last step.
	  */
	 public void saveAppDatasource(TargetEnv target, String appName, AppDataSourceModel ds) throws Exception {
		 String dsName = ds.getName();
		 int dsType = ds.getType();

		 String configFilepath = this.getUserConfigFilePath(target, appName);
		 Document doc =XmlHelper.parsseDocument(configFilepath);
		 // find Datasource module node
		 Element dsModule = XmlHelper.findElement(doc.getDocumentElement(),
				 MODULE_NAME, NAME_ATTRIBUTE, DATASOURCE_CONFIG_VALUE);
		 // Without the DataSource module there is no parent for the group, so the method logs and
		 // throws before anything is written.
		 if (dsModule == null) {
			 log.error("cann't find datasource module in "+configFilepath + " config files!");
			 throw new Exception("cann't find datasource module in "+configFilepath + " config files!");
		 }

		 Element newDsNode = XmlHelper.createElement(doc, GROUP_NAME, NAME_ATTRIBUTE, dsName);
		 // 设置数据源的所需属性内容
		 if (dsType == 1) { // JNDI模式
			 XmlHelper.appendElement(newDsNode, CONFIG_VALUE_NAME, KEY_ATTRIBUTE, JNDI_NAME_VALUE_KEY, ds.getJndiName());
			 XmlHelper.appendElement(newDsNode, CONFIG_VALUE_NAME, KEY_ATTRIBUTE, TRANSACTION_ISOLATION_VALUE_KEY, ds.getTransactionIsolation());
			 XmlHelper.appendElement(newDsNode, CONFIG_VALUE_NAME, KEY_ATTRIBUTE, TEST_SQL, ds.getTestSql());
			 XmlHelper.appendElement(newDsNode, CONFIG_VALUE_NAME, KEY_ATTRIBUTE, RETRY_COUNT, String.valueOf(ds.getRetryCount()));
		 } else { // 非 JNDI 数据源
			 XmlHelper.appendElement(newDsNode, CONFIG_VALUE_NAME, KEY_ATTRIBUTE, DB_TYPE, ds.getDbType());
			 XmlHelper.appendElement(newDsNode, CONFIG_VALUE_NAME, KEY_ATTRIBUTE, DRIVER_TYPE, ds.getDriverType());
			 XmlHelper.appendElement(newDsNode, CONFIG_VALUE_NAME, KEY_ATTRIBUTE, C3P0_DRIVER, ds.getJdbcDriver());
			 XmlHelper.appendElement(newDsNode, CONFIG_VALUE_NAME, KEY_ATTRIBUTE, C3P0_URL, ds.getJdbcUrl());
			 XmlHelper.appendElement(newDsNode, CONFIG_VALUE_NAME, KEY_ATTRIBUTE, C3P0_USERNAME, ds.getUsername());
			 // The stored password is the marker {3DES} directly followed by CryptoUtil.encrypt's
			 // output; this method does not write the model's plain password.
			 String prefix = "{3DES}";
			 XmlHelper.appendElement(newDsNode, CONFIG_VALUE_NAME, KEY_ATTRIBUTE, C3P0_PASSWORD, prefix + CryptoUtil.encrypt(ds.getPassword()));
			 // Numbers are written with String.valueOf, so a pool size of 10 becomes the text 10.
			 XmlHelper.appendElement(newDsNode, CONFIG_VALUE_NAME, KEY_ATTRIBUTE, C3P0_POOL_SIZE, String.valueOf(ds.getPoolSize()));
			 XmlHelper.appendElement(newDsNode, CONFIG_VALUE_NAME, KEY_ATTRIBUTE, C3P0_MAX_POOL_SIZE, String.valueOf(ds.getMaxPoolSize()));
			 XmlHelper.appendElement(newDsNode, CONFIG_VALUE_NAME, KEY_ATTRIBUTE, C3P0_MIN_POOL_SIZE, String.valueOf(ds.getMinPoolSize()));
			 XmlHelper.appendElement(newDsNode, CONFIG_VALUE_NAME, KEY_ATTRIBUTE, TRANSACTION_ISOLATION_VALUE_KEY, ds.getTransactionIsolation());
			 XmlHelper.appendElement(newDsNode, CONFIG_VALUE_NAME, KEY_ATTRIBUTE, TEST_SQL, ds.getTestSql());
			 XmlHelper.appendElement(newDsNode, CONFIG_VALUE_NAME, KEY_ATTRIBUTE, RETRY_COUNT, String.valueOf(ds.getRetryCount()));
		 }

		 // 替换现成的数据源定义
		 Element oldDsNode = XmlHelper.findElement(dsModule, GROUP_NAME, NAME_ATTRIBUTE, dsName);
		 // Replacing by remove-then-append moves an existing group to the end of the module, so
		 // child order can change on each save.
		 if (oldDsNode == null) {
			 dsModule.appendChild(newDsNode);
		 } else {
			 dsModule.removeChild(oldDsNode);
			 dsModule.appendChild(newDsNode);
		 }

		 // save modified configure
		 XmlHelper.saveDocument(doc, configFilepath);
	 }

	 /**
	  * Removes the named group from the DataSource module. A name that is not present is not an
	  * error, and the file is still rewritten.
	  */
	 public void deleteAppDatasource(TargetEnv target, String appName, String dsName) throws Exception{
		 String configFilepath = this.getUserConfigFilePath(target, appName);
		 Document doc =XmlHelper.parsseDocument(configFilepath);
		 // find Datasource module node
		 Element dsModule = XmlHelper.findElement(doc.getDocumentElement(),
				 MODULE_NAME, NAME_ATTRIBUTE, DATASOURCE_CONFIG_VALUE);
		 // Unlike saveAppDatasource, this path throws without logging first.
		 if (dsModule == null) {
			 throw new Exception("cann't find datasource module in "+configFilepath + " config files!");
		 }

		 // 删除现有的数据源定义
		 Element oldDsNode = XmlHelper.findElement(dsModule, GROUP_NAME, NAME_ATTRIBUTE, dsName);
		 if (oldDsNode != null) {
			 dsModule.removeChild(oldDsNode);
		 }

		 // save modified configure
		 XmlHelper.saveDocument(doc, configFilepath);
	 }

	 /**
	  * Levels accepted by updateServerLogLevel. Input is upper-cased before the lookup, so debug
	  * and Debug both match DEBUG.
	  */
	 private static final Set<String> validLevels = new HashSet<String>();
	 static {
		 validLevels.add("DEBUG");
		 validLevels.add("INFO");
		 validLevels.add("WARN");
		 validLevels.add("ERROR");
		 validLevels.add("FATAL");
		 validLevels.add("ALL");
		 validLevels.add("OFF");
	 }


	 /**
	  * A null level fails at toUpperCase. One level is applied to every category at once, never
	  * per category.
	  */
	 public static void updateServerLogLevel(String level) throws Exception {
		level = level.toUpperCase();
		if(!validLevels.contains(level)) {
			throw new IllegalArgumentException(level + " is not valid debug level");
		}

		String logFilepath = ServerContext.getInstance().getServerHome() + "/config/log4j_eos.xml";
		// A missing file is reported before parsing, as a FileNotFoundException naming the full
		// path.
		if(!(new File(logFilepath)).exists()) {
			throw new FileNotFoundException(logFilepath + " not found.");
		}
		org.w3c.dom.Document doc = XmlHelper.parsseDocument(logFilepath);
		List<org.w3c.dom.Element> categories = XmlHelper.findElements(doc.getDocumentElement(), "category");
		for(org.w3c.dom.Element elem : categories) {
			// Each category is expected to have a priority child, whose value attribute is
			// overwritten with the new level.
			org.w3c.dom.Element priority = XmlHelper.findElement(elem, "priority");
			priority.setAttribute("value", level);
		}
		// Saved before LogFactory.register, so the file it receives already holds the new level.
		XmlHelper.saveDocument(doc, logFilepath, "UTF-8");
		LogFactory.register(logFilepath);
	 }


}
