/*
 * Builds file-system locations under an EOS home directory, such as working, domain repository,
 * scripts, temp and lock paths. It also builds application server deployment directories from the
 * loaded server configuration. The getInstance factories cache one instance per home path in a
 * static map, set the EOS_HOME system property and load ServerConfig; in embedded mode nothing is
 * loaded or cached. Most path methods only build strings and chain one another: getWarDir calls
 * getEarDir, which calls getAppDeployDir, and all of them depend on the server type held in
 * config. isRunning combines the lock file with a probe of the admin port.
 */
package com.peldelia.ext.system.helper;

import com.allavan.system.ServerContext;
import com.allavan.system.TargetEnv;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.system.config.ServerConfig;
import com.peldelia.system.impl.deploy.client.DeployClient;
import com.peldelia.system.impl.deploy.client.DeployClientFactory;

import java.io.File;
import java.io.Serializable;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

/**
 * 资源地址辅助操作类。
 * 根据EOS_HOME提供缺省地址操作，同时提供一些其他帮助方法。
 * 
 */
public final class SystemHelper implements Serializable {
	
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -5064931365515454512L;
	
	private static Logger log = LogFactory.getLogger(SystemHelper.class);
	
	private String eosHome;
	/**
	 * Loaded by the getInstance factories outside embedded mode; the deploy, ear and war directory
	 * methods read the server type and home attributes from it.
	 */
	private ServerConfig config;
	/**
	 * Cache keyed by EOS home path; clear replaces it with an empty map.
	 */
	private static Map<String, SystemHelper> instances = new HashMap<String, SystemHelper>(1);
	
	private SystemHelper(String eosHome){
		this.eosHome = eosHome;
	}
	
	/**
	 * Returns the cached instance for this home if there is one. Otherwise it builds an instance,
	 * sets EOS_HOME and, outside embedded mode, loads the config and caches the instance. If that
	 * fails, the error is logged and the instance is still returned, uncached and possibly without
	 * config.
	 */
	public static SystemHelper getInstance(String eosHome){
		SystemHelper instance = instances.get(eosHome);
		if(instance != null){
			return instance;
		}
		
		instance = new SystemHelper(eosHome);
		try{
			//set the system property EOS_HOME on the fly.
			System.setProperty("EOS_HOME", eosHome);
			// In embedded mode the instance is neither configured nor cached, so each call builds
			// a new one.
			if(! ServerContext.getInstance().isEmbedded()){
				instance.config = ServerConfig.load(eosHome);
				instances.put(eosHome, instance);
			}
		}catch(Exception e){
			log.error(e);			
		}
		return instance;		
	}
	
	/**
	 * Behaves like getInstance(String) except that a failure is logged only as a warning with its
	 * message.
	 */
	public static SystemHelper getInstanceIgnorError(String eosHome){
		SystemHelper instance = instances.get(eosHome);
		if(instance != null){
			return instance;
		}
		
		instance = new SystemHelper(eosHome);
		try{
			//set the system property EOS_HOME on the fly.
			System.setProperty("EOS_HOME", eosHome);
			if(! ServerContext.getInstance().isEmbedded()){
				instance.config = ServerConfig.load(eosHome);
				instances.put(eosHome, instance);
			}
		}catch(Exception e){
			log.warn(e.getMessage());			
		}
		return instance;		
	}
	
