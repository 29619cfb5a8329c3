/*
 * Builds and removes per-server or per-group directory trees under a home path, and packs
 * deployable content into zip files. Paths come from the home given to getInstance:
 * base/template.server or base/template.group is copied into domain/servers/<name> or
 * domain/groups/<name> with Ant tasks. exportEosHome builds a complete home for a single
 * "localserver" in a timestamped temp tree, rewriting its config, deploy info, security channels
 * and admin connection properties, then zips it. exportAppsForDeploy packs only the named
 * applications. Both exports read files from ServerContext's server home, while
 * ContributionBuilder is created from getEosHome(), and both delete their temp tree in a finally
 * block.
 */
package com.peldelia.system.impl.helper;

import com.allavan.system.ServerContext;
import com.allavan.system.TargetEnv;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.group.mbean.GroupModel;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.ext.system.config.SecurityChannelConfig;
import com.peldelia.ext.system.config.ServerConfig;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.ext.system.helper.SystemHelper;
import com.peldelia.system.impl.deploy.DeployInfoManager;
import com.peldelia.system.impl.deploy.DomainManager;
import com.peldelia.system.impl.deploy.ServerDeployInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Mkdir;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.FilterSet;

/**
 * Server or Group File Content Builer.
 * 
 * 
 */
public class TargetEnvBuilder {

	/**
	 * One logger shared by all instances.
	 */
	protected static Logger log = LogFactory.getLogger(TargetEnvBuilder.class);

	/**
	 * The directory constants below are relative paths; they are joined to eosHome with "/".
	 */
	public static final String BASE_DIR = "base";
	public static final String SERVER_ROOT_DIR = "domain/servers";
	public static final String GROUP_ROOT_DIR = "domain/groups";
	public static final String TEMPLATE_SERVER_DIR = "template.server";
	public static final String TEMPLATE_GROUP_DIR = "template.group";

	/**
	 * Root for getBaseDir and getTargetHome; until setEosHome is called, string concatenation
	 * makes those paths start with "null/".
	 */
	private String eosHome;

	/**
	 * Package-private, so callers outside the package go through getInstance.
	 */
	TargetEnvBuilder() {

	}

	/**
	 * Returns a new builder on each call; nothing is cached or shared between calls.
	 */
	public static TargetEnvBuilder getInstance(String eosHome) {
		TargetEnvBuilder builder = new TargetEnvBuilder();
		builder.setEosHome(eosHome);
		return builder;
	}

	public String getEosHome() {
		return eosHome;
	}

	public void setEosHome(String eosHome) {
		this.eosHome = eosHome;
	}

	public String getBaseDir() {
		return getEosHome() + "/" + BASE_DIR;
	}

	/**
	 * Example: with home "/srv/h" and isGroup true, the result is "/srv/h/base/template.group".
	 */
	public String getTargetTemplateDir(boolean isGroup) {
		String templateDir = null;
		if (isGroup) {
			templateDir = getBaseDir() + "/" + TEMPLATE_GROUP_DIR;
		} else {
			templateDir = getBaseDir() + "/" + TEMPLATE_SERVER_DIR;
		}

		return templateDir;
	}

	/**
	 * Example: a group named "g1" under home "/srv/h" maps to "/srv/h/domain/groups/g1"; a server
	 * with the same name maps under domain/servers instead.
	 */
	public String getTargetHome(TargetEnv target) {
		String home = null;
		if (target.isGroup()) {
			home = getEosHome() + "/" + GROUP_ROOT_DIR + "/" + target.getName();
		} else {
			home = getEosHome() + "/" + SERVER_ROOT_DIR + "/" + target.getName();
		}

		return home;
	}

