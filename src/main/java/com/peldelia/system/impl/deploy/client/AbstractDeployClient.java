/*
 * Shared base for the server-specific deploy clients. It holds the EOS home and the online flag,
 * and copies web or ear files into the paths that subclasses compute through getWarPath and
 * getEarPath. Online subclasses reach the in-process JMX server through findMBeanServer and
 * findMBean. They block on waitAppStarted or waitAppStopped, which run a scanner thread polling
 * the runtime application registry and join it.
 */
package com.peldelia.system.impl.deploy.client;

import com.allavan.system.ServerContext;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.system.impl.deploy.DeployInfoManager;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public abstract class AbstractDeployClient implements DeployClient
{
	/**
	 * Package-visible logger used by the static wait helpers; JBossClient declares its own logger,
	 * which hides this one inside that class.
	 */
	static Logger	log				= LogFactory.getLogger(AbstractDeployClient.class);
	
	/**
	 * Limit on counted scanner iterations; each one sleeps 1000 ms, so a wait lasts at most about
	 * 60 seconds plus lookup time.
	 */
	private static int scanTimeout = 60;	//seconds
	/*
	 * EOS Root Path, eg. "D:/eos"
	 */
	protected String		eosHome;
	
	/**
	 * Starts true; JBossClient reads it to choose between JMX-backed work and plain file work.
	 */
	private boolean		online	= true;
	
	/*
	 * Polls the runtime application state once a second until it matches the
	 * expected state, the application disappears or the timeout is reached.
	 */
	private static class AppStatusScanner extends Thread
	{
		private String appName;
		private boolean started = true;
		
		public AppStatusScanner(String appName, boolean isStarted)
		{
			this.appName = appName;
			this.started = isStarted;
		}
		
		public void run()
		{
			int cnt = 0;
			// The loop stops on interrupt, after scanTimeout sleeps, or at once when the
			// application is not listed at all, so a start wait returns immediately if the runtime
			// has not registered the name yet. An interrupted sleep is swallowed and does not
			// advance cnt.
			while(!this.isInterrupted() && cnt!=scanTimeout) {
				ApplicationModel app = DeployInfoManager.findRuntimeServerApplication(this.appName);
				if ( app != null && app.isStarted()!=this.started) {
					try {
						Thread.sleep(1000);
						cnt++;
					} catch (Exception e) {
					}
				} else {
					break;
				}
			}
		}
	}
	
	static void waitAppStarted(String appName) {
		// The scanner runs on its own thread but is joined at once, so the caller blocks until it
		// ends; an exception during join is only logged.
		Thread thread = new AppStatusScanner(appName, true);
		thread.start();
		try {
			thread.join();
		}
		catch(Exception e) {
			log.warn(e);
		}
	}

	static void waitAppStopped(String appName) {
		Thread thread = new AppStatusScanner(appName, false);
		thread.start();
		try {
			thread.join();
		}
		catch(Exception e) {
			log.warn(e);
		}
	}

	public String getEosHome()
	{
		// Resolved lazily: the first call without a setter value reads the server home from
		// ServerContext and caches it.
		if (this.eosHome != null)
		{
			return this.eosHome;
		}
		eosHome = ServerContext.getInstance().getServerHome();
		return eosHome;
	}
	
	public void setEosHome(String eosHome)
	{
		this.eosHome = eosHome;
	}
	
	public boolean isOnline()
	{
		return this.online;
	}
	
	public void setOnline(boolean online)
	{
		this.online = online;
	}
	
	/**
	 * 将应用Web文件通过文件拷贝的方式拷贝到War目标目录
	 * 
	 * @param appName
	 * @param webDir
	 */
	void updateWarOffline(String appName, String webDir)
			throws Exception
	{
		try
		{
			File srcDir = new File(webDir);
			// The source must exist; any failure in the check or the copy is logged and rethrown
			// unchanged.
			if (!srcDir.exists()) {
				throw new Exception(srcDir.getAbsolutePath()+" does not exist.");
			}
			String targetDir = getWarPath(appName);
			FileHelper.copyFilesToDir(webDir, targetDir, true, true, false, null, null);
			log.debug("Web files of " + appName + " copyed to war dir");
		}
		catch (Exception e)
		{
			log.error("Failed to copy web files to war dir of " + appName, e);
			throw e;
		}
	}

	public void deleteWebFilesFrowWar(String appName, List<String> relativePaths)
			throws Exception
	{
		String warDir = getWarPath(appName);
		if (!new File(warDir).exists()) {
			return;
		}
		// Nothing happens when the war directory is missing or the list is null or empty.
		if (relativePaths == null || relativePaths.size() == 0) {
			return;
		}
		for(String relativePath : relativePaths) {
			// Entries are appended without a separator, so each must start with one, e.g.
			// "/WEB-INF/classes/a/B.class" gives <warDir>/WEB-INF/classes/a/B.class; missing files
			// are skipped.
			File fileDeleted = new File(warDir + relativePath);
			if (fileDeleted.exists()) {
				fileDeleted.delete();
			}
		}
		// File.delete only removes empty directories, so only directories already empty under
		// WEB-INF/classes disappear here.
		List<File> emptyDirs = FileHelper.listEmptyDirs(new File(warDir+"/WEB-INF/classes"));
		for(File dir : emptyDirs) {
			dir.delete();
		}
	}

	public boolean searchApp(String appName)
			throws Exception
	{
		// An application counts as present when its war holds WEB-INF/web.xml.
		File webFile = new File(getWarPath(appName) + "/WEB-INF/web.xml");
		if (webFile.exists())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * @param mBeanServe
	 * @param objectName
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	protected ObjectName findMBean(MBeanServer mBeanServe, String objectName)
			throws Exception
	{
		Set names = null;
		try
		{
			names = mBeanServe.queryNames(new ObjectName(objectName), null);
		}
		catch (Exception e)
		{
			throw e;
		}
		if (names == null || names.size() == 0)
		{
			log.debug("can't find " + objectName + " mbean!");
			return null;
		}
		ObjectName oname = null;
		Iterator<ObjectName> it = names.iterator();
		// With several matches, the first name from the Set iterator is returned, and that order
		// is not defined; no match returns null instead of throwing.
		if (it.hasNext())
		{
			oname = it.next();
		}
		return oname;
	}
	
	/**
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	protected MBeanServer findMBeanServer()
			throws Exception
	{
		MBeanServer mBeanServer = null;
		// Takes the first MBeanServer that MBeanServerFactory has registered in this JVM; an empty
		// list raises an exception.
		if (MBeanServerFactory.findMBeanServer(null).size() > 0)
		{
			mBeanServer = MBeanServerFactory.findMBeanServer(
					null).get(0);
		}
		else
		{
			throw new Exception("can't find MBeanServer");

		}
		return mBeanServer;
	}
	
	public void synchronizeEarToRepository(String appName) {
		
	}

	/**
	 * Does nothing here; JBossClient overrides it to remove ear directories flagged as deleted.
	 */
	public void cleanCorpseAppDirs() {
		
	}

	/**
	 * Just delete the files of a EAR dir, not include the empty EAR dir.
	 * 
	 * @param appName
	 */
	public void deleteEarFilesOnly(String appName) {
		
		String earDir = getEarPath(appName);
		// File.delete returns false instead of throwing, so entries that cannot go, such as
		// directories still holding files, stay without error.
		List<File> allfiles = FileHelper.listDirAndFiles(new File(earDir), null);
		for(File file: allfiles) {
			file.delete();
		}
		
	}
	
	public void updateEarFilesOnly(String appName, String srcEarDir) throws Exception {
		
		File srcDir = new File(srcEarDir);
		// Same copy as updateWarOffline but into the ear path, and failures propagate without the
		// error log.
		if (!srcDir.exists()) {
			throw new Exception(srcDir.getAbsolutePath()+" does not exist.");
		}
		String targetDir = getEarPath(appName);
		FileHelper.copyFilesToDir(srcEarDir, targetDir, true, true, false, null, null);
		log.debug("Web files of " + appName + " copyed to war dir");
		
	}
}
