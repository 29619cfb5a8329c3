/*
 * Static facade over DomainManager for reading and saving domain, server and group models. Loading
 * the class runs DomainManager.init(false) once. initDomain sets the EOS_HOME system property and
 * runs init again, so the domain can be read from that home without a started server. Failures of
 * either init are only logged, so later getters run against whatever state DomainManager then
 * holds. Most methods delegate directly; getCurrentServer and listGroups hand out copies, and
 * listTargets merges groups and standalone servers.
 */
package com.peldelia.ext.system.helper;

import com.allavan.system.ServerContext;
import com.allavan.system.TargetEnv;
import com.allavan.system.domain.mbean.DomainModel;
import com.allavan.system.group.mbean.GroupModel;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.system.impl.deploy.DomainManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 域相关辅助类。
 * 
 */
public class DomainHelper {
	private static Logger log = LogFactory.getLogger(DomainHelper.class);
	
	static {
		try {
			// Runs on first use of the class, before any initDomain call, so initDomain always
			// performs a second init.
			DomainManager.init(false);//初始化
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * 在不启动服务器情况下，设置eos.home 加载domain配置
	 */
	public static void initDomain(String eosHome) {
		System.setProperty("EOS_HOME", eosHome);
		try {
			// This second init runs with EOS_HOME already set by the line above.
			DomainManager.init(false);//初始化
		} catch (Exception e) {
			log.error(e);
		}
	}
	
	/**
	 * 获取当前服务器模型。
	 * @return 当前服务器模型。
	 */
	public static ServerModel getCurrentServer() {
		// Returns a clone of the current server model, not the instance DomainManager holds.
		return DomainManager.getCurrentServer().clone();
	}
	
	/**
	 * 获取域模型。
	 * @return 域模型。
	 */
	public static DomainModel getDomain() {
		return DomainManager.getDomain();
	}
	
	/**
	 * 获取指定名称的服务器。
	 * @param serverName
	 *            服务器名。
	 * @return 服务器模型。
	 */
	public static ServerModel getServer(String serverName) {
		return DomainManager.getServer(serverName);
	}
	
	/**
	 * 获取指定名称的服务器组。
	 * @param groupName
	 *            服务器组名
	 * @return 服务器组模型。
	 */
	public static GroupModel getGroup(String groupName) {
		return DomainManager.getGroup(groupName);
	}
	
	/**
	 * 获取目标环境。
	 * @param targetName
	 *            目标名。
	 * @param isGroup
	 *            是否是服务器组。
	 * @return 目标环境。
	 */
	public static TargetEnv getTarget(String targetName, boolean isGroup) {
		// GroupModel and ServerModel are both returned as TargetEnv; isGroup alone picks which
		// lookup is used.
		if (isGroup)
			return DomainManager.getGroup(targetName);
		return DomainManager.getServer(targetName);
	}

	/**
	 * 保存托管服务器域信息。
	 * 
	 * @param adomain
	 *            托管服务器域模型
	 */
	public static void domainPersist4ManagedServer(DomainModel adomain) {
		DomainManager.domainPersist4ManagedServer(adomain);
	}
	
	/**
	 * 获取所有的服务器列表。
	 * @return 服务器模型列表
	 */
	public static ServerModel[] listServers() {
		return DomainManager.listServers();
	}

	/**
	 * 获取已存在的服务器组列表。
	 * 
	 * @return 服务器组模型列表。
	 */
	public static GroupModel[] listGroups() {
		GroupModel[] groups = DomainManager.listGroups();
		GroupModel[] retGroups = new GroupModel[groups.length];
		// The result is a new array, so callers reordering or replacing entries do not change the
		// array listGroups returned; the group objects themselves are shared.
		System.arraycopy(groups, 0, retGroups, 0, groups.length);
		return retGroups;
	}

	/**
	 * 获取所有独立的服务器列表。
	 * 
	 * @return 服务器模型列表。
	 * @see com.allavan.system.server.mbean.ServerModel
	 */
	public static ServerModel[] listStandAloneServers() {
		return DomainManager.listStandAloneServers();
	}

	/**
	 * 从配置文件中加载系统域模型。
	 * 
	 * @return 域模型。
	 */
	public static DomainModel loadDomainFromConfig() {
		// Startup mode 1 loads the main domain configuration under the server home; any other mode
		// loads the backup configuration.
		if (ServerContext.getInstance().getStartupMode() == 1) {
			return DomainManager.loadDomainByConf(ServerContext.getInstance().getServerHome());
		} else {
			return DomainManager.loadDomainByBakConf(ServerContext.getInstance().getServerHome());
		}
	}
	
	public static DomainModel loadDomainFromConfig(String domainFilepath) {
		return DomainManager.loadDomainFromFile(domainFilepath);
	}

	/**
	 * 获取目标环境。
	 * 
	 * @return 所有的目标环境列表。
	 */
	public static TargetEnv[] listTargets() {
		// Groups come first, then standalone servers, e.g. two groups and one standalone server
		// give a three-element array with the server last.
		List<TargetEnv> targets = new ArrayList<TargetEnv>();
		for (GroupModel group : DomainManager.listGroups()) {
			targets.add(group);
		}
		for (ServerModel server : DomainManager.listStandAloneServers()) {
			targets.add(server);
		}
		TargetEnv[] ret = new TargetEnv[targets.size()];
		targets.toArray(ret);
		return ret;
	}

}