	/**
	 * 创建Server或Group下的目录.
	 * 
	 * @param target
	 */
	public void createTargetDir(TargetEnv target) {
		File targetDir = new File(getTargetHome(target));
		String templateDir = getTargetTemplateDir(target.isGroup());

		// Ant tasks need a Project set before execute; one Project is shared by all three tasks
		// here.
		Project project = new Project();

		// Make target dir.
		Mkdir mkdir = new Mkdir();
		mkdir.setProject(project);
		mkdir.setDir(targetDir);
		// Ant's Mkdir also creates missing parent directories and does nothing if the directory
		// already exists.
		mkdir.execute();

		// Copy xml files.
		Copy copy = new Copy();
		// Overwrite is on, so running this again on an existing target replaces its XML files with
		// freshly filtered template copies.
		copy.setProject(project);
		copy.setTodir(targetDir);
		copy.setOverwrite(true);
		FileSet fileSet = new FileSet();
		fileSet.setDir(new File(templateDir));
		fileSet.setIncludes("**/*.xml");
		copy.addFileset(fileSet);
		// The filter set replaces the token @targetName@ in the copied XML with the target's name,
		// read and written as UTF-8.
		FilterSet filter = copy.createFilterSet();
		filter.addFilter("targetName", target.getName());
		copy.setEncoding("UTF-8");
		copy.execute();

		// Copy other files and dirs.
		copy = new Copy();
		// Non-XML files are copied in a second pass without filters, so binary content is not put
		// through token replacement; without overwrite, Ant copies a file only when the source is
		// newer.
		copy.setProject(project);
		copy.setTodir(targetDir);
		fileSet = new FileSet();
		fileSet.setDir(new File(templateDir));
		fileSet.setExcludes("**/*.xml");
		copy.addFileset(fileSet);
		copy.execute();
	}

	/**
	 * 删除Server或Group下的目录.
	 * 
	 * @param target
	 */
	public void removeTargetDir(TargetEnv target) {
		Project project = new Project();
		// Ant's Delete removes the target home recursively, including any files added after
		// creation.
		Delete delete = new Delete();
		delete.setProject(project);
		delete.setDir(new File(getTargetHome(target)));

		delete.execute();
	}

	/**
	 * Checks only that the path exists, not that it is a directory.
	 */
	public boolean existsTargetHome(TargetEnv target) {
		File targetHome = new File(getTargetHome(target));
		return targetHome.exists();
	}