	public static SystemHelper getInstance(){
		// The home comes from ServerContext; when it is null or blank, e.g. "  ", the error is
		// logged and null is returned.
		String eosHome = ServerContext.getInstance().getEosHome();
		if (eosHome == null || eosHome.trim().length() == 0) {
			log.error("EOS_HOME enviorment parameter not specified.");
			return null;
		}
		
		return getInstance(eosHome);		
	}
	
	
	/**
	 * 获取当前应用服务器的应用部署目录
	 * @return
	 */
	public String getAppDeployDir(){
	    // Each server type reads its home from a config attribute first, then from the system
	    // property of the same name. The home is made canonical, and if that fails the error is
	    // logged and the raw value kept; then the type's own subdirectory is appended. For
	    // example, tomcat with catalina.home /srv/tc gives /srv/tc/webapps, and an unknown type
	    // gives null.
	    String serverType = config.getAppServerType();
		//应用服务器为tomcat
		if(serverType.equals("tomcat")){
			String home = config.getAttribute("catalina.home");
			if (home == null)
				home = System.getProperty("catalina.home");
			try{
				home = new File(home).getCanonicalPath();
			}catch(Exception e){
				log.error(e);
			}
			return home + File.separator + "webapps";
		}
		//应用服务器为jboss
		else if(serverType.equals("jboss")){
			String home = config.getAttribute("jboss.home.dir");
			if (home == null)
				home = System.getProperty("jboss.home.dir");
			try{
				home = new File(home).getCanonicalPath();
			}catch(Exception e){
				log.error(e);
			}
			return home + File.separator + "server" + File.separator + "default" + File.separator + "deploy";
		}
		//应用服务器为weblogic
		else if(serverType.equals("weblogic")){
			
			String home = config.getAttribute("DOMAIN_HOME");
			if (home == null)
				home = System.getProperty("DOMAIN_HOME");
			try{
				home = new File(home).getCanonicalPath();
			}catch(Exception e){
				log.error(e);
			}
			return home + File.separator + "applications";
		}
		//应用服务器为websphere
		else if(serverType.equals("websphere")){
			String home = config.getAttribute("WAS_PROFILE_HOME");
			if (home == null)
				home = System.getProperty("WAS_PROFILE_HOME");
			try{
				home = new File(home).getCanonicalPath();
			}catch(Exception e){
				log.error(e);
			}
			
			 String sName = config.getAttribute("appServerName");
			if (sName == null)
				sName = System.getProperty("appServerName");
			 String cellName = config.getAttribute("WAS_CELL");
			if (cellName == null)
				cellName = System.getProperty("WAS_CELL");
			
			// websphere的部署目录由部署客户端提供
			DeployClient wsClient = DeployClientFactory.getDeployClient(serverType);
			return wsClient.getEarRootPath();
			
		}else{
		
			return null;	
		}
		
	}
	
	
	/**
	 * 获取EOS应用在特定中间件下的ear部署目录
	 * ----tomcat下为部署目录下应用名的目录
	 * ----其他应用服务器下为部署目录下的app.ear
	 * @param appName
	 * @return
	 */
	public String getEarDir(String appName){

		// Tomcat uses a directory named after the app; other servers use appName.ear. For example,
		// weblogic with app crm gives <DOMAIN_HOME>/applications/crm.ear.
		String serverType = config.getAppServerType();
		//应用服务器为tomcat
		if(serverType.equals("tomcat")){
			return getAppDeployDir() + File.separator + appName;
		}
		
		else{
			return getAppDeployDir() + File.separator + appName + ".ear";
		}
	}
	
	
	/**
	 * 获取指定应用的war部署目录
	 * @param appName
	 * @return
	 */
	public String getWarDir(String appName){
		// Outside Tomcat the war sits inside the ear, e.g. jboss with app crm gives
		// .../deploy/crm.ear/crm.war. Under Tomcat the war and ear directories are the same.
		String serverType = config.getAppServerType();
		//应用服务器为tomcat
		if(serverType.equals("tomcat")){
			
			return getEarDir(appName);
		}
		//应用服务器为jboss
		else if(serverType.equals("jboss")){
			return getEarDir(appName) + File.separator + appName + ".war";
		}
		//应用服务器为weblogic
		else if(serverType.equals("weblogic")){
			return getEarDir(appName) + File.separator + appName + ".war";
		}
		//应用服务器为websphere
		else if(serverType.equals("websphere")){
			return getEarDir(appName) + File.separator + appName + ".war";
		}else{
			
		return getEarDir(appName) + File.separator + appName + ".war";
		}	
	}
	
	
	public String getAppConfigWorkingDir(String applicationName){
		return getAppWorkingDir(applicationName) + File.separator + "config";
	}
	
	public String getAppLogDir(String applicationName){
		return getAppWorkingDir(applicationName) + File.separator + "logs";
	}
	
	public String getAppConfigRepositoryDir(String applicationName){
		// The overloads without a target use the server name "localserver".
		return getAppConfigRepositoryDir("localserver", applicationName);
	}
	
	public String getAppConfigRepositoryDir(String targetName, String applicationName){
		return getAppRepositoryDir(targetName, applicationName) + File.separator + "config";
	}
	
	public String getAppConfigRepositoryDir(TargetEnv target, String applicationName){
		return getAppRepositoryDir(target, applicationName) + File.separator + "config";
	}
	
	public String getContributionsWorkingDir(String applicationName){
		return getAppWorkingDir(applicationName) + File.separator + "work";
	}
	
	/**
	 * System and user contributions are kept apart in work/system and work/user under the app
	 * working directory.
	 */
	public String getContributionsWorkingDir(String applicationName, boolean isSystem){
		if(isSystem)
			return getAppWorkingDir(applicationName) + File.separator + "work" + File.separator + "system";
		else
			return getAppWorkingDir(applicationName) + File.separator + "work" + File.separator + "user";
	}
	
	public String getContributionsRepositoryDir(String applicationName){
		return getAppRepositoryDir(applicationName) + File.separator + "repositories";
	}
	
	public String getContributionsRepositoryDir(String applicationName, boolean isSystem){
		return getContributionsRepositoryDir("localserver", applicationName, isSystem);
	}
	
	public String getContributionsRepositoryDir(String targetName, String applicationName){
		return getAppRepositoryDir(targetName, applicationName) + File.separator + "repositories";
	}
	
