/*
 * Registers the process's system MBeans on the local MBean server and later removes them. start
 * casts the inherited lifecycle data to ServerContext. When not embedded and in startup mode 1, it
 * first registers the domain, server, group and per-application admin MBeans. In every mode it
 * then registers a server deployer plus one application deployer per runtime application. stop
 * walks the same models in the same order to unregister the same object names, and the two static
 * helpers let both directions tolerate names that are already registered or already gone.
 */
package com.peldelia.system.impl.service;

import com.allavan.system.LifecycleSupport;
import com.allavan.system.ServerContext;
import com.allavan.system.application.mbean.Application;
import com.allavan.system.application.mbean.ApplicationDeployer;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.domain.mbean.Domain;
import com.allavan.system.exception.LifecycleException;
import com.allavan.system.group.mbean.Group;
import com.allavan.system.group.mbean.GroupModel;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.server.mbean.Server;
import com.allavan.system.server.mbean.ServerDeployer;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.ext.system.management.LocalMBeanServerFactory;
import com.peldelia.system.impl.deploy.DeployInfoManager;
import com.peldelia.system.impl.deploy.DomainManager;
import com.peldelia.system.impl.helper.JMXHelper;

import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/***
 * JMX初始化类
 * 
 *
 */
public class SystemMBeanService extends LifecycleSupport {
	private static Logger log = LogFactory.getLogger(SystemMBeanService.class);
	private static SystemMBeanService instance;
	/**
	 * Set by start and read by registerAdminMBean, so that public method needs start to have set
	 * it first.
	 */
	private MBeanServer mbs;

	private SystemMBeanService() {

	}

	public static SystemMBeanService getInstance() {
		if (null == instance) {
			instance = new SystemMBeanService();
		}
		return instance;
	}

	@SuppressWarnings("unchecked")
	public void start() throws LifecycleException {
		log.info("Begin to register EOS system mbeans");
		mbs = LocalMBeanServerFactory.getLocalMBeanServer();
		try {
			// data must hold a ServerContext; anything else fails the cast and surfaces as
			// LifecycleException.
			ServerContext context = (ServerContext) data;
			int startupMode = context.getStartupMode();
			// 不是嵌入模式且是管理节点启动，则注册管理模式的mbean
			if (!ServerContext.getInstance().isEmbedded() && startupMode == 1) {
				registerAdminMBean();
			}
			// The server deployer and the application deployers below are registered in every
			// startup mode, embedded or not.
			ServerDeployer ServerDeployer = new ServerDeployer(DomainManager.getCurrentServer());
			registerMBean(mbs, ServerDeployer, JMXHelper.newServerDeployerObjName());

			// stop passes the same true argument when listing the applications whose deployers it
			// removes.
			List<ApplicationModel> apps = DeployInfoManager.getRuntimeServerApplications(true);
			for (ApplicationModel app : apps) {
				ApplicationDeployer applicationDeployer = new ApplicationDeployer(app.getName());
				registerMBean(mbs, applicationDeployer, JMXHelper.newAppDeployerObjName(app.getName()));
			}
		} catch (Exception e) {
			// A failure anywhere, even partway through a loop, aborts start without firing the
			// start event. Beans registered before the failure stay registered.
			throw new LifecycleException(e);
		}
		log.info("EOS system mbeans registered.");
		this.fireLifecycleEvent("start", data);
	}