	/**
	 * 为指定的Server或Group导出一个已部署的组成Local Server的eosHome.
	 * 
	 * @param target
	 * @param toDir
	 */
	public String exportEosHome(TargetEnv target, String toDir) throws Exception {
		SystemHelper helper = SystemHelper.getInstance();
		ServerContext context = ServerContext.getInstance();

		String eosHome = context.getServerHome();
		// The millisecond timestamp keeps this export's temp tree apart from earlier ones; the zip
		// is built from the eosserver subfolder only.
		String tmpDir = helper.getTempDir() + "/eoshome" + System.currentTimeMillis();
		String tmpHomeDir = tmpDir + "/eosserver";
		FileHelper.mkdir(tmpHomeDir);
		log.debug("Create tmp eosHome dir " + tmpHomeDir);

		// This timestamp comes from a separate clock read, so it can differ from the temp
		// directory's suffix.
		String toFile = toDir + "/eosHome" + System.currentTimeMillis() + ".zip";

		try {
			// 拷贝脚本文件
			log.debug("Copy base/scripts files to tmp eosHome");
			FileHelper.copyAllFilesToDir(eosHome + "/" + BASE_DIR, tmpHomeDir + "/" + BASE_DIR, true);
			FileHelper.copyAllFilesToDir(eosHome + "/scripts", tmpHomeDir + "/scripts", true);

			// Created empty so the packed home has these folders; tmp later receives
			// config.properties.
			FileHelper.mkdir(tmpHomeDir + "/logs");
			FileHelper.mkdir(tmpHomeDir + "/tmp");

			// 拷贝配置文件
			String tmpConfigDir = tmpHomeDir + "/config";
			FileHelper.mkdir(tmpConfigDir);

			// 拷贝log4j_eos.xml
			FileHelper.copyFileToDir(eosHome + "/config/log4j_eos.xml", tmpConfigDir);
			log.debug("Copy config/log4j_eos.xml");

			// 拷贝修改config.xml
			log.debug("Write config/config.xml");
			// The config is pointed at loopback with JNDI and admin ports 0, and takes its type
			// and version from the target; only server targets get a managed server name, so the
			// cast relies on non-group targets being ServerModel.
			ServerConfig tmpConfig = ServerConfig.getInstance();
			tmpConfig.setLocalIP("127.0.0.1");
			if (!target.isGroup()) {
				tmpConfig.setManagedServerName(((ServerModel) target).getName());
			}
			tmpConfig.setAppServerType(target.getType());
			tmpConfig.setAppServerVersion(target.getVersion());
			tmpConfig.setJndiPort(0);
			tmpConfig.setAdminPort(0);

			// Every listed attribute is removed before the admin server address is set and the
			// config is saved.
			for (String attrName : tmpConfig.listAttributeNames()) {
				tmpConfig.removeAttribute(attrName);
			}

			tmpConfig.setAdminServerIP(DomainManager.getCurrentServer().getIp());
			tmpConfig.setAdminServerPort(DomainManager.getCurrentServer().getAdminPort());

			tmpConfig.save(tmpConfigDir);

			// 拷贝修改deploy.xml
			log.debug("Write config/deploy.xml");
			// Named "localserver" and persisted into the temp config directory, per the log
			// message as deploy.xml.
			ServerDeployInfo tmpServerInfo = new ServerDeployInfo("localserver", tmpConfigDir);

			// System applications are skipped. Each remaining model is set to deploy status 1 with
			// config time 0, no startup or stop time and started false, and these same reset
			// objects are reused in the later working-dir loop.
			List<ApplicationModel> appsInTarget = DeployInfoManager.getApplications(target, true);
			for (ApplicationModel app : appsInTarget) {
				// 过滤掉系统应用
				if (app.isSystem()) {
					continue;
				}
				app.setDeployStatus(1);
				app.setConfigTime(0L);
				app.setStartupTime(null);
				app.setStopTime(null);
				app.setStarted(false);

				tmpServerInfo.addApplication(app);
			}

			tmpServerInfo.persist();

			// 拷贝channels-security.xml
			log.debug("Write config/channels-security.xml");
			SecurityChannelConfig secConf = SecurityChannelConfig
					.load(eosHome + "/config/channels-security.xml");
			// Loaded from the live home, cleared, then saved only into the temp config directory.
			secConf.clear();
			secConf.save(tmpConfigDir + "/" + "channels-security.xml");

			// 拷贝domain.xml
			String tmpDomainDir = tmpHomeDir + "/domain";
			FileHelper.copyFileToDir(eosHome + "/domain/" + "domain.xml",
					tmpDomainDir);
			// The packed home carries the domain file as domain_managed.xml, not domain.xml.
			FileHelper.rename(tmpDomainDir + "/" + "domain.xml", tmpDomainDir
					+ "/" + "domain_managed.xml");

			// 拷贝primetonlicense.xml、version.properties等文件
			log.debug("Copy primetonlicense.xml and version.properties");
			FileHelper.copyFileToDir(eosHome + "/primetonlicense.xml", tmpHomeDir);
			FileHelper.copyFileToDir(eosHome + "/version.properties", tmpHomeDir);

			//拷贝其它properties文件
			log.debug("Copy BuildLog.properties");
			// The filter takes only regular files ending in ".properties" directly in the home
			// root, with no recursion.
			File[] propFiles = new File(eosHome).listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isFile() && pathname.getName().endsWith(".properties")) {
						return true;
					}
					return false;
				}
			});

			// listFiles returns null if the home is not a readable directory, so this guard keeps
			// that case from throwing.
			if (propFiles != null && propFiles.length > 0) {
				for (File propFile : propFiles) {
					FileHelper.copyFileToDir(propFile.getAbsolutePath(), tmpHomeDir);
				}
			}

			// 处理应用和模块的配置、ECOR、Web内容等
			String repositoryDir = helper.getTargetRepositoryDir(target) + "/applications";

			// 创建domain目录
			FileHelper.mkdir(tmpHomeDir + "/domain/groups");
			// Creates the localserver directory with its parent domain/servers; domain/groups
			// stays empty.
			FileHelper.mkdir(tmpHomeDir + "/domain/servers/" + "localserver");

			String tmpRepositoryDir = tmpHomeDir + "/domain/servers/localserver/applications";
			FileHelper.mkdir(tmpRepositoryDir);

			// 写deploy.xml的配置
			ServerDeployInfo newServerInfo = new ServerDeployInfo("localserver",
					tmpHomeDir + "/domain/servers/" + "localserver");
			// This second deploy info gets no applications before persist, unlike tmpServerInfo
			// above.
			newServerInfo.persist();

			//merge和copy ecor、contribution到working目录
			log.debug("Build localserver repository");

			FileHelper.mkdir(tmpHomeDir + "/working");
			ContributionBuilder builder = ContributionBuilder.getInstance(getEosHome());
			String serverType = context.getAppServerType();

			// Second pass over the same list, again skipping system applications, to fill
			// working/<app> for each one.
			for (ApplicationModel app : appsInTarget) {
				// 过滤掉系统应用
				if (app.isSystem()) {
					continue;
				}

				String appName = app.getName();
				// 创建working目录
				builder.createAppWorkingDir(tmpHomeDir, appName);

				// 拷贝ECORS和ContributeDefs的配置文件
				String repConfigDir = repositoryDir + "/" + appName + "/" + "config";
				// Repository config is copied first and then merged with the live home's config,
				// so the merge sees the repository files in place.
				String tmpWorkingConfigDir = tmpHomeDir + "/working/" + appName + "/" + "config";
				FileHelper.copyAllFilesToDir(repConfigDir, tmpWorkingConfigDir, true);

				// 合并配置文件
				builder.copyAndReplaceConfigFile(eosHome, tmpWorkingConfigDir, appName);

				// 取得应用的仓库路径
				String appHome = helper.getAppRepositoryDir(target, appName);

				String tmpEarDir = null;
				String tmpWarDir = null;
				// Example for app "crm": on tomcat the war directory is tmpDir/crm.war; otherwise
				// it is tmpDir/crm.ear/crm.war. Both lie outside tmpHomeDir, so they are not
				// zipped and are removed with tmpDir.
				if (serverType.equals("tomcat")) {
					tmpEarDir = tmpDir + "/" + appName + ".war";
					tmpWarDir = tmpEarDir;
				} else {
					tmpEarDir = tmpDir + "/" + appName + ".ear";
					tmpWarDir = tmpEarDir + "/" + appName + ".war";
				}

				log.debug("Deploy contributions of " + appName);
				builder.deployAllContributionsToWorkingDir(tmpHomeDir, app, appHome, tmpWarDir);
			}

			//拷贝tmp/config.properties设置托管配置
			Properties props = new Properties();
			// These values come from ServerContext, while config.xml above took its admin address
			// from DomainManager's current server.
			props.setProperty("adminServerIP", ServerContext.getInstance().getLocalIP());
			props.setProperty("adminServerPort", new Integer(
					ServerContext.getInstance().getAdminPort()).toString());

			StringBuffer strBuf = new StringBuffer();
			if (target.isGroup()) {
				GroupModel group = DomainManager.getGroup(target.getName());
				for (ServerModel server : group.getServers()) {
					strBuf.append(server.getName()).append(",").append(server.getIp())
							.append(";");
				}

				String str = strBuf.toString();
				if (str.length() > 0) {
					props.setProperty("managedServerName",
							str.substring(0, str.length() - 1));
				}
			} else {
				ServerModel server = DomainManager.getServer(target.getName());
				strBuf.append(server.getName()).append(",").append(server.getIp());

				props.setProperty("managedServerName", strBuf.toString());
			}

			String tmpConfigPath = tmpHomeDir + "/tmp/config.properties";
			// Written into the temp home's tmp folder so it ends up inside the zip.
			FileOutputStream fos = new FileOutputStream(tmpConfigPath);
			props.store(fos, null);
			fos.close();

			// pack to a zip file
			log.debug("Pack eosHome to " + toFile);
			// Zipping must finish here, before the finally block deletes its source tree.
			FileHelper.zip(toFile, tmpHomeDir);
		} catch (Exception e) {
			throw e;
		} finally {
			// Remove temporarily directory.
			log.debug("Remove tmp dir " + tmpDir);
			// Runs on success and on failure; on failure the exception propagates and no zip path
			// is returned.
			FileHelper.rmdirCascade(tmpDir);
		}

		return toFile;
	}
	
	/**
	 * 导出指定应用的部署内容并打包为zip文件.
	 * @param target
	 * @param toDir
	 * @param appNames
	 * @return
	 * @throws Exception
	 */
	public String exportAppsForDeploy(TargetEnv target, String toDir, String[] appNames) throws Exception {
		// Unlike exportEosHome, the temp home holds only config/deploy.xml and working content,
		// with no base, scripts, domain or properties files.
		SystemHelper helper = SystemHelper.getInstance();
		ServerContext context = ServerContext.getInstance();

		String eosHome = context.getServerHome();
		String tmpDir = helper.getTempDir() + "/eoshome" + System.currentTimeMillis();
		String tmpHomeDir = tmpDir + "/eosserver";
		FileHelper.mkdir(tmpHomeDir);
		log.debug("Create tmp eosHome dir " + tmpHomeDir);

		String toFile = toDir + "/deployapps" + System.currentTimeMillis() + ".zip";

		try {
			String tmpConfigDir = tmpHomeDir + "/config";
			FileHelper.mkdir(tmpConfigDir);
			
			// 拷贝修改deploy.xml
			log.debug("Write config/deploy.xml");
			ServerDeployInfo tmpServerInfo = new ServerDeployInfo("localserver", tmpConfigDir);
			
			List<ApplicationModel> addApps = new ArrayList<ApplicationModel>();
			
			// The order of addApps follows appNames; a name with no matching application adds
			// nothing, and there is no system-application filter here.
			for (String aName : appNames) {
				List<ApplicationModel> appsInTarget = DeployInfoManager.getApplications(target, true);
				for (ApplicationModel app : appsInTarget) {
					//寻找指定应用
					if(!app.getName().equals(aName)){
						continue;
					}
					
					app.setDeployStatus(1);
					app.setConfigTime(0L);
					app.setStartupTime(null);
					app.setStopTime(null);
					app.setStarted(false);
					
					tmpServerInfo.addApplication(app);
					addApps.add(app);
					// Stops at the first application whose name matches.
					break;
				}
			}
			
			tmpServerInfo.persist();
			
			FileHelper.mkdir(tmpHomeDir + "/working");
			ContributionBuilder builder = ContributionBuilder.getInstance(getEosHome());
			String serverType = context.getAppServerType();
			
			// 处理应用和模块的配置、ECOR、Web内容等
			String repositoryDir = helper.getTargetRepositoryDir(target) + "/applications";
			
			// Same per-application steps as in exportEosHome: create the working dir, copy and
			// merge repository config, then deploy contributions.
			for (ApplicationModel app : addApps) {
				String appName = app.getName();
				// 创建working目录
				builder.createAppWorkingDir(tmpHomeDir, appName);
				
				// 拷贝ECORS和ContributeDefs的配置文件
				String tmpWorkingConfigDir = tmpHomeDir + "/working/" + appName + "/" + "config";
				String repConfigDir = repositoryDir + "/" + appName + "/" + "config";
				FileHelper.copyAllFilesToDir(repConfigDir, tmpWorkingConfigDir, true);
				
				// 合并配置文件
				builder.copyAndReplaceConfigFile(eosHome, tmpWorkingConfigDir, appName);
				
				// 取得应用的仓库路径
				String appHome = helper.getAppRepositoryDir(target, appName);

				String tmpEarPath = null;
				String tmpWarDir = null;
				// Same layout choice as in exportEosHome: on tomcat the war directory is
				// tmpDir/<app>.war, otherwise tmpDir/<app>.ear/<app>.war.
				if (serverType.equals("tomcat")) {
					tmpEarPath = tmpDir + "/" + appName + ".war";
					tmpWarDir = tmpEarPath;
				} else {
					tmpEarPath = tmpDir + "/" + appName + ".ear";
					tmpWarDir = tmpEarPath + "/" + appName + ".war";
				}
				
				log.debug("Deploy contributions of " + appName);
				builder.deployAllContributionsToWorkingDir(tmpHomeDir, app, appHome, tmpWarDir);
			}
			
			// pack to a zip file
			log.debug("Pack eosHome to " + toFile);
			// The zip must be written before the finally block removes tmpDir.
			FileHelper.zip(toFile, tmpHomeDir);
		} catch (Exception e) {
			throw e;
		} finally {
			// Remove temporarily directory.
			log.debug("Remove tmp dir " + tmpDir);
			// Removes the whole temp tree, including the ear or war staging directories outside
			// tmpHomeDir.
			FileHelper.rmdirCascade(tmpDir);
		}
		
		return toFile;
	}

}