	public String getContributionsRepositoryDir(String targetName, String applicationName, boolean isSystem){
		if(isSystem)
			return getContributionsRepositoryDir(targetName, applicationName) + File.separator + "system";
		else
			return getContributionsRepositoryDir(targetName, applicationName) + File.separator + "user";
	}
	
	public String getContributionsRepositoryDir(TargetEnv target, String applicationName){
		return getAppRepositoryDir(target, applicationName) + File.separator + "repositories";
	}
	
	public String getContributionsRepositoryDir(TargetEnv target, String applicationName, boolean isSystem){
		if(isSystem)
			return getContributionsRepositoryDir(target, applicationName) + File.separator + "system";
		else
			return getContributionsRepositoryDir(target, applicationName) + File.separator + "user";
	}
	
	public String getContributionWorkingDir(String applicationName, String contributionName, boolean isSystem){
		return getContributionsWorkingDir(applicationName, isSystem) + File.separator + contributionName;
	}
	
	public String getAppWorkingDir(String applicationName){
		// Embedded servers share one working directory, so the name is replaced by "default".
		// Otherwise home /opt/eos and app crm give /opt/eos/working/crm.
		if(ServerContext.getInstance().isEmbedded())
			applicationName = "default";
		
		return eosHome + File.separator + "working" + File.separator + applicationName;
	}
	
	public String getAppRepositoryDir(String applicationName){
		return getAppRepositoryDir("localserver", applicationName);
	}
	
	/**
	 * For example, target node1 and app crm give <home>/domain/servers/node1/applications/crm.
	 */
	public String getAppRepositoryDir(String targetName, String applicationName){
		return eosHome + File.separator + "domain" + File.separator + "servers" + File.separator + targetName + File.separator + "applications" + File.separator + applicationName;
	}
	
	public String getAppRepositoryDir(TargetEnv target, String applicationName){
		// Unlike the name-based overload, a group target resolves under domain/groups instead of
		// domain/servers.
		if(target == null)
			throw new IllegalArgumentException("parameter target should not be null");
		else {
			return eosHome + File.separator + "domain" + File.separator + (target.isGroup() ? "groups" + File.separator + target.getName() : "servers" + File.separator + target.getName()) + File.separator + "applications" + File.separator + applicationName;
		}
	}
	
	public String getDBScriptDir(){
		return eosHome + File.separator + "scripts" + File.separator + "dbscripts";
	}
	
	/**
	 * 返回目标(目标节点/分组)的根目录
	 * @param target
	 * @return
	 */
	public String getTargetRepositoryDir(TargetEnv target){
		if(target.isGroup())
			return eosHome + File.separator + "domain" + File.separator + "groups" + File.separator + target.getName();
		
		return eosHome + File.separator + "domain" + File.separator + "servers" + File.separator + target.getName();
	}
	
	public String getTempDir(){
		// Calls FileHelper.mkdir when the directory is absent, before returning the path.
		String tmpPath = eosHome + "/tmp";
		File tmpFile = new File(tmpPath);
		if(! tmpFile.exists()){
			FileHelper.mkdir(tmpFile);
		}

		return tmpPath;
	}

	/**
	 * Drops every cached instance, so the next getInstance call for a home builds it and loads its
	 * config again.
	 */
	public static void clear() {
		//Attension: Synchronize issue here.
		instances = new HashMap<String, SystemHelper>(1); 
	}
	
	/**
	 * The lock file is <home>/working/eos.lock; isRunning checks it and may delete it.
	 */
	public File getEOSLockFile() {
		return new File(eosHome + File.separator + "working" + File.separator + "eos.lock");
	}
	
	/**
	 * 简单地判断EOS Server是否正在运行中：运行锁文件存在且管理端口已被占用时视为运行中。
	 * 若锁文件存在但管理端口空闲，则删除锁文件。
	 * @return 是否正在运行中
	 */
	public boolean isRunning() {
		File lockFile = getEOSLockFile();
		// Without a lock file the server counts as not running, and the port is not probed.
		if(! lockFile.exists())
			return false;
		
		// The config is loaded afresh via ServerConfig.load here instead of being read from the
		// instance field.
		ServerConfig config = ServerConfig.load(eosHome);
		int adminPort = config.getAdminPort();
		try{			
			// Binding succeeds only when the admin port is free, which means the lock is stale, so
			// it is deleted. Any exception, including a bind failure because the port is taken,
			// counts as running.
			ServerSocket socket = new ServerSocket(adminPort);
			socket.close();
			lockFile.delete();
			return false; //lock file exists, but eos is not running
		}catch(Exception e){
			return true;
		}
	}
	
	public static void main(String args[]) throws Exception{
		String eosHome = null;
		// The home comes from the first argument and otherwise falls back to a fixed default path.
		if(args.length > 0){
			eosHome = args[0];
		}
		if(eosHome == null)
			eosHome = "f:\\primeton\\eosserver";
		
		SystemHelper syshp = SystemHelper.getInstance(eosHome);
		System.out.println("Running: " + syshp.isRunning());
	}
}
