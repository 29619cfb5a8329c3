/*
 * Starts and stops one hot-update background thread as a lifecycle service. start reads the
 * PERF_TEST system property; when it parses to true, no thread is created and stop then skips
 * everything, including destroying ExfResourceDeployerMananger. Otherwise the thread runs one step
 * below normal priority, and stop asks it to exit before destroying the deployer manager.
 */
package com.peldelia.system.impl.service;

import com.allavan.system.LifecycleException;
import com.allavan.system.LifecycleSupport;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.system.impl.deploy.ExfResourceDeployerMananger;
import com.peldelia.system.impl.deploy.hot.HotUpdateThread;

public class HotUpdateService extends LifecycleSupport {
	private static HotUpdateService instance;

	private HotUpdateThread thread;
	
	private boolean isPerfTest = false;

	private static Logger log = LogFactory.getLogger(HotUpdateService.class);

	public static HotUpdateService getInstance() {
		if (instance == null) {
			instance = new HotUpdateService();
		}
		return instance;
	}
	@Override
	public void start() throws LifecycleException {
		// Boolean.parseBoolean is true only for "true" in any letter case. An absent property
		// leaves the flag at its previous value, which is false on the first start.
		String perfTestFlg = System.getProperty("PERF_TEST");
		if (perfTestFlg != null) {
			isPerfTest = Boolean.parseBoolean(perfTestFlg);
		}
		
		if(isPerfTest==false){
			thread = new HotUpdateThread();
			//设置为动态部署thread线程名
			thread.setName("HotUpdateThread");
			//设置为动态部署thread线程优先级
			thread.setPriority(Thread.NORM_PRIORITY - 1);
			thread.start();
			log.info("HotUpdateService started.");
		}else{
			log.info("HotUpdateService not started, due to -DPERF_TEST=true.");
		}
	}

	@Override
	public void stop() throws LifecycleException {
		//当PERF_TEST为true时，HotUpdateService没有启动
		if(isPerfTest==false){
			log.info("Begin to stop HotUpdateService");
			if (thread != null) {
				try {
					thread.exit();
				} catch (Throwable ignore) {
					// ignore
				}
			}
			ExfResourceDeployerMananger.destroy();
			log.info("HotUpdateService stopped.");
		}		
	}
}
