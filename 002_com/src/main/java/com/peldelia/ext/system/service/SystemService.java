/*
 * Runs the server's start and stop sequence as a lazily created singleton whose constructor
 * registers the deploy logging config and three lifecycle listeners. start checks the server
 * context, triggers SupportInfo, runs the Imprimatur checks, fires the "start" event, clears the
 * work temp dir after an upgrade, and opens eos.lock. stop works only after a start that reached
 * its end: it fires "stop", releases and deletes the lock file, stops the Imprimatur listener and
 * clears the shared caches and logging. A failed Imprimatur check makes start return quietly with
 * the service still unstarted.
 */
package com.peldelia.ext.system.service;

import com.allavan.system.ConstantsUtil;
import com.allavan.system.LifecycleException;
import com.allavan.system.LifecycleSupport;
import com.allavan.system.ServerContext;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.peldelia.ext.common.l7e.Imprimatur;
import com.peldelia.ext.common.l7e.ImprimaturContext;
import com.peldelia.ext.common.l7e.ImprimaturMgr;
import com.peldelia.ext.common.l7e.ImprimaturStartUpListener;
import com.peldelia.ext.system.config.SupportInfo;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.system.impl.helper.FileHelper;
import com.peldelia.system.impl.service.DomainService;
import com.peldelia.system.impl.service.HotUpdateService;
import com.peldelia.system.impl.service.JMXService;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;

public class SystemService extends LifecycleSupport {
	
	private static final Logger log = LogFactory.getLogger(SystemService.class);
	
	private static SystemService instance = null;
	/**
	 * Static, so the stream opened in start stays open until stop closes it, whichever instance is
	 * involved.
	 */
	private static FileInputStream lockStream = null;
	/**
	 * Set true only as the last step of start, and cleared by stop.
	 */
	private boolean isStarted = false;
	/**
	 * Becomes true in the constructor and never changes; start compares it with im.isEmbed().
	 */
	private boolean isEmbedded = false;
	private File lockFile = null;
	
	private static String productName = ConstantsUtil.getConstantValue("KN_PRODUCT_NAME_ABBREVIATION");
	
	
	/**
	 * The listeners added here are the ones reached by fireLifecycleEvent in start and stop.
	 */
	private SystemService() {
		
		String eos_home = EmbeddedSystemCache.getInstance().getServerHome();
		lockFile = new File(eos_home, "eos.lock");
		
		LogFactory.register(EmbeddedSystemCache.getInstance().getConfigDir() + "/log4j-deploy.xml");
		addLifecycleListener(JMXService.getInstance());
		addLifecycleListener(DomainService.getInstance());
		addLifecycleListener(HotUpdateService.getInstance());
		
		isEmbedded = true;
	}
	
	public static SystemService getInstance() {
		// Builds the instance on the first call; later calls return the same object.
		if (instance == null) instance = new SystemService();
		return instance;
	}
	
