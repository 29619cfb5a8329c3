/*
 * Runs domain membership as a lifecycle service. start initialises InternalDomainManager, takes
 * the refresh interval from the domain configuration and fires a start event; in startup mode 2 it
 * also reconciles the locally cached domain with the admin server's copy. It then launches a
 * one-off thread that refreshes the local domain and notifies other servers, plus a daemon thread
 * that refreshes the domain every interval milliseconds until stop. stop reports this server
 * inactive in mode 2, ends the daemon thread, fires a stop event and clears the domain.
 */
package com.peldelia.system.impl.service;

import com.allavan.internal.system.deploy.ApplicationHelper;
import com.allavan.internal.system.deploy.mbean.ApplicationMBean;
import com.allavan.internal.system.domain.DomainManager;
import com.allavan.internal.system.domain.DomainModel;
import com.allavan.internal.system.domain.ServerModel;
import com.allavan.system.ConstantsUtil;
import com.allavan.system.LifecycleException;
import com.allavan.system.LifecycleSupport;
import com.allavan.system.ServerContext;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.system.impl.domain.InternalDomainManager;

import java.util.Date;

public class DomainService extends LifecycleSupport {

	private static Logger log = LogFactory.getLogger(DomainService.class);
	
	private static DomainService instance;
	
	private DomainStatusPerformanceThread domainStatusPerformanceThread;
	/**
	 * Sleep period in milliseconds for the refresh thread. It is static, so the value set by the
	 * latest start is shared. A domain interval of 0 keeps the current value, which is 5000 unless
	 * changed.
	 */
	private static long interval = 5000;

	
	public DomainService() {
		super();
	}

	public static DomainService getInstance() {
		if (instance == null) {
			instance = new DomainService();
		}
		return instance;
	}

	public void start() throws LifecycleException {
		String productName = ConstantsUtil.getConstantValue("KN_PRODUCT_NAME_ABBREVIATION");
		Logger log = LogFactory.getLogger(DomainService.class);
		log.info("Begin to start " + productName + " system Domain service");
		
		try {
			InternalDomainManager.init();
		} catch (Exception e) {
			throw new LifecycleException(e);
		}

		/**
		 * 如果域配置中的时间间隔不为0，则采用该时间间隔
		 */
		DomainModel domainLocal = DomainManager.getInstance().getDomain();
		if(domainLocal.getInterval() != 0){
			interval = domainLocal.getInterval();
		}
		
		log.info(productName + " system Domain service started");
		fireLifecycleEvent("start", data);

		// 验证本地缓存的域信息和管理进程内存中是否一致
		if (ServerContext.getInstance().getStartupMode() == 2) {
		    if (DomainManager.getInstance().isAdminServerActive()) {
                try {
                    ApplicationMBean mbean = ApplicationHelper.getApplicationMBean(domainLocal.getAdminServerIP(), domainLocal.getAdminServerPort(), domainLocal.getAdminAppName());
                    if (mbean != null) {
                        DomainModel domainLatest = mbean.getDomain();
                        // 如果域中已经没有此服务器了，需要删除domain缓存
        				if (domainLatest.getServer(ServerContext.getInstance().getServerName()) == null) {
                            DomainManager.getInstance().destroyDomain();
                        } else if (domainLatest != null && domainLatest.isMoreNew(domainLocal)) {
                        	InternalDomainManager.updateDomain(domainLatest);
    						
    						InternalDomainManager.domainPersist();
                        }
    				}
                } catch (Throwable t) {
                    log.error(t);
                }
            }

		}
		
		//启动一个线程来做：1、更新本地domain信息和其他服务器中的active状态 2、更新其他服务的domain缓存
		//启动成功后，更新本服务状态，并通知管理服务器、其他同组服务更新各自domian的状态信息
		new Thread("updateDomianTopology") {
			public void run() {
				updateDomianTopology();
			}
		}.start();
		
		// A Thread can be started only once, so each start() runs a new one.
		this.domainStatusPerformanceThread = new DomainStatusPerformanceThread("DomainStatusPerformance");
		this.domainStatusPerformanceThread.setDaemon(true);
		this.domainStatusPerformanceThread.start();
	}
	
