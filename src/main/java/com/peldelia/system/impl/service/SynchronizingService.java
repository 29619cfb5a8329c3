/*
 * Runs the managed-node schedule. In startup mode 2 it starts a daemon timer that runs
 * HeartBeatTask at the domain's heartbeat interval, unless the PERF_TEST property is "true", then
 * fires "start" and runs the startup synchronization. The timer, task and current interval are
 * shared state that HeartBeatTask also reaches by calling scheduleHeartBeatTimer after a domain
 * update. stopHeartBeatTimer resets all three so that a later schedule starts fresh.
 */
package com.peldelia.system.impl.service;

import com.allavan.system.LifecycleSupport;
import com.allavan.system.ServerContext;
import com.allavan.system.exception.LifecycleException;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.system.impl.deploy.DomainManager;
import com.peldelia.system.impl.deploy.ServerSynchronizer;
import com.peldelia.system.impl.task.HeartBeatTask;

import java.util.Timer;
import java.util.TimerTask;

/***
 * 集群同步服务启停类
 * 
 */
public class SynchronizingService extends LifecycleSupport {
	private static Logger log = LogFactory.getLogger(SynchronizingService.class);
	private static SynchronizingService instance;

	public static SynchronizingService getInstance() {
		if (null == instance) {
			instance = new SynchronizingService();
		}
		return instance;
	}

	/**
	 * Interval in seconds of the running timer; 0 means none is scheduled.
	 */
	private long heartBeatInterval = 0;

	private Timer heartBeatTimer = null;

	private TimerTask heartBeatTask;

	// 是否是RMI性能测试
	private boolean isPerfTest = false;

	private SynchronizingService() {
		super();
	}

	/**
	 * 按照domain中配置的时间间隔定时发送心跳 <br>
	 */
	public void scheduleHeartBeatTimer() {
		scheduleHeartBeatTimer(DomainManager.getDomain().getHeartBeatInterval());
	}

	/**
	 * 以指定的时间间隔定时发送心跳 <br>
	 */
	private void scheduleHeartBeatTimer(int interval) {
		// A timer is rebuilt only when the interval changes: 30 then 30 keeps the timer, while 30
		// then 60 cancels it and starts a new one. An interval of 0 while none runs matches the
		// stored 0 and schedules nothing.
		if (interval != heartBeatInterval) {
			if (heartBeatTimer != null) {
				heartBeatTimer.cancel();
			}

			// A daemon timer does not keep the JVM alive. Seconds become milliseconds, so an
			// interval of 30 gives a first run after 30000 ms and then one every 30000 ms.
			heartBeatTimer = new Timer(true);
			heartBeatTask = new HeartBeatTask();
			heartBeatInterval = interval;
			heartBeatTimer.schedule(heartBeatTask, heartBeatInterval * 1000, heartBeatInterval * 1000);
		}
	}

	public void start() throws LifecycleException {
		log.info("Begin to start system schedule tasks");
		// 被管节点启动模式
		if (ServerContext.getInstance().getStartupMode() == 2) {
			// Boolean.parseBoolean is true only for "true" ignoring case, so any other value
			// leaves the heartbeat on.
			String perfTestFlg = System.getProperty("PERF_TEST");
			if (perfTestFlg != null) {
				isPerfTest = Boolean.parseBoolean(perfTestFlg);
			}
			if (!isPerfTest) {
				scheduleHeartBeatTimer();
			} else {
				log.info("HeartBeat Service not started, due to -DPERF_TEST=true.");
			}

			// The start event fires only in mode 2, before the startup synchronization runs.
			this.fireLifecycleEvent("start", data);

			ServerSynchronizer.synchonizingAtStartup();
		}
		log.info("System schedule tasks started");
	}

	public void stop() throws LifecycleException {
		this.fireLifecycleEvent("stop", data);

		log.info("Begin to stop system schedule tasks");
		// The isPerfTest guard matches start, which skipped the timer in that case.
		if (ServerContext.getInstance().getStartupMode() == 2 && !isPerfTest) {
			stopHeartBeatTimer();
		}
		log.info("System schedule tasks stoped");
	}

	public void stopHeartBeatTimer() {
		// Cancelling both objects, nulling them and zeroing the interval lets a later schedule
		// call build a new timer even with the same interval.
		if (heartBeatTask != null) {
			heartBeatTask.cancel();
			heartBeatTask = null;
		}
		if (heartBeatTimer != null) {
			heartBeatTimer.cancel();
			heartBeatTimer = null;
		}
		heartBeatInterval = 0;
	}

}