	/**
	 * 注销该java进程所注册的系统mbean
	 *
	 */
	public void stop() throws LifecycleException {
		// The stop event goes out before any bean is unregistered.
		this.fireLifecycleEvent("stop", data);
		log.info("Begin to unregister EOS system mbeans");
		// A fresh lookup instead of the field lets stop run even if start never set mbs.
		MBeanServer mbs = LocalMBeanServerFactory.getLocalMBeanServer();
		try {
			ServerContext context = (ServerContext) data;
			int startupMode = context.getStartupMode();
			// 不是嵌入模式，且是管理节点启动
			if (!ServerContext.getInstance().isEmbedded() && startupMode == 1) {
				// This block mirrors registerAdminMBean name by name, so each admin bean
				// registered there is looked up and removed here.
				unregisterMBean(mbs, JMXHelper.newDefaultDomainObjName());

				List<ServerModel> servers = DomainManager.getActualDomain().getStandAloneServers();
				// The current server is appended to the standalone list so it is handled together
				// with them, as registerAdminMBean does.
				servers.add(DomainManager.getCurrentServer());
				for (ServerModel server : servers) {
					unregisterMBean(mbs, JMXHelper.newServerObjName(server.getName()));
					List<ApplicationModel> apps = DeployInfoManager.getApplications(server, true);
					for (ApplicationModel app : apps) {
						unregisterMBean(mbs, JMXHelper.newAppObjName(server, app.getName()));
					}
				}

				List<GroupModel> groups = DomainManager.getActualDomain().getGroups();
				for (GroupModel group : groups) {
					unregisterMBean(mbs, JMXHelper.newGroupObjName(group.getName()));
					List<ApplicationModel> apps = DeployInfoManager.getApplications(group, true);
					for (ApplicationModel app : apps) {
						unregisterMBean(mbs, JMXHelper.newAppObjName(group, app.getName()));
					}
				}
			}
			unregisterMBean(mbs, JMXHelper.newServerDeployerObjName());
			// 注销应用的applicationDeployer
			List<ApplicationModel> apps = DeployInfoManager.getRuntimeServerApplications(true);
			for (ApplicationModel app : apps) {
				unregisterMBean(mbs, JMXHelper.newAppDeployerObjName(app.getName()));
			}
		} catch (Exception e) {
			// Unlike start, this path logs the failure before wrapping it.
			log.error(e);
			throw new LifecycleException(e);
		}
		log.info("EOS system mbeans unregistered");
	}

	public void registerAdminMBean() throws Exception {
		// Registration order is the Domain bean first, then each standalone server plus the
		// current one with an Application bean per application, then each group likewise. For
		// example, one standalone with 2 apps, the current server with 1 app and one group with 2
		// apps give 1+3+2+3 = 9 registrations.
		registerMBean(mbs, new Domain(), JMXHelper.newDefaultDomainObjName());

		List<ServerModel> servers = DomainManager.getActualDomain().getStandAloneServers();
		servers.add(DomainManager.getCurrentServer());
		for (ServerModel server : servers) {
			registerMBean(mbs, new Server(server), JMXHelper.newServerObjName(server.getName()));
			List<ApplicationModel> apps = DeployInfoManager.getApplications(server, true);
			for (ApplicationModel app : apps) {
				// Each Application bean records its owner's name and isGroup flag alongside the
				// application name.
				registerMBean(mbs, new Application(server.getName(), server.isGroup(), app.getName()), JMXHelper.newAppObjName(server, app.getName()));
			}
		}

		List<GroupModel> groups = DomainManager.getActualDomain().getGroups();
		for (GroupModel group : groups) {
			registerMBean(mbs, new Group(group), JMXHelper.newGroupObjName(group.getName()));
			List<ApplicationModel> apps = DeployInfoManager.getApplications(group, true);
			for (ApplicationModel app : apps) {
				registerMBean(mbs, new Application(group.getName(), group.isGroup(), app.getName()), JMXHelper.newAppObjName(group, app.getName()));
			}
		}
	}

	/**
	 * 注册mbean，已存在时忽略
	 *
	 * @param mbs
	 * @param bean
	 * @param oname
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private static void registerMBean(MBeanServer mbs, Object bean, ObjectName oname) throws Exception {
		try {
			// An existing bean under the name is kept and the error swallowed, so repeated starts
			// do not fail. Any other registration error propagates.
			mbs.registerMBean(bean, oname);
		} catch (Exception e) {
			if (!(e instanceof InstanceAlreadyExistsException)) {
				throw e;
			}
		}
	}

	/**
	 * 注销mbean，不存在时忽略
	 *
	 * @param mbs
	 * @param oname
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private static void unregisterMBean(MBeanServer mbs, ObjectName oname) throws Exception {
		try {
			// A name that is not registered is skipped, so stop works even when start registered
			// only some beans. Other errors propagate.
			mbs.unregisterMBean(oname);
		} catch (Exception e) {
			if (!(e instanceof InstanceNotFoundException)) {
				throw e;
			}
		}
	}
}