	/**
	 * Does nothing when there is no current server. In mode 2, only the admin server and group
	 * peers are told this server is active, with its startup time. Otherwise, the whole local
	 * domain is pushed through updateDomain to every active server whose status is
	 * STATUS_AUTHORIZED; each failure is logged and the loop continues.
	 */
	private static void updateDomianTopology() {
		ServerModel currentServer = DomainManager.getInstance().getCurrentServer();
		if (currentServer == null) {
			return;
		}
		// 本服务启动后，更新本地服务的状态
		DomainManager.getInstance().refreshDomain();
		
		if (ServerContext.getInstance().getStartupMode() == 2) {
        	// 向管理进程更新服务信息
        	updateOtherDomainStatus(true, currentServer.getStartupTime(), false);
        } else {
        	// 稍许等待后，再通知其他服务器更新域信息
        	try {Thread.sleep(3000);} catch (Throwable ignore) {}
        	
        	DomainModel domainLocal = DomainManager.getInstance().getDomain();
        	// null when the service stopped meanwhile
        	if (domainLocal == null) {
        		return;
        	}
        	// 通知其他已授权的活动服务器
        	for (ServerModel server : domainLocal.getServers()) {
				if (server.isActive() && server.getStatus().equals(InternalDomainManager.STATUS_AUTHORIZED)) {
				    try {
						Object serverMBeanConn = ApplicationHelper.getMBean(null, server.getIp(), server.getAdminPort(), server.getJmxUsername(), server.getJmxPassword(),server.getAppName(), null,
								"ApplicationManagementMBean", "management");
				        if (serverMBeanConn != null) {
				            ((ApplicationMBean)serverMBeanConn).updateDomain(domainLocal);
				        }
                    } catch (Throwable t) {
                    	Throwable thro = t.getCause() != null ? t.getCause() : t;
                    	thro.getMessage();
                        log.error(t);
                    }
				}
			}
        }
	}
	
	/**
	 * Tells the admin server (when it is active) and then each other active server in the same
	 * named group whether currentServer is active, as of time. ignorError suppresses logging only
	 * for the admin call. A server outside any group stops after the admin step. Servers are
	 * matched by name, so this server is skipped, and a null group name notifies no peers.
	 */
	private static void updateOtherDomainStatus(boolean currentActive, Date time, boolean ignorError) {
		ServerModel currentServer = DomainManager.getInstance().getCurrentServer();
	    DomainModel domain = DomainManager.getInstance().getDomain();
	    if (domain == null) {
            return;
        }
	    // 通知管理进程
	    if (DomainManager.getInstance().isAdminServerActive()) {
            try {
                ApplicationMBean mbean = ApplicationHelper.getApplicationMBean(domain.getAdminServerIP(), domain.getAdminServerPort(), domain.getAdminAppName());
                if (mbean != null) {
                    mbean.setServerActive(currentServer.getName(), currentActive, time);
                }
            } catch (Throwable t) {
                if (!ignorError) {
                    log.error(t);
                }
            }
        }
	    
	    // 不属于分组的服务器不通知其他服务
	    if (!currentServer.isGroup()) {
            return;
        }
	    // 通知分组下的其他服务
        String currentGroupName = currentServer.getGroupName();
        for (ServerModel server : domain.getServers()) {
            if (server.getName().equals(currentServer.getName())) {
                continue;
            }
            if (!server.isActive()) {
                continue;
            }
            try {
                if ((currentGroupName != null && currentGroupName.equals(server.getGroupName()))) {
                    Object serverMBeanConn = ApplicationHelper.getMBean(null, server.getIp(), server.getAdminPort(), server.getJmxUsername(), server.getJmxPassword(),server.getAppName(), null,
							"ApplicationManagementMBean", "management");
                    if (serverMBeanConn != null) {
                        ((ApplicationMBean)serverMBeanConn).setServerActive(currentServer.getName(), currentActive, time);
                    }
                } else {
                    continue;
                }
            } catch (Throwable t) {
                // 其他服务可能停止了
                log.error(t);
            }
        }
	}

	public void stop() throws LifecycleException {
		String productName = ConstantsUtil.getConstantValue("KN_PRODUCT_NAME_ABBREVIATION");
		log.info("Begin to stop " + productName + " system Domain service");

		// Only mode 2 sends the inactive notice; admin errors are ignored, but peer failures are
		// still logged.
		if (ServerContext.getInstance().getStartupMode() == 2) {
		    // 通知其他服务器服务自己已经停止
		    updateOtherDomainStatus(false, new Date(), true);
		}
		
		// exit sets the stop flag and then interrupts, so a sleeping thread wakes at once instead
		// of after the rest of the interval.
		if (this.domainStatusPerformanceThread != null) {
            try {
                this.domainStatusPerformanceThread.exit();
            } catch (Throwable ignore) {
                //ignore
            }
        }
		
		fireLifecycleEvent("stop", data);
		
		InternalDomainManager.clearDomain();
		
		log.info(productName + " system Domain service stoped");


	}
	
	/**
	 * Sleeps for the shared interval, then calls InternalDomainManager.refreshDomain. Any
	 * Throwable, including the interrupt from exit, is logged as a warning and the loop re-checks
	 * stopped.
	 */
	private static class DomainStatusPerformanceThread extends Thread {
        private boolean stopped = false;

        public DomainStatusPerformanceThread(String name) {
            super(name);
        }

        public void run() {
        	while(!stopped) {
        		try {
        			Thread.sleep(interval);
        			InternalDomainManager.refreshDomain();
        		} catch (Throwable ignore) {
        			log.warn("DomainStatusPerformanceThread is interrupted.");
        		}
        	}
        }

        public void exit() {
            stopped = true;
            interrupt();
        }
    }

}
