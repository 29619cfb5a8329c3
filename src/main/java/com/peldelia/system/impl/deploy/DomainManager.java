/*
 * Holds the domain topology, meaning the servers and groups of a management domain, in one static
 * DomainModel. It loads that model from XML files or from an admin server over RMI, and writes it
 * back through XStream after each change. init must run first. It builds currentServer from
 * ServerContext, then either reads domain.xml (admin startup) or asks the admin server for the
 * domain and falls back to domain_managed.xml (managed startup). Most lookups return clones, while
 * the synchronized add, update and delete methods change the live model from getActualDomain and
 * then persist it. Application deploy state is adjusted through DeployInfoManager when servers
 * join or leave groups.
 */
package com.peldelia.system.impl.deploy;

import com.allavan.system.ServerContext;
import com.allavan.system.TargetEnv;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.domain.mbean.DomainModel;
import com.allavan.system.exception.CommonException;
import com.allavan.system.exception.DuplicatedResourceException;
import com.allavan.system.exception.IllegalOperationException;
import com.allavan.system.exception.InvalidResourceNameException;
import com.allavan.system.exception.RemoteConnectException;
import com.allavan.system.exception.ResourceDeleteException;
import com.allavan.system.exception.ResourceLoadException;
import com.allavan.system.exception.ResourceNotFoundException;
import com.allavan.system.exception.ResourcePersistException;
import com.allavan.system.exception.ResourceSynchronizeException;
import com.allavan.system.group.mbean.GroupModel;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.server.mbean.ServerModel;
import com.allavan.system.utility.FileUtil;
import com.allavan.system.utility.NetUtil;
import com.peldelia.ext.common.l7e.ImprimaturMgr;
import com.peldelia.ext.system.config.OptionsConfig;
import com.peldelia.ext.system.config.ServerConfig;
import com.peldelia.ext.system.config.SupportInfo;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.ext.system.helper.SystemHelper;
import com.peldelia.ext.system.management.RmiService;
import com.peldelia.system.impl.deploy.client.DeployClient;
import com.peldelia.system.impl.deploy.client.DeployClientFactory;
import com.peldelia.system.impl.helper.FileTypeHelper;
import com.peldelia.system.impl.helper.TargetEnvBuilder;
import com.peldelia.system.impl.helper.xstream.TimestampsConvertor;
import com.peldelia.system.impl.rmi.DomainRMIServiceImpl;
import com.peldelia.system.impl.rmi.IDomainRMIService;
import com.peldelia.system.impl.rmi.RemoteServiceFactory;
import com.peldelia.system.impl.service.SynchronizingService;
import com.peldelia.system.impl.service.SystemMBeanService;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DomainManager {

	private static Logger log = LogFactory.getLogger(DomainManager.class);

	/**
	 * The live shared model. It is null until init or getActualDomain loads it, and clearDomain
	 * resets it to null.
	 */
	private static DomainModel domain;

	/**
	 * The trimmed server home used by the last init. init(false) compares it with the current home
	 * to decide whether a reload can be skipped.
	 */
	private static String eosHome = null;

	/**
	 * This process's own server, built from ServerContext in init. getServer returns it for
	 * "localserver", and the list methods add it when it is the admin server.
	 */
	private static ServerModel currentServer;

	/**
	 * Always a full reload: every cached configuration is cleared before the domain is read again.
	 */
	public static void init() throws Exception {
		init(true);
	}

	/**
	 * With reload=false and a domain already loaded for the same trimmed home, the method returns
	 * before currentServer or the domain is rebuilt. Any other case rebuilds both.
	 */
	public static void init(boolean reload) throws Exception {
		if (reload) {
			// Runs before ServerContext.getInstance() below, so the home, mode and addresses are
			// read from the context after its clear() call.
			clearDomain();
		}
		ServerContext context = ServerContext.getInstance();
		String home = context.getServerHome();
		if (home == null) {
			throw new CommonException("EOS_HOME enviorment parameter not set.");
		}
		if (!reload && domain != null && eosHome.equals(home.trim())) {
			return;
		}
		eosHome = home.trim();
		int startupMode = context.getStartupMode();
		String serverName = ServerContext.getInstance().getServerName();
		// currentServer must exist before either mode initializer runs: admin mode sets its admin
		// flag, and the managed path sends a clone of it to the admin server.
		DomainManager.currentServer = new ServerModel(serverName);
		DomainManager.currentServer.setIp(context.getLocalIP());
		DomainManager.currentServer.setType(context.getAppServerType());
		DomainManager.currentServer.setVersion(context.getAppServerVersion());
		DomainManager.currentServer.setJndiPort(context.getJndiPort());
		DomainManager.currentServer.setAdminPort(context.getAdminPort());
		DomainManager.currentServer.setStartupTime(new Date());

		// startup mode 2: managed server
		if (startupMode == 2) {
			// Managed startup is refused unless ServerContext reports management mode.
			if (!ServerContext.getInstance().isManagementMode()) {
				throw new CommonException("Can not startup with managed server mode with a standalone eos server license.");
			}
			initWithManagedServerMode(eosHome);
		} else {
			initWithAdminServerMode(eosHome);
		}

		// getServer("localserver") returns currentServer itself. Any other name must be present in
		// the loaded domain, because the result is dereferenced here.
		ServerModel server = getServer(serverName);
		DomainManager.currentServer.setGroupName(server.getGroupName());
	}

	/**
	 * Drops the model and the current server and clears the deploy, context and configuration
	 * caches. The next getActualDomain call then reloads the domain lazily.
	 */
	public static void clearDomain() {
		domain = null;
		currentServer = null;
		DeployInfoManager.clearCache();
		ServerContext.clear();
		ServerConfig.clear();
		SystemHelper.clear();
		FileTypeHelper.clear();
		OptionsConfig.clear();
	}

	/**
	 * Embedded servers start from an empty DomainModel. Other servers read
	 * <home>/domain/domain.xml, which throws ResourceLoadException when the file is missing or
	 * cannot be parsed.
	 */
	private static void initWithAdminServerMode(String eosHome) {
		DomainManager.currentServer.setAdminServer(true);
		if (ServerContext.getInstance().isEmbedded()) {
			domain = new DomainModel();
		} else {
			domain = loadDomainByConf(eosHome);
			log.debug("Domain topology loaded successfully.");
			log.debug("Init domain topology from domain.xml config file");
		}
	}

	/**
	 * Prefers the admin server's copy and mirrors it to domain_managed.xml. When no domain service
	 * can be obtained, it falls back to that backup and checks this server's type and IP against
	 * it.
	 */
	private static void initWithManagedServerMode(String eosHome) throws Exception {
		ServerContext context = ServerContext.getInstance();
		DomainManager.currentServer.setAdminServer(false);
		try {
			// A missing RMI service yields null here, but an error raised by the remote getDomain
			// call is rethrown and aborts startup.
			domain = loadDomainFromAdminServer();
			if (domain != null) {
				log.info("Get EOS domain topology from admin server");
			}
		} catch (Exception e) {
			throw e;
		}
		if (domain == null) {
			// Only this offline path checks this server against the topology; the remote path
			// performs no such check here.
			domain = loadDomainByBakConf(eosHome);
			log.info("Can not connect to admin server, load domain from local backup file.");
			String localIP = context.getLocalIP();
			String serverName = context.getServerName();
			String serverType = context.getAppServerType();
			managedServerValidCheck(DomainManager.domain, serverType, serverName, localIP);
		} else {
			try {
				// Writes the admin server's answer to the local backup, so a later start without
				// the admin server has a file to read.
				domainPersist4ManagedServer();
				log.debug("Persist domain topology to backup file");
			} catch (Exception e) {
				throw new ResourcePersistException("domain topology", "domain.xml", "Failed to persist domain backup file", e);
			}
		}
	}

	/**
	 * An unknown name throws ResourceNotFoundException rather than returning false.
	 */
	public static boolean isActiveServer(String serverName) {
		ServerModel server = getServer(serverName);
		if (server == null) {
			throw new ResourceNotFoundException("server", serverName);
		}
		return server.isActive();
	}

	/**
	 * Returns sorted clones. When the domain has no server list, the result is an empty array,
	 * even on an admin server.
	 */
	public static ServerModel[] listServers() {
		if (getActualDomain().getServers() == null) {
			return new ServerModel[0];
		}
		List<ServerModel> list = new ArrayList<ServerModel>(3);
		// The admin server's own entry is taken from currentServer rather than from the domain's
		// server list.
		if (DomainManager.currentServer.isAdminServer()) {
			list.add(DomainManager.currentServer.clone());
		}
		if (getActualDomain().getServers() != null) {
			for (ServerModel server : getActualDomain().getServers()) {
				list.add(server.clone());
			}
		}
		return getSortedServers(list);
	}

	/**
	 * Unlike listServers, a missing standalone list still returns the admin server. Only servers
	 * with no group name are included.
	 */
	public static ServerModel[] listStandAloneServers() {
		List<ServerModel> list = new ArrayList<ServerModel>(5);
		if (DomainManager.currentServer.isAdminServer()) {
			list.add(DomainManager.currentServer.clone());
		}
		if (getActualDomain().getStandAloneServers() != null) {
			for (ServerModel server : getActualDomain().getStandAloneServers()) {
				if (server.getGroupName() == null) {
					list.add(server.clone());
				}
			}
		}
		return getSortedServers(list);
	}

	/**
	 * Returns clones of the groups in GroupModel's natural order, or an empty array when the
	 * domain has no group list.
	 */
	public static GroupModel[] listGroups() {
		if (getActualDomain().getGroups() == null) {
			return new GroupModel[0];
		}
		List<GroupModel> list = new ArrayList<GroupModel>(3);
		if (getActualDomain().getGroups() != null) {
			for (GroupModel group : getActualDomain().getGroups()) {
				list.add(group.clone());
			}
		}
		return getSortedGroups(list);
	}

	/**
	 * An unknown group, or a group with no server list, gives an empty array. The servers come
	 * from the group clone that getGroup returns.
	 */
	public static ServerModel[] listServersOfGroup(String groupName) {
		GroupModel group = getGroup(groupName);
		if (group == null || group.getServers() == null) {
			return new ServerModel[0];
		}
		return getSortedServers(group.getServers());
	}

	/**
	 * Returns null when the domain service cannot be obtained, either by exception or as a null
	 * result. Exceptions from getDomain propagate. A clone of currentServer identifies the caller.
	 */
	private static DomainModel loadDomainFromAdminServer() throws Exception {
		IDomainRMIService deployer;
		try {
			deployer = RemoteServiceFactory.getDomainService();
		} catch (Exception e) {
			return null;
		}
		if (deployer == null) {
			return null;
		}
		DomainModel domainR = null;
		try {
			ServerModel server = currentServer.clone();
			domainR = deployer.getDomain(server);
			return domainR;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Checks a server's type, name and IP against the currently loaded domain.
	 */
	public static void managedServerValidCheck(ServerModel server) {
		managedServerValidCheck(domain, server.getType(), server.getName(), server.getIp());
	}

	private static void managedServerValidCheck(DomainModel aDomain, String serverType, String serverName, String ip) {
		ServerModel server = aDomain.getServer(serverName);
		if (server == null && serverName.equals("localserver")) {
			server = DomainManager.currentServer;
		}
		// Keeps the caller's original value for the error messages, because ip is rewritten below.
		String oldIP = ip;
		if (server == null) {
			throw new ResourceNotFoundException("server", serverName);
		}
		if (!server.getType().equals(serverType)) {
			throw new IllegalArgumentException("server's type is not right");
		}
		String actIp = server.getIp();
		if (actIp.equals("localhost")) {
			actIp = "127.0.0.1";
		}
		if (ip.equals("localhost")) {
			ip = "127.0.0.1";
		}
		if (!(ip.equals(actIp))) {
			if (ip.equals("127.0.0.1")) {
				// 配置文件中为：127.0.0.1且Domain中为localhost IP
				try {
					ip = NetUtil.getLocalHostIPAddress();
				} catch (Exception e) {
				}
				if (!(actIp.equals(ip))) {
					throw new IllegalArgumentException("server's ip " + oldIP
							+ " is not right(Or managed server's binding IP address in eosserver/config.xml is invalid).It should be " + actIp);
				}
			} else {
				// 配置文件中为：localhost IP且Domain中为127.0.0.1
				if (!(actIp.equals("127.0.0.1"))) {
					throw new IllegalArgumentException("server's ip " + oldIP
							+ " is not right(Or managed server's binding IP address in eosserver/config.xml is invalid).It should be " + actIp);
				}
				try {
					actIp = NetUtil.getLocalHostIPAddress();
				} catch (Exception e) {
				}
				if (!(actIp.equals(ip))) {
					throw new IllegalArgumentException("server's ip " + oldIP
							+ " is not right(Or managed server's binding IP address in eosserver/config.xml is invalid).It should be " + actIp);
				}
			}
		}

	}

	/**
	 * Builds the XStream mapping that both reading and writing use. The three model classes are
	 * registered as allowed types and aliased to the element names eos-domain, server and group.
	 * The listed scalar fields become XML attributes. Each caller also registers
	 * TimestampsConvertor on the returned instance.
	 */
	private static XStream getDomainXStream() {
		XStream xstream = new XStream(new DomDriver());
		xstream.allowTypes(new Class[] { DomainModel.class, ServerModel.class, GroupModel.class });
		xstream.alias("eos-domain", DomainModel.class);
		xstream.alias("server", ServerModel.class);
		xstream.alias("group", GroupModel.class);
		xstream.useAttributeFor("heartBeatInterval", int.class);
		xstream.useAttributeFor("heartBeatTimes", int.class);
		xstream.useAttributeFor("synchronizingInterval", int.class);
		xstream.useAttributeFor("timestamp", long.class);
		xstream.useAttributeFor("name", String.class);
		xstream.useAttributeFor("serverType", String.class);
		xstream.useAttributeFor("isCluster", boolean.class);
		xstream.useAttributeFor("clusterAdminServerIP", String.class);
		xstream.useAttributeFor("clusterAdminServerPort", String.class);

		// The attributes from here on belong to server and group entries. useAttributeFor with a
		// field name and type applies to every class that has such a field.
		xstream.useAttributeFor("name", String.class);
		xstream.useAttributeFor("groupName", String.class);
		xstream.useAttributeFor("type", String.class);
		xstream.useAttributeFor("version", String.class);
		xstream.useAttributeFor("ip", String.class);
		xstream.useAttributeFor("adminPort", int.class);
		xstream.useAttributeFor("jndiPort", int.class);

		// These runtime values of ServerModel are not written to the XML and are not read back
		// from it.
		xstream.omitField(ServerModel.class, "isAdminServer");
		xstream.omitField(ServerModel.class, "startupTime");
		xstream.omitField(ServerModel.class, "stopTime");
		xstream.omitField(ServerModel.class, "lastActiveTime");
		return xstream;
	}

	/**
	 * Writes the live domain to <home>/domain/domain.xml.
	 */
	public static void domainPersist() {
		String eosHome = ServerContext.getInstance().getServerHome();
		DomainManager.domainPersist(getActualDomain(), eosHome + "/domain", "domain.xml");
	}

	/**
	 * Managed servers write their copy to domain_managed.xml, the file that loadDomainByBakConf
	 * reads.
	 */
	public static void domainPersist4ManagedServer() {
		domainPersist4ManagedServer(getActualDomain());
	}

	public static void domainPersist4ManagedServer(DomainModel adomain) {
		String eosHome = ServerContext.getInstance().getServerHome();
		DomainManager.domainPersist(adomain, eosHome + "/domain", "domain_managed.xml");
	}

	/**
	 * Synchronized on the class, so writes are serialised with the synchronized add, update and
	 * delete methods. A null domain is skipped. The method creates a missing directory, copies an
	 * existing file to <name>.bak and writes UTF-8 XML. Any failure becomes
	 * ResourcePersistException.
	 */
	private static synchronized void domainPersist(DomainModel adomain, String toDir, String configFilename) {
		if (adomain != null) {
			File toDirFile = new File(toDir);
			if (!toDirFile.exists()) {
				toDirFile.mkdirs();
			}
			String filename = toDir + "/" + configFilename;
			String bakFileName = toDir + "/" + configFilename + ".bak";
			try {
				// The .bak copy is the file that domainRestore puts back.
				if (new File(filename).exists()) {
					FileHelper.backupFile(filename, bakFileName);
				}
				XStream xstream = getDomainXStream();
				xstream.registerConverter(new TimestampsConvertor());
				// XStream's toXML emits no XML declaration, so one matching the UTF-8 write is
				// prepended.
				String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xstream.toXML(adomain);
				FileUtil.writeFile(xml, filename, "UTF-8");
			} catch (Exception e) {
				throw new ResourcePersistException("domain topology", "domain.xml", null, e);
			}
		}
	}

	/**
	 * Puts domain.xml.bak back as domain.xml and reloads the live model from it.
	 */
	public static void domainRestore() {
		String eosHome = ServerContext.getInstance().getServerHome();
		DomainManager.domainRestore(eosHome + "/domain", "domain.xml");
	}

	public static void domainRestore(String toDir, String configFilename) {
		String fileName = toDir + "/" + configFilename;
		String bakFileName = toDir + "/" + configFilename + ".bak";
		DomainManager.restoreTopology(fileName, bakFileName);
	}

	/**
	 * Always reloads from <home>/domain/domain.xml, whatever file was restored.
	 */
	private static synchronized void restoreTopology(String fileName, String bakFileName) {
		FileHelper.restoreFile(fileName, bakFileName);
		domain = loadDomainByConf(ServerContext.getInstance().getServerHome());
	}

	/**
	 * A missing file and any read or parse error both end as ResourceLoadException; the catch also
	 * rewraps the one thrown for a missing file. The finally block closes both streams and
	 * swallows any error, including the case where they were never opened.
	 */
	private static DomainModel loadDomain(String domainFilenpath) {
		DomainModel tmpDomain = null;
		XStream xstream = getDomainXStream();
		xstream.registerConverter(new TimestampsConvertor());
		FileInputStream ins = null;
		InputStreamReader reader = null;
		try {
			File domainFile = new File(domainFilenpath);
			if (!domainFile.exists()) {
				throw new ResourceLoadException("domain topology", "domain.xml", domainFilenpath + " not found.", null);
			}
			ins = new FileInputStream(domainFile);
			// Reads as UTF-8 explicitly, matching the encoding domainPersist writes.
			reader = new InputStreamReader(ins, Charset.forName("UTF-8"));
			tmpDomain = (DomainModel) xstream.fromXML(reader);
		} catch (Exception e) {
			throw new ResourceLoadException("domain topology", "domain.xml", null, e);
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				// DO nothing
			}
			try {
				ins.close();
			} catch (Exception e) {
				// DO nothing
			}
		}
		return tmpDomain;
	}

	/**
	 * The admin copy at <home>/domain/domain.xml.
	 */
	public static DomainModel loadDomainByConf(String eosHome) {
		return DomainManager.loadDomain(eosHome + "/" + "domain/" + "domain.xml");
	}

	/**
	 * The managed server's local backup, which domainPersist4ManagedServer writes.
	 */
	public static DomainModel loadDomainByBakConf(String eosHome) {
		return DomainManager.loadDomain(eosHome + "/" + "domain/" + "domain_managed.xml");
	}

	public static DomainModel loadDomainFromFile(String domainFilepath) {
		return DomainManager.loadDomain(domainFilepath);
	}

	/**
	 * Returns the live object, not a clone, so changes made by callers affect every later reader.
	 */
	public static ServerModel getCurrentServer() {
		return currentServer;
	}

	/**
	 * Requires management mode and a non-blank name that is unique ignoring case. For example,
	 * adding "Node1" when "node1" exists throws DuplicatedResourceException. The server is then
	 * validated, its target directory is created, a clone is stored and the domain is persisted.
	 */
	public static synchronized void addServer(ServerModel server) {
		managementOperationCheck();
		if (server.getName() == null || server.getName().trim().length() == 0) {
			throw new IllegalArgumentException("serverName in ServerModel is null.");
		}
		if (getActualDomain().hasServerIgnorCase(server.getName())) {
			throw new DuplicatedResourceException("server", server.getName());
		}

		// Validation runs before any directory is created.
		validateServer(server);
		TargetEnvBuilder builder = TargetEnvBuilder.getInstance(ServerContext.getInstance().getServerHome());
		builder.createTargetDir(server);
		log.debug("Created directory for server:" + server.getName() + ".");
		// A clone is stored, so later changes to the caller's object do not reach the domain.
		getActualDomain().addServer(server.clone());
		domainPersist();
	}

	/**
	 * Same sequence as addServer, applied to a group: mode check, unique name ignoring case,
	 * validation, directory, stored clone, persist.
	 */
	public static synchronized void addGroup(GroupModel group) {
		managementOperationCheck();
		if (group.getName() == null || group.getName().trim().length() == 0) {
			throw new IllegalArgumentException("groupName in GroupModel is null.");
		}
		if (getActualDomain().hasGroupIgnorCase(group.getName())) {
			throw new DuplicatedResourceException("group", group.getName());
		}
		validateGroup(group);
		TargetEnvBuilder builder = TargetEnvBuilder.getInstance(ServerContext.getInstance().getServerHome());
		builder.createTargetDir(group);
		log.debug("Created directory for group:" + group.getName() + ".");
		getActualDomain().addGroup(group.clone());
		domainPersist();
	}

	/**
	 * The server's type must equal the group's type. When the group has a version, the server must
	 * carry the same version; a group without a version accepts any server version. Example: group
	 * version "9" with server version null or "8" is rejected.
	 */
	public static synchronized void addServerForGroup(String groupName, ServerModel newServer) {
		managementOperationCheck();
		GroupModel group = getActualDomain().getGroup(groupName);
		if (!newServer.getType().equals(group.getType())) {
			throw new IllegalOperationException("server managemant", "addServer", "server tpye:" + newServer.getType()
					+ " isn't equal with group tpye:" + group.getType());
		}

		if (group.getVersion() != null && newServer.getVersion() == null) {
			throw new IllegalOperationException("server managemant", "addServer", "server version:" + newServer.getVersion()
					+ " isn't equal with group version:" + group.getVersion());
		}
		if (group.getVersion() != null && !newServer.getVersion().equals(group.getVersion())) {
			throw new IllegalOperationException("server managemant", "addServer", "server version:" + newServer.getVersion()
					+ " isn't equal with group version:" + group.getVersion());
		}

		// addServer re-enters the class monitor already held here, which reentrant Java monitors
		// allow. It persists once itself, and this method persists again at the end.
		DomainManager.addServer(newServer);
		log.debug("Created a directory for server " + newServer.getName());
		// Fetches the stored instance rather than using newServer, because addServer stored a
		// clone and the group link must point at the domain's object.
		ServerModel server = getActualDomain().getServer(newServer.getName());
		server.setGroupName(group.getName());
		group.addServer(server);
		// deploy.xml文件相关部分更改
		List<ApplicationModel> apps = DeployInfoManager.getApplications(group, true);
		for (ApplicationModel app : apps) {
			// Each copy given to the new server starts at deploy status 0, whatever the group's
			// status is.
			ApplicationModel cloneApp = (ApplicationModel) app.clone();
			cloneApp.setDeployStatus(0);
			DeployInfoManager.addApplication(server, cloneApp);
		}
		// Group applications that were at status 1 move to status 2 once the new server has
		// joined.
		for (ApplicationModel app : apps) {
			if (app.getDeployStatus() == 1) {
				DeployInfoManager.updateApplicationDeployStatus(group, app.getName(), 2);
			}
		}
		domainPersist();
	}

	/**
	 * Refreshes the runtime deploy entry of one application for this server. The admin server
	 * reads it locally through DeployInfoManager, while a managed server fetches its
	 * TargetDeployInfo over RMI. RemoteConnectException is only logged, and other errors become
	 * ResourceSynchronizeException.
	 */
	public static void synchronizingAppDeployInfo(String appName) {
		ServerModel currentServer = DomainManager.getCurrentServer();
		String serverName = ServerContext.getInstance().getServerName();
		if (currentServer.isAdminServer()) {
			ApplicationModel app = DeployInfoManager.findApplication(currentServer, appName);
			// Updates the runtime entry when one exists and adds it otherwise, so repeated calls
			// do not duplicate it.
			if (DeployInfoManager.hasRuntimeServerApplication(appName)) {
				DeployInfoManager.updateRuntimeServerApplication(app);
			} else {
				DeployInfoManager.addRuntimeServerApplication(app);
			}
		} else {
			try {
				IDomainRMIService deployer = RemoteServiceFactory.getDomainService();
				TargetDeployInfo serverInfo = deployer.getTargetDeployInfo(currentServer);
				ApplicationModel app = serverInfo.getApplication(appName);
				if (DeployInfoManager.hasRuntimeServerApplication(appName)) {
					DeployInfoManager.updateRuntimeServerApplication(app);
				} else {
					DeployInfoManager.addRuntimeServerApplication(app);
				}
				log.debug("Remote synchronizing " + serverName + "'s deploy info from adminServer");
			} catch (RemoteConnectException e) {
				log.debug(e);
				return;
			} catch (Exception e) {
				throw new ResourceSynchronizeException("deploy info", "deploy.xml", null, e);
			}
		}
	}

	/**
	 * Removes the directory, the deploy info, the domain entry and any group membership, then
	 * persists. A failure in any of these steps is wrapped as ResourceDeleteException.
	 */
	public static synchronized void deleteServer(String serverName) {
		managementOperationCheck();
		ServerModel server = getServer(serverName);
		if (server == null) {
			throw new ResourceNotFoundException("server", serverName);
		}
		// getServer returns currentServer for this name, so without this check the process could
		// delete itself.
		if (server.getName().equals("localserver")) {
			throw new IllegalOperationException("server management", "deleteServer", "localserver can't be deleted");
		}
		TargetEnvBuilder builder = TargetEnvBuilder.getInstance(ServerContext.getInstance().getServerHome());
		try {
			builder.removeTargetDir(server);
			log.debug("Deleted directory for server:" + server.getName() + ".");
			DeployInfoManager.removeTargetDeployInfo(server);
			getActualDomain().removeServer(serverName);
			// server is a clone taken before removal, so its group name is still readable here.
			if (server.getGroupName() != null) {
				GroupModel group = getActualDomain().getGroup(server.getGroupName());
				group.removeServer(serverName);
			}
			domainPersist();
		} catch (Exception e1) {
			throw new ResourceDeleteException("server", serverName, "Failed to remove releted files", e1);
		}
		log.debug("Deleted  server:" + server.getName() + " from Domain .");
	}

	/**
	 * Only a group with no servers can be deleted. Its directory is removed first, then the domain
	 * entry and the deploy info, and the domain is persisted.
	 */
	public static synchronized void deleteGroup(String groupName) {
		managementOperationCheck();
		GroupModel group = getActualDomain().getGroup(groupName);
		if (group == null) {
			throw new ResourceNotFoundException("group", groupName);
		}
		List<ServerModel> servers = group.getServers();
		if (servers.size() > 0) {
			throw new IllegalOperationException("group management", "deleteGroup", "group that contains servers can't be deleted.");
		}
		TargetEnvBuilder builder = TargetEnvBuilder.getInstance(ServerContext.getInstance().getServerHome());
		try {
			builder.removeTargetDir(group);
			log.debug("Deleted directory for group:" + group.getName() + ".");
			getActualDomain().removeGroup(groupName);
			DeployInfoManager.removeTargetDeployInfo(group);
			domainPersist();
		} catch (Exception e1) {
			throw new ResourceDeleteException("group", groupName, "Failed to remove releted files", e1);
		}
		log.debug("Deleted  group:" + group.getName() + " from Domain top.");
	}

	/**
	 * Unlike deleteServer, errors here are not wrapped, and the group named by the caller is used
	 * rather than the server's recorded group. After removal, each group application's status is
	 * recomputed from the servers that remain.
	 */
	public static synchronized void deleteServerFromGroup(String groupName, String serverName) {
		managementOperationCheck();
		ServerModel server = getServer(serverName);
		if (server == null) {
			throw new ResourceNotFoundException("server", serverName);
		}
		TargetEnvBuilder builder = TargetEnvBuilder.getInstance(ServerContext.getInstance().getServerHome());
		builder.removeTargetDir(server);
		log.debug("Deleted directory for server:" + server.getName() + ".");
		DeployInfoManager.removeTargetDeployInfo(server);
		getActualDomain().removeServer(serverName);
		GroupModel group = getActualDomain().getGroup(groupName);
		group.removeServer(server.getName());

		// deploy.xml更改
		List<ApplicationModel> apps = DeployInfoManager.getApplications(group, true);
		List<ServerModel> servers = group.getServers();

		// With no servers left, every application goes to status 0. Status 2 or -1 becomes 1 only
		// when all remaining servers are at 1, status -2 or 3 becomes 0 only when all are at 0,
		// and other statuses stay as they are. Example: a group at 2 with servers at 1 and 1
		// becomes 1, but with servers at 1 and 0 it stays at 2.
		for (ApplicationModel app : apps) {
			if (servers.size() == 0) {
				DeployInfoManager.updateApplicationDeployStatus(group, app.getName(), 0);
			} else {
				String appName = app.getName();
				boolean changeStatus = true;
				if (app.getDeployStatus() == 2 || app.getDeployStatus() == -1) {
					// group status becomes 1 once every remaining server has status 1
					for (ServerModel srv : servers) {
						ApplicationModel tmpapp = DeployInfoManager.findApplication(srv, appName);
						if (tmpapp.getDeployStatus() != 1) {
							changeStatus = false;
							break;
						}
					}
					if (changeStatus) {
						DeployInfoManager.updateApplicationDeployStatus(group, app.getName(), 1);
					}
				} else if (app.getDeployStatus() == -2 || app.getDeployStatus() == 3) {
					// group status becomes 0 once every remaining server has status 0
					for (ServerModel srv : servers) {
						ApplicationModel tmpapp = DeployInfoManager.findApplication(srv, appName);
						if (tmpapp.getDeployStatus() != 0) {
							changeStatus = false;
							break;
						}
					}
					if (changeStatus) {
						DeployInfoManager.updateApplicationDeployStatus(group, app.getName(), 0);
					}
				} else if (app.getDeployStatus() == -3) {
				}
			}
		}
		domainPersist();
		log.debug("Deleted  server:" + server.getName() + " from group" + groupName);
	}

	/**
	 * Dispatches on isGroup. Both lookups return a clone or null, except a "localserver" server
	 * lookup, which returns currentServer itself.
	 */
	public static TargetEnv getTarget(String targetName, boolean isGroup) {
		return isGroup ? (TargetEnv) getGroup(targetName) : (TargetEnv) getServer(targetName);
	}

	/**
	 * "localserver" is answered from currentServer before the domain is consulted. Other names
	 * return a clone or null.
	 */
	public static ServerModel getServer(String serverName) {
		if (serverName.equals("localserver")) {
			return DomainManager.currentServer;
		}
		if (getActualDomain() == null) {
			return null;
		}
		ServerModel server = getActualDomain().getServer(serverName);
		if (server != null) {
			return server.clone();
		}
		return null;
	}

	/**
	 * The checks run in this order: a non-null argument, no "localserver" in any letter case, the
	 * name rules, a non-blank type, a type and version SupportInfo accepts, and finally a
	 * non-blank IP.
	 */
	public static void validateServer(ServerModel server) {
		if (server == null) {
			throw new IllegalArgumentException("ServerModel argment is null.");
		}
		if (server.getName().toLowerCase().equals("localserver")) {
			throw new InvalidResourceNameException("server's name", server.getName(), "server's name can't be localserver");
		}
		checkServerName(server.getName());
		String serverType = server.getType();
		if (serverType == null || serverType.trim().length() == 0) {
			throw new IllegalArgumentException("serverType in ServerModel is null.");
		}
		SupportInfo supportInfo;
		try {
			supportInfo = SupportInfo.getInstance();
		} catch (Exception e1) {
			throw new CommonException(e1);
		}
		// The IP is checked only after the type and version are accepted, so an unsupported server
		// reports the version error even when its IP is blank.
		if (supportInfo.isSupportedServerType(serverType) && supportInfo.isSupportedServerVersion(serverType, server.getVersion())) {
			if (server.getIp() == null || server.getIp().trim().length() == 0) {
				throw new IllegalArgumentException("serverIP in ServerModel is null.");
			}
			return;
		} else {
			throw new CommonException("unsupported application's server type and version " + serverType + " " + server.getVersion());
		}
	}

	/**
	 * Same checks as validateServer except the reserved name and the IP.
	 */
	public static void validateGroup(GroupModel group) {
		if (group == null) {
			throw new IllegalArgumentException(new NullPointerException("GroupModel argment is null."));
		}
		checkGroupName(group.getName());
		String serverType = group.getType();
		if (serverType == null || group.getType().trim().length() == 0) {
			throw new IllegalArgumentException("groupTpye in GroupModel is null.");
		}
		SupportInfo supportInfo;
		try {
			supportInfo = SupportInfo.getInstance();
		} catch (Exception e1) {
			throw new CommonException(e1);
		}
		if (supportInfo.isSupportedServerType(serverType) && supportInfo.isSupportedServerVersion(serverType, group.getVersion())) {
			return;
		} else {
			throw new CommonException("unsupported application's server type and version " + serverType + " " + group.getVersion());
		}
	}

	/**
	 * Returns a clone or null. Unlike getServer, there is no special "localserver" case.
	 */
	public static GroupModel getGroup(String groupName) {
		GroupModel group = getActualDomain().getGroup(groupName);
		if (group != null) {
			return group.clone();
		}
		return null;
	}

	/**
	 * 检查groupName合法性<br>
	 * 1. groupName 不能包含空白字符(空格、TAB键)<br>
	 * 2. groupName 必须以字母开头，只能包括字母、数字和"."、"_"、"-",长度不得大于64<br>
	 * 
	 * @param groupName
	 *            组名
	 * @throws InvalidResourceNameException
	 *             如不符合要求则抛出异常
	 */
	private static void checkGroupName(String groupName) {
		// The whitespace test runs first, so an empty name passes it and then fails the
		// zero-length test. Length 64 is accepted and 65 is rejected.
		if (groupName.indexOf(" ") != -1 || groupName.indexOf("\t") != -1) {
			throw new InvalidResourceNameException("group's name", groupName, "can not contains space");
		}
		// 检查长度
		if (groupName.length() > 64) {
			throw new InvalidResourceNameException("group's name", groupName, "length can not exceed 64");
		}

		if (groupName.length() == 0) {
			throw new InvalidResourceNameException("group's name", groupName, "length can not be zero");
		}

		// Character.isLetter also accepts non-ASCII letters here, so "组a" passes this test. The
		// loop below rejects "a组".
		if (!Character.isLetter(groupName.charAt(0))) {
			throw new InvalidResourceNameException("group's name", groupName, "must begin with a letter");
		}

		boolean valid = true;
		for (int i = 1; i < groupName.length(); i++) {
			char ch = groupName.charAt(i);
			// Characters after the first must be at most 0x80, and isLetterOrDigit or the three
			// symbols must then accept them, so only ASCII letters, digits, '_', '-' and '.' pass.
			if (ch > 0x80) {
				valid = false;
				break;
			}
			if (Character.isLetterOrDigit(ch)) {
				continue;
			} else {
				if (ch == '_' || ch == '-' || ch == '.') {
					continue;
				} else {
					valid = false;
					break;
				}
			}
		}
		if (!valid) {
			throw new InvalidResourceNameException("group's name", groupName, "can't contains character other than letters,numbers,\"_\",\"_\" or \".\" ");
		}

	}

	/**
	 * 检查服务器合法性<br>
	 * 1. serverName 不能包含空白字符(空格、TAB键)<br>
	 * 2. serverName 必须以字母开头，只能包括字母、数字和"."、"_"、"-",长度不得大于64<br>
	 * 
	 * @param serverName
	 *            服务器名
	 * @throws InvalidResourceNameException
	 *             如不符合要求则抛出异常
	 */
	private static void checkServerName(String serverName) {
		// Same rules and order as checkGroupName, applied to server names.
		if (serverName.indexOf(" ") != -1 || serverName.indexOf("\t") != -1) {
			throw new InvalidResourceNameException("server's name", serverName, "can not contains space");
		}
		// 检查长度
		if (serverName.length() > 64) {
			throw new InvalidResourceNameException("server's name", serverName, "length can not exceed 64");
		}

		if (serverName.length() == 0) {
			throw new InvalidResourceNameException("server's name", serverName, "length can not be zero");
		}

		if (!Character.isLetter(serverName.charAt(0))) {
			throw new InvalidResourceNameException("server's name", serverName, "must begin with a letter");
		}

		boolean valid = true;
		for (int i = 1; i < serverName.length(); i++) {
			char ch = serverName.charAt(i);
			if (ch > 0x80) {
				valid = false;
				break;
			}
			if (Character.isLetterOrDigit(ch)) {
				continue;
			} else {
				if (ch == '_' || ch == '-' || ch == '.') {
					continue;
				} else {
					valid = false;
					break;
				}
			}
		}
		if (!valid) {
			throw new InvalidResourceNameException("server's name", serverName, "can't contains character other than letters,numbers,\"_\",\"_\" or \".\"");
		}
	}

	/**
	 * Orders by GroupModel's natural ordering; a null or empty list gives an empty array.
	 */
	private static GroupModel[] getSortedGroups(List<GroupModel> groups) {
		if (groups == null || groups.size() == 0) {
			return new GroupModel[0];
		} else {
			GroupModel newarr[] = new GroupModel[groups.size()];
			groups.toArray(newarr);
			Arrays.sort(newarr);
			return newarr;
		}
	}

	/**
	 * Sorts by ServerModel's natural order. If the first element is not an admin server, the loop
	 * swaps each admin server it finds into index 0. Example: sorted [b, c, d] with d the admin
	 * gives [d, c, b].
	 */
	private static ServerModel[] getSortedServers(List<ServerModel> servers) {
		if (servers == null || servers.size() == 0) {
			return new ServerModel[0];
		} else {
			ServerModel newarr[] = new ServerModel[servers.size()];
			servers.toArray(newarr);
			Arrays.sort(newarr);
			if (!(newarr[0].isAdminServer())) {
				for (int i = 1; i < newarr.length; i++) {
					if (newarr[i].isAdminServer()) {
						ServerModel tmp = newarr[0];
						newarr[0] = newarr[i];
						newarr[i] = tmp;
					}
				}
			}
			return newarr;
		}
	}

	/**
	 * Outside callers receive a clone of the live model.
	 */
	public static DomainModel getDomain() {
		return getActualDomain().clone();
	}

	/**
	 * Returns the live model and loads it lazily when it is null. Startup mode 1 reads domain.xml.
	 * Other modes try the admin server, logging and ignoring any Throwable, then fall back to
	 * domain_managed.xml. File errors propagate as ResourceLoadException.
	 */
	public static DomainModel getActualDomain() {
		if (domain != null) {
			return domain;
		}
		ServerContext context = ServerContext.getInstance();
		// startup mode 1: admin server
		if (context.getStartupMode() == 1) {
			domain = DomainManager.loadDomainByConf(context.getServerHome());
		} else {
			try {
				domain = loadDomainFromAdminServer();
			} catch (Throwable e) {
				log.error(e);
			}
			if (domain == null) {
				domain = DomainManager.loadDomainByBakConf(context.getServerHome());
			}
		}
		return domain;
	}

	/**
	 * Updates the live entry under that entry's monitor. A start copies the startup time and
	 * stamps the last active time, and persists only if a port changed. A stop records the stop
	 * time and always persists.
	 */
	public static void updateServerActiveStatus(ServerModel server, boolean isStarted) {
		DomainModel domain = getActualDomain();
		ServerModel mserver = domain.getServer(server.getName());
		synchronized (mserver) {
			Date currentTime = new Date();
			if (isStarted) {
				mserver.setStartupTime(server.getStartupTime());
				mserver.setLastActiveTime(currentTime);
				boolean changed = false;
				if (server.getJndiPort() != mserver.getJndiPort()) {
					mserver.setJndiPort(server.getJndiPort());
					changed = true;
				}
				if (server.getAdminPort() != mserver.getAdminPort()) {
					mserver.setAdminPort(server.getAdminPort());
					changed = true;
				}
				if (changed) {
					// updateTimestamp is called before domainPersist, so the written file carries
					// whatever timestamp it sets.
					domain.updateTimestamp();
					domainPersist();
				}
			} else {
				mserver.setStopTime(currentTime);
				domain.updateTimestamp();
				domainPersist();
			}

		}
	}

	/**
	 * Unknown names are ignored, unlike in updateServerActiveStatus. The stop time is left
	 * untouched, and the domain is persisted only when a port changed.
	 */
	public static void updateServerActiveTime(ServerModel server) {
		DomainModel domain = getActualDomain();
		ServerModel mserver = domain.getServer(server.getName());
		if (mserver == null) {
			return;
		}
		synchronized (mserver) {
			Date dt = new Date();
			mserver.setLastActiveTime(dt);
			mserver.setStartupTime(server.getStartupTime());
			boolean changed = false;
			if (server.getJndiPort() != mserver.getJndiPort()) {
				mserver.setJndiPort(server.getJndiPort());
				changed = true;
			}
			if (server.getAdminPort() != mserver.getAdminPort()) {
				mserver.setAdminPort(server.getAdminPort());
				changed = true;
			}
			if (changed) {
				domain.updateTimestamp();
				domainPersist();
			}
		}

	}

	/**
	 * Replaces the live model as given. It does not clone, persist or take the class lock.
	 */
	public static void updateDomain(DomainModel newDomain) {
		DomainManager.domain = newDomain;
	}

	/**
	 * Only a group with no servers may be changed. The new values are validated before the live
	 * model is updated and persisted.
	 */
	public static synchronized void updateGroup(GroupModel newGroup) {
		managementOperationCheck();
		GroupModel group = getGroup(newGroup.getName());
		if (group == null) {
			throw new ResourceNotFoundException("group", newGroup.getName());
		}
		if (group.hasServers()) {
			throw new IllegalOperationException("group management", "update", "servers in group is not null.");
		}
		validateGroup(newGroup);
		getActualDomain().updateGroup(newGroup);
		domainPersist();
	}

	/**
	 * Only an inactive server can be updated. A grouped server must keep the group's type and an
	 * equal version, where both must be null or both equal. Example: group version null with
	 * server version "9" is rejected.
	 */
	public static synchronized void updateServer(ServerModel newServer) {
		managementOperationCheck();
		ServerModel oldServer = getServer(newServer.getName());
		if (oldServer == null) {
			throw new ResourceNotFoundException("server", newServer.getName());
		}
		if (oldServer.isActive()) {
			throw new IllegalOperationException("server management", "updateServer", "Active server can't be updated.");
		}
		if (oldServer.getGroupName() != null) {
			GroupModel group = getGroup(oldServer.getGroupName());
			if (!newServer.getType().equals(group.getType())) {
				throw new IllegalOperationException("server managemant", "addServer", "server tpye:" + newServer.getType()
						+ " isn't equal with group tpye:" + group.getType());
			}
			if ((newServer.getVersion() == null && group.getVersion() != null) || (newServer.getVersion() != null && group.getVersion() == null)
					|| (newServer.getVersion() != null && !newServer.getVersion().equals(group.getVersion()))) {
				throw new IllegalOperationException("server managemant", "addServer", "server version:" + newServer.getVersion()
						+ " isn't equal with group version:" + group.getVersion());
			}
		}
		validateServer(newServer);
		getActualDomain().updateServer(newServer);
		domainPersist();
	}

	/**
	 * Checks existence by name only, through the same lookups getTarget uses.
	 */
	public static boolean hasTarget(TargetEnv target) {
		if (target.isGroup()) {
			return (getGroup(target.getName()) != null);
		} else {
			return (getServer(target.getName()) != null);
		}
	}

	/**
	 * The values are stored and persisted without any range check.
	 */
	public static void modifyHeartBeatParams(int interval, int times) {
		DomainModel domain = getActualDomain();
		domain.setHeartBeatInterval(interval);
		domain.setHeartBeatTimes(times);
		domainPersist();
	}

	public static void modifySynchronizingInterval(int interval) {
		DomainModel domain = getActualDomain();
		domain.setSynchronizingInterval(interval);
		domainPersist();
	}

	/**
	 * Switches a running process to the admin role. In order, it stops the heartbeat timer, waits
	 * briefly, clears the managed-server settings in ServerConfig and saves them, and re-runs
	 * init(true). It then resets the mode flags from ImprimaturMgr properties, starts RMI with the
	 * domain service, registers the admin MBeans and reloads eos-governor. Errors from init
	 * onward, except in the mode reset, are rethrown, and the steps already done stay in effect.
	 */
	public static void restoreToAdmin() throws Exception {
		SynchronizingService.getInstance().stopHeartBeatTimer();
		try {
			// Pauses 500 ms after the timer stops and before the configuration is changed; an
			// interruption is ignored.
			Thread.sleep(500);
		} catch (Exception e) {
			// DO NOTHING
		}
		// init config
		ServerConfig config = ServerConfig.getInstance();
		config.setManagedServerName(null);
		config.setAdminServerIP(null);
		config.setAdminServerPort(0);
		// Saved before init(true), whose clearDomain clears ServerConfig, so the cleared settings
		// are on disk before the cached config is dropped.
		config.save();

		// reload domain xml
		try {
			DomainManager.init(true);
		} catch (Exception e) {
			log.error("Fails to reload domain.", e);
			throw e;
		}

		// reset management mode and cluster mode
		try {
			// "single" turns management mode off and "group" or "unlimited" turns it on. Any other
			// value leaves the flag unchanged, and the cluster flag follows the same pattern. Any
			// Throwable in this block is ignored.
			String managementmodel = ImprimaturMgr.getImprimaturPropertyValue("managermodel");
			if ("single".equals(managementmodel)) {
				ServerContext.getInstance().setManagementMode(false);
			} else if ("group".equals(managementmodel) || "unlimited".equals(managementmodel)) {
				ServerContext.getInstance().setManagementMode(true);
			}
			String clusteredMode = ImprimaturMgr.getImprimaturPropertyValue("cluster");
			if ("false".equals(clusteredMode)) {
				ServerContext.getInstance().setClusteredMode(false);
			} else if ("true".equals(clusteredMode) || "unlimited".equals(clusteredMode)) {
				ServerContext.getInstance().setClusteredMode(true);
			}
		} catch (Throwable t) {
			// DO NOTHING
		}

		// start RMI service
		try {
			// 启动RMI服务
			RmiService rmi = RmiService.getRmiService(ServerContext.getInstance().getLocalIP(), config.getAdminPort(), null, null);
			// The registry listens on the local IP and the admin port from the saved config, and
			// the domain service is published under RemoteServiceFactory.DOMAIN_SERVICE.
			rmi.start();
			rmi.publish(RemoteServiceFactory.DOMAIN_SERVICE, new DomainRMIServiceImpl());
		} catch (Exception e) {
			log.error("Fails to start RMI Service when switched to admin server' startup mode.", e);
			throw e;
		}

		// start MBean
		try {
			SystemMBeanService.getInstance().registerAdminMBean();
		} catch (Exception e) {
			log.error("Fails to register admin server's mbeans when switched to admin server's startup mode", e);
			throw e;
		}

		// reload eos-governor
		DeployClient client = DeployClientFactory.getDeployClient(ServerContext.getInstance().getAppServerType());
		try {
			client.reloadApp("eos-governor");
		} catch (Exception e) {
			log.error("Fails to reload application eos-governor");
			throw e;
		}
		log.debug("Server are restored to admin server.");
	}

	/**
	 * Every domain-changing operation that calls this guard fails with CommonException unless
	 * ServerContext reports management mode.
	 */
	private static void managementOperationCheck() {
		if (!ServerContext.getInstance().isManagementMode()) {
			throw new CommonException("Can not do any domain management operations with a standalone mode license.");
		}
	}

}
