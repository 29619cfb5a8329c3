/*
 * Registers a DatabaseInitializer MBean on the local MBean server when the lifecycle starts, and
 * unregisters it when it stops. Both steps build the same object name string, and that shared name
 * is what lets stop find the bean that start registered. Exceptions from building the name or from
 * registering or unregistering are logged as warnings rather than rethrown, so a failed
 * registration does not abort startup.
 */
package com.peldelia.ext.system.dbtools.dbinit;

import com.allavan.system.LifecycleSupport;
import com.allavan.system.dbtools.dbinit.mbean.DatabaseInitializer;
import com.allavan.system.exception.LifecycleException;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.system.management.LocalMBeanServerFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 *
 * 注册和注销数据库初始化MBean
 *
 */
public class DBToolsService extends LifecycleSupport {
	
	private static Logger log = LogFactory.getLogger(DBToolsService.class);
	public DBToolsService() {
		super();
	}
	
	/**
	 * 注册数据库初始化MBean
	 */
	public void start() throws LifecycleException{
		log.info("Begin to register database initializer mbeans");
		
		MBeanServer mbs = LocalMBeanServerFactory.getLocalMBeanServer();
		try{
			// This name string must stay identical to the one in stop, or unregistering will look
			// for a bean that was never registered.
			ObjectName name = new ObjectName("eos:type=management,name=DBInitBean");
			mbs.registerMBean(new DatabaseInitializer(),name);
		}catch(Exception e){
			log.warn("register database initializer mbean fail!",e);
		}		
		log.info("End to register database initializer mbeans");
	}

	public void stop() throws LifecycleException{
		log.info("Begin to unregister database initializer mbeans");
		
		MBeanServer mbs = LocalMBeanServerFactory.getLocalMBeanServer();
		try {
			ObjectName name = new ObjectName("eos:type=management,name=DBInitBean");
			// If start failed to register the bean, this call fails too and only produces a
			// warning.
			mbs.unregisterMBean(name);
		} catch (Exception e) {
			log.warn("unregister database initializer mbean fail!",e);
		}
		log.info("End to unregister database initializer mbeans");
	}
}