	public void start() throws LifecycleException {
		// A second start after a successful one does nothing.
		if(isStarted) return;
		log.info("Begin to start " + productName + " system service");
		
		ServerContext context = null;
		try {
			context = ServerContext.getInstance();
		} catch (Exception e) {
			throw new LifecycleException(e);
		}

		if (context.getLocalIP().equals("127.0.0.1")) {
			log.warn("Using 127.0.0.1 as local IP address. This may cause network related administrative operations are not available from other machines.");
		}

		// 触发注册supports信息。
		try {
			// Called only for its side effect; any failure aborts start with a LifecycleException
			// that names config/supports.data.
			SupportInfo.getInstance();
		} catch (Exception e) {
			log.error(e);
			throw new LifecycleException("Fails to get supported application type info, make sure that config/supports.data is not damaged", e);
		}
		
		// The Imprimatur file path is changed only when an external config dir is set, to license
		// dir + "/" + the KN_LICENSE_FILENAME constant.
		if(ServerContext.getInstance().getExternalConfigDir() != null){
			ImprimaturContext.getInstance().setImprimaturFilePath(StringUtil.concat(EmbeddedSystemCache.getInstance().getLicenseDir(),"/",ConstantsUtil.getConstantValue("KN_LICENSE_FILENAME")));
		}
		try{
            // Any Throwable is caught, printed, and recorded as the invalid reason; start then
            // returns without firing "start" and leaves isStarted false.
            ImprimaturStartUpListener.getInstance().start();
        }catch(Throwable e){
        	licenseError(e.getMessage());
        	ImprimaturMgr.setValid(false);
			ImprimaturMgr.setInvalidReason(e.getMessage());
        	return;
        }
        // Three checks follow: missing Imprimatur, product family mismatch, embed flag mismatch.
        // Each records the reason and returns instead of throwing.
        Imprimatur im = ImprimaturMgr.getImprimatur();
        if (im == null) {
        	String reason = "!!!  Invalid license for " + context.getProductInfo().getProductFamily();
            licenseError(reason);
            ImprimaturMgr.setValid(false);
			ImprimaturMgr.setInvalidReason(reason);
            return;
        }
		String realProductFamily = im.getProductFamily();
		if (!realProductFamily.equals(context.getProductInfo().getProductFamily())) {
			String reason = "!!!  Invalid license for " + context.getProductInfo().getProductFamily();
			licenseError("!!!  Invalid license for " + context.getProductInfo().getProductFamily());
			ImprimaturMgr.setValid(false);
			ImprimaturMgr.setInvalidReason(reason);
			return;
		}
		// isEmbedded is always true here, so only an Imprimatur whose isEmbed() is true passes.
		if (im.isEmbed() != isEmbedded) {
			String reason = "!!!  Invalid embedded license for " + context.getProductInfo().getProductFamily();

			licenseError(reason);
			ImprimaturMgr.setValid(false);
			ImprimaturMgr.setInvalidReason(reason);
			return;
		}
	
		// A listener failure is logged and rethrown as LifecycleException; isStarted stays false.
		try {
			// 触发启动生命周期。
			fireLifecycleEvent("start", context);
		} catch (Exception e) {
			log.error(e);
			throw new LifecycleException(e);
		}
		
		// Build details are logged only when a build date exists, with the date shown as e.g.
		// 2000-01-31 13:05.
		if (context.getProductInfo().getBuildDate() != null) {
			log.info("{0} version {1} Build No: {2} ({3}) Build date: {4}", new Object[] {
					context.getProductInfo().getProductFamily(),
					context.getProductInfo().getVersion(),
					context.getProductInfo().getBuildNo(),
					context.getProductInfo().getBuildFullNo(),
					new SimpleDateFormat("yyyy-MM-dd HH:mm").format(context.getProductInfo().getBuildDate())
			});
		}
		
		String serverHome = context.getServerHome();
		File patchFlgFile = new File(serverHome + "/.upgraded");
		// A .upgraded flag in server home means the work temp dir is deleted and recreated empty,
		// in embedded mode and only if it exists. The flag is then deleted, so the cleanup runs
		// once per upgrade.
		if (patchFlgFile.exists()) {
			File appWorkTempDir = null;
			if (context.isEmbedded()) {
				appWorkTempDir = new File(EmbeddedSystemCache.getInstance().getServerWorkDir() + "/temp");
				
				if (appWorkTempDir.exists()) {
					FileHelper.rmdirCascade(appWorkTempDir);
					appWorkTempDir.mkdirs();
					log.debug("Clean " + appWorkTempDir + "'s temporary files after patched.");
				}
			}
			patchFlgFile.delete();
		}
		
		// 创建锁文件。
		if (!lockFile.exists()) {
			try {
				// A failure here is only logged; start still completes.
				lockFile.createNewFile();
			} catch (Exception e) {
				log.error("Fails to create eos.lock file", e);
			}
		}
		// Lock eos.lock file
		if (lockFile.exists()) {
			try {
			  // Keeping this stream open until stop is what holds the lock file.
			  lockStream = new FileInputStream(lockFile);	
			}
			catch (Exception e){
				log.error(e);
			}
		}
		
		isStarted = true;
		log.info(productName + " system service started successfully");
	}
	
	public void stop() throws LifecycleException {
		// Does nothing unless start completed.
		if(!isStarted) return;
		
		ServerContext context = null;
		try {
			context = ServerContext.getInstance();
			// 触发停止生命周期。
			fireLifecycleEvent("stop", context);
		} catch (Exception e) {
			// isStarted is cleared even when a listener fails; the exception is then rethrown and
			// the cleanup below is skipped.
			isStarted = false;
			log.error(e);
			throw new LifecycleException(e);
		}
		
		isStarted = false;
		// 释放文件锁封闭的资源
		try{
			// Errors while closing are ignored so that the lock file is still deleted.
			if (lockStream != null){
				lockStream.close();
			}
		}catch (Exception e){
			//skip
		}
		// 删除被锁定文件。
		if (lockFile != null && lockFile.exists()) {
			lockFile.delete();
		}
		// Clearing ServerContext and EmbeddedSystemCache makes the next start rebuild them.
		ImprimaturStartUpListener.getInstance().stop();
		ServerContext.clear();
		EmbeddedSystemCache.clear();
		log.info(productName + " system service stoped");
		// Logging is unregistered last, after the final message has been logged.
		LogFactory.unRegister();
	}
	
	public boolean isStarted() {
		return isStarted;
	}
	
    /**
     * Prints to standard output between two banner lines rather than going through the logger.
     */
    private static void licenseError(String msg){
		System.out.println("$$$$$$$$$$$$$$$$  License Error $$$$$$$$$$$$$$$$");
        System.out.println(msg);
		System.out.println("$$$$$$$$$$$$$$$$  License Error $$$$$$$$$$$$$$$$");
    }
}
