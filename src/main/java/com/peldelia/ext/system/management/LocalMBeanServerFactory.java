/*
 * Creates the single local MBeanServer, with default domain "eos", on the first call and returns
 * the same one afterwards. The check and the creation run under a write lock, so concurrent first
 * calls build only one server.
 */
package com.peldelia.ext.system.management;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.MBeanServer;
import javax.management.MBeanServerBuilder;

public class LocalMBeanServerFactory {
	
	private static MBeanServer localMbs = null;
	private static String DEFAULT_DOMAIN_NAME = "eos";
	/**
	 * Fair lock; only its write lock is used.
	 */
	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
	private static ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
	
	private LocalMBeanServerFactory(){
		
	}

	/**
	 * 得到本地服务器
	 */
	public static MBeanServer getLocalMBeanServer(){
		
		writeLock.lock();
		try{
			// 若在缓存没有,则新建
			if (localMbs == null) {
				javax.management.MBeanServerBuilder bulider = new MBeanServerBuilder();
				// 设置框架自定义Domain
				localMbs = bulider.newMBeanServer(DEFAULT_DOMAIN_NAME, null, bulider.newMBeanServerDelegate());
			}
		}finally{
			writeLock.unlock();
		}

		return localMbs;
	}
}
