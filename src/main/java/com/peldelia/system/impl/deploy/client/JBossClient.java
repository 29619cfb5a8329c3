/*
 * Deploys, updates and removes EOS applications on JBoss by copying exploded ear directories into
 * <jbossHome>/server/<configuration>/deploy and by editing JMS XML descriptors there. When online,
 * ear deploy, war update and undeploy are bracketed by stopping and restarting the JBoss URL
 * deployment scanner over JMX, and start, stop and reload go to the web module MBean. An online
 * undeploy first asks the MainDeployer to undeploy and then deletes the files. It marks any
 * directory it cannot remove so that cleanCorpseAppDirs deletes it later.
 */
package com.peldelia.system.impl.deploy.client;

import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.system.config.ServerConfig;
import com.peldelia.ext.system.deploy.QueueModel;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.system.impl.helper.XmlHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JBossClient extends AbstractDeployClient
{
	private static Logger	log	 = LogFactory.getLogger(JBossClient.class);
	
	/**
	 * Read from the ServerConfig attribute jboss.home.dir in the constructor; getEarRootPath later
	 * replaces it with its canonical form.
	 */
	public String		  jbossHome;
	/**
	 * 服务器配置名称
	 */
	public String		  configuration = "default";
	
	/*
	 * EAR部署文件根目录
	 */
	private String		  earRootPath;
	
	/**
	 * Marker file name; its presence inside a *.ear directory tells cleanCorpseAppDirs to delete
	 * that directory.
	 */
	private static final String DELETED_FLAG_FILE = "__deleted.eos";
	
	public JBossClient()
	{
		if ((configuration == null) || configuration.equals(""))
		{
			log.info("server configuration has not bean suppoted,default is used.");
			configuration = "dafault";
		}
		
		ServerConfig config = ServerConfig.getInstance();
		jbossHome = config.getAttribute("jboss.home.dir");
	}
	
	public String getEarRootPath()
	{
		// A value from setEarRootPath wins over the derived path.
		if (this.earRootPath != null)
		{
			return this.earRootPath;
		}
		
		// 获取应用部署的根目录。
		// e.g. jboss=>/server/{configuration}/deploy
		try
		{
			// The canonical path is stored back into jbossHome; on failure it is only logged and
			// the raw path is used. E.g. "/opt/jboss" with configuration "default" gives
			// "/opt/jboss/server/default/deploy".
			this.jbossHome = new File(this.jbossHome).getCanonicalPath();
		}
		catch (Exception e)
		{
			log.error(e);
		}
		return this.jbossHome + "/server/" + configuration + "/deploy";

	}
	
	public void setEarRootPath(String earRootPath)
	{
		this.earRootPath = earRootPath;
	}
	
	public void deployApp(String appName, String earPath)
			throws Exception
	{
		if (this.isOnline())
		{
			// JBoss在线部署
			this.stopDeploymentScanner();
			// The scanner restart sits in finally, so a failed copy does not leave the scanner
			// stopped; afterwards the caller waits up to about 60 seconds for the app to report
			// started.
			try {
				deployAppOffline(appName, earPath);
			} finally {
				this.startDeploymentScanner();
			}
			this.waitAppStarted(appName);
		}
		else
		{
			deployAppOffline(appName, earPath);		
		}

	}

	private void deployAppOffline(String appName, String earPath) throws Exception
	{
		File srcDir = new File(earPath);
		// Target is <earRoot>/<appName>.ear; the source must exist before any copying starts.
		String appDir = getEarRootPath() + "/" + appName + ".ear";
		if (!srcDir.exists()) {
			throw new Exception(srcDir.getAbsolutePath()+" does not exist.");
		}
		
		Project prj = new Project();
		Copy copy = new Copy();
		copy.setOverwrite(true);
		copy.setPreserveLastModified(true);
		copy.setEncoding(System.getProperty("file.encoding"));
		copy.setProject(prj);
		copy.setTodir(new File(appDir));
		copy.setIncludeEmptyDirs(true);
		FileSet fs = new FileSet();
		fs.setProject(prj);
		fs.setDir(new File(earPath));
		fs.setIncludes("**/**");
		copy.addFileset(fs);
		copy.execute();
		log.debug("Application " + appName + " deployed to " + earPath);
	}

	public void updateWar(String appName, String webDir)
			throws Exception
	{
		// Same scanner bracketing as deployApp, without waiting on the app state.
		if (this.isOnline())
		{
			// JBoss在线部署
			this.stopDeploymentScanner();
			try {
				super.updateWarOffline(appName, webDir);
			} finally {
				this.startDeploymentScanner();
			}
		}
		else
		{
			super.updateWarOffline(appName, webDir);		
		}
	}
		
	@Override
	public void updateEarFilesOnly(String appName, String srcEarDir)
			throws Exception
	{
		
		// Brackets the copy with the scanner even when offline; without an MBean server, both
		// scanner calls just return false. It then waits for the app to report started.
		this.stopDeploymentScanner();
		try {
			super.updateEarFilesOnly(appName, srcEarDir);
		} finally {
			this.startDeploymentScanner();
		}
		this.waitAppStarted(appName);
		
	}
	
	public void undeployApp(String appName)
			throws Exception
	{
		if (this.isOnline())
		{
			// JBoss在线卸载
			this.stopDeploymentScanner();
			// MainDeployer undeploy runs before the files are deleted; after the scanner restarts,
			// the caller blocks until the runtime drops the app or reports it stopped.
			try {
				undeployEarFromJboss(appName);
				undeployAppOnline(appName);
			} finally {
				this.startDeploymentScanner();
			}
			waitAppStopped(appName);
		}
		else
		{
			undeployAppOffline(appName);
		}
	}
	
	private void undeployAppOnline(String appName) throws Exception
	{
		String appDir = getEarRootPath() + "/" + appName + ".ear";
		
		File earDir = new File(appDir);
		if (!earDir.exists()) {
			log.warn(appDir+" does not exist.");
		}
		else {
			FileHelper.removeFiles(appDir, "*.jar");
			FileHelper.removeFiles(appDir, "**/*.xml", "**/META-INF/application.xml");
			FileHelper.removeFiles(appDir, "**/**", "**/*.jar,**/*.xml");
			// Delete empty directories.
			List<File> dirsToDelete = FileHelper.listEmptyDirs( new File(appDir) );
			for(File dir: dirsToDelete) {
				dir.delete();
			}
			earDir.delete();
			// Mark the directory so that cleanCorpseAppDirs can remove it later.
			if (earDir.exists()) {
				String deleteFlagFilename = appDir + "/" + DELETED_FLAG_FILE;
				new File(deleteFlagFilename).createNewFile();
			}
		}
	}
	
	private void undeployAppOffline(String appName) throws Exception
	{
		String appDir = getEarRootPath() + "/" + appName + ".ear";
	
		// A missing directory only logs a warning; a failed cascade delete is logged too and does
		// not fail the undeploy.
		if (!new File(appDir).exists()) {
			log.warn(appDir+" does not exist.");
			return;
		}
		else {
			FileHelper.removeFiles(appDir, "*.jar");
			FileHelper.removeFiles(appDir, "**/*.xml");
			FileHelper.removeFiles(appDir, "**/**", "**/*.jar");
			try {
				FileHelper.rmdirCascade(appDir);
			}
			catch(Exception e) {
				log.warn(e);
			}
		}
	}
	
	public boolean startApp(String appName)
			throws Exception
	{
		// Offline it returns false without any JMX call; online failures become a new Exception
		// carrying only the original message.
		if (isOnline() == false)
		{
			return false;
		}
		
		try
		{
			return callWebModuleMBeanMethod(appName, "start");
		}
		catch (Exception e)
		{
			throw new Exception("start web application " + appName
					+ " failed. " + e.getMessage());
		}
	}
	
	public boolean stopApp(String appName)
			throws Exception
	{
		if (isOnline() == false)
		{
			return false;
		}
		
		try
		{
			// Same contract as startApp, with the stop operation.
			return callWebModuleMBeanMethod(appName, "stop");
		}
		catch (Exception e)
		{
			throw new Exception("stop web application " + appName
					+ " failed. " + e.getMessage());
		}
	}
	
	public boolean reloadApp(String appName)
			throws Exception
	{
		// reload/restart 应用是在线命令，所以服务器普通启动情况下不需要调用该方法
		if (isOnline() == false)
		{
			return false;
		}
		
		try
		{
			return callWebModuleMBeanMethod(appName, "reload");
		}
		catch (Exception e)
		{
			throw new Exception("reload web application " + appName
					+ " failed. " + e.getMessage());
		}
	}
	
	/**
	 * @param appName
	 * @param methodName
	 * @return
	 */
	private boolean callWebModuleMBeanMethod(String appName, String methodName)
			throws Exception
	{
		MBeanServer mBeanServer = findMBeanServer();
		// The trailing ",*" matches the module whatever its other key properties, e.g. appName
		// "demo" queries "jboss.web:j2eeType=WebModule,name=//localhost/demo,*". The operation is
		// invoked without arguments, and success returns true.
		ObjectName oname = findMBean(mBeanServer,
				"jboss.web:j2eeType=WebModule,name=//localhost/" + appName
						+ ",*");
		try
		{
			mBeanServer.invoke(oname, methodName, null, null);
		}
		catch (Exception e)
		{
			throw new Exception("can't " + methodName + " " + appName
					+ " web application!\n" + e.getMessage());
		}
		return true;
	}
	
	/**
	 * @param queue
	 * @throws Exception
	 */
	public void deployQueue(QueueModel queue) throws Exception 
	{
		deployQueueOffline(queue);
	}
	
	/**
	 * @param queue
	 * @throws Exception
	 */
	private void deployQueueOffline(QueueModel queue) throws Exception	
	{
		 // The queue is keyed by its JNDI name, e.g. "queue/Orders" matches the mbean named
		 // "jboss.mq.destination:service=Queue,name=queue/Orders".
		 String jmsConfigFile = getEarRootPath() +"/jms/jbossmq-destinations-service.xml";
		 Document doc = XmlHelper.parsseDocument(jmsConfigFile);
		 Element rootNode = doc.getDocumentElement();
		 Element mbean = XmlHelper.findElement(rootNode,"mbean", "name", "jboss.mq.destination:service=Queue,name="+queue.getJndiName());
		  if (mbean == null)
		  {
			   // A new queue gets an mbean element with the Queue code class and a
			   // DestinationManager depends child, appended under the root.
			   mbean = XmlHelper.createElement(doc, "mbean", "code", "org.jboss.mq.server.jmx.Queue");
		       mbean.setAttribute("name", "jboss.mq.destination:service=Queue,name="+queue.getJndiName());
		      
		       XmlHelper.appendElement(mbean,"depends", "optional-attribute-name",  "DestinationManager",  "jboss.mq:service=DestinationManager" );
		   
		       rootNode.appendChild(mbean);
		  }
		  else
		  {
			   // An existing queue keeps its element, but the DestinationManager depends child is
			   // removed if present and appended again, so both branches end with the same depends
			   // entry.
			   Element depends = XmlHelper.findElement(mbean,"depends", "optional-attribute-name",  "DestinationManager");
			   
			   if(depends == null)
			   {
				   XmlHelper.appendElement(mbean,"depends", "optional-attribute-name",  "DestinationManager",  "jboss.mq:service=DestinationManager" ); 
			   }
			   else
			   {
				   mbean.removeChild(depends);
				   XmlHelper.appendElement(mbean,"depends", "optional-attribute-name",  "DestinationManager",  "jboss.mq:service=DestinationManager" ); 
			   }
		  }

		 XmlHelper.saveDocument(doc, jmsConfigFile);
		 log.debug("Add "+queue.getJndiName()+" to "+jmsConfigFile);
	}

	public void undeployQueue(QueueModel queue) throws Exception 
	{
		undeployQueueOffline(queue);
	}

	/**
	 * @param queue
	 * @throws Exception
	 */
	private void undeployQueueOffline(QueueModel queue) throws Exception	{
		
		
		log.debug(" start to undeploy a queue ("+queue.getQueueName()+") ....");
		
		String jmsConfigFile = getEarRootPath() +"/jms/jbossmq-destinations-service.xml";
		
		Document doc = XmlHelper.parsseDocument(jmsConfigFile);
		Element rootNode = doc.getDocumentElement();

		// Matching uses the JNDI name; when nothing matches, the file is not rewritten.
		Element mbean = XmlHelper.findElement(rootNode,"mbean", "name", "jboss.mq.destination:service=Queue,name="+queue.getJndiName());
		
	    if (mbean != null) {
		      rootNode.removeChild(mbean);
		      XmlHelper.saveDocument(doc, jmsConfigFile);
		      log.debug("Remove "+queue.getJndiName()+" to "+jmsConfigFile);
	    }
	}


	
	public void undeployTopic(String topicName) throws Exception
	{
		undeployTopicOffline(topicName);
	}

	private void undeployTopicOffline(String topicName) throws Exception
	{
		log.debug(" start to undeploy a topic ("+topicName+") ....");
    
    // Each topic has its own <earRoot>/jms/<topicName>-service.xml file, and undeploying deletes
    // it.
    File targetFile = new File(getEarRootPath()+"/jms/"+topicName+"-service.xml");
    
    if (targetFile.exists()) {
      try {
        // File.delete returns false instead of throwing, so the catch only sees runtime errors
        // such as SecurityException.
        targetFile.delete();
      }
      catch (Exception e) {
          Exception e2 =new Exception("undeploy a topic ("+topicName+") unsuccessfully because "+targetFile.getAbsolutePath()
              + " can not be deleted. "+e.getMessage());
          log.error(e2.getMessage());
          throw e2;
      }
      log.debug(" undeploy a  topic  ("+topicName+") ...ok");
    }
    else {
      // A missing file is not an error: the FileNotFoundException is built only for its message,
      // which is logged at warn level.
      Exception e=new FileNotFoundException("undeploy topic ("+topicName+") unsuccessfully because it it not exits.");
      log.warn(e.getMessage());
    }
	}
	
	public String getEarPath(String appName)
	{
		// E.g. "demo" gives <earRoot>/demo.ear, and getWarPath then gives
		// <earRoot>/demo.ear/demo.war, the war nested inside the exploded ear.
		return getEarRootPath() + "/" + appName + ".ear";
	}
	
	public String getWarPath(String appName)
	{
		return getEarPath(appName) + "/" + appName + ".war";
	}

	/**
	 * @return
	 */
	private boolean stopDeploymentScanner() throws Exception
	{
    MBeanServer mBeanServer=null;
    
    try {
      mBeanServer = findMBeanServer();
    }
    catch (Exception e) {
      log.error("Can't find mbean server."+e);
    }
    // Returns false when no MBean server is found; otherwise it returns true even if the stop
    // invoke fails, which is only logged.
    if (mBeanServer ==null) return false;
    
		ObjectName oname = findMBean(mBeanServer,
				"jboss.deployment:type=DeploymentScanner,flavor=URL");
		try
		{
			mBeanServer.invoke(oname, "stop", null, null);
		}
    
    catch (Exception e) {
      log.warn("can't stop deployment scanner !\n"+e+" "+e.getCause());
		}
		return true;
	}

	/**
	 * @return
	 */
	private boolean startDeploymentScanner() throws Exception
	{
    // Mirrors stopDeploymentScanner with the start operation, under the same true/false rules.
    MBeanServer mBeanServer=null;
    try {
      mBeanServer = findMBeanServer();
    }
    catch (Exception e) {
      log.error("Can't find mbean server."+e);
    }
    if (mBeanServer ==null) return false;
		
    ObjectName oname = findMBean(mBeanServer,
				"jboss.deployment:type=DeploymentScanner,flavor=URL");
		try
		{
			mBeanServer.invoke(oname, "start", null, null);
		}
    catch (Exception e) {
        log.warn("can't stop deployment scanner !\n"+e+" "+e.getCause());
		}
		return true;
	}
		
	/**
	 * 从JBoss服务器上卸载指定应用的ear文件.
	 * 
	 * @param appName
	 */
	private void undeployEarFromJboss(String appName)
	{
	  MBeanServer mBeanServer=null;
		try
		{
			mBeanServer = findMBeanServer();
		}catch(Exception e) {
			log.error("Can't find mbean server."+e);
		}
		if(mBeanServer ==null) return;
	
		try
		{
			// Four undeploy calls run in order: the war, eos-access-ejb.jar,
			// META-INF/application.xml, then the whole ear, each as "file:/" plus the path. An
			// exception skips the remaining calls and is only logged, so undeployApp goes on to
			// delete files.
			ObjectName oname = findMBean(mBeanServer, "jboss.system:service=MainDeployer");
      String url0 = "file:/"+getWarPath(appName);
      String url1 = "file:/"+getEarPath(appName)+"/eos-access-ejb.jar";
      String url2 = "file:/"+getEarPath(appName)+"/META-INF/application.xml";
      String url3 = "file:/"+getEarPath(appName);
			mBeanServer.invoke(oname, "undeploy", new Object[]{url0}, new String[] {"java.lang.String"});
      log.debug("undeploy "+url0);
      mBeanServer.invoke(oname, "undeploy", new Object[]{url1}, new String[] {"java.lang.String"});
      log.debug("undeploy "+url1);
      mBeanServer.invoke(oname, "undeploy", new Object[]{url2}, new String[] {"java.lang.String"});
      log.debug("undeploy "+url2);
      mBeanServer.invoke(oname, "undeploy", new Object[]{url3}, new String[] {"java.lang.String"});
      log.debug("undeploy "+url3);
		}catch(Exception e) {
			log.warn("can't undeploy "+appName+".ear from jboss", e.getCause());
		}
	}

	/**
	 * 验证AppServer的控制台用户/密码是否正确
	 * 
	 * @param user
	 * @param password
	 * @return
	 * @throws Exception
	 */
	public boolean validateAppServerConsoleUserPassword(String user,
			String password)
			throws Exception
	{
		// Returns true for any user and password without consulting the server.
		boolean validated = true;
		
		return validated;
	}
	
	/**
	 * 得到应用服务器端口
	 * 
	 * @return key = 端口名称；value=端口
	 * @throws Exception
	 */
	public Map<String, Integer> findAppServerPorts() throws Exception
	{
		Map<String, Integer> maps = new HashMap<String, Integer>();
		// Reads server.xml under the fixed default configuration directory rather than the
		// configuration field; a missing file throws FileNotFoundException.
		String configFile = ServerConfig.getInstance().getAttribute(
				"jboss.home.dir")
				+ "/server/default/deploy/jbossweb-tomcat55.sar/server.xml";
		if (!new File(configFile).exists())
		{
			throw new FileNotFoundException(configFile + " not found!");
		}
		Document doc = null;
		
		try
		{
		  doc = XmlHelper.parsseDocument(configFile);
		}
		catch(Exception e)
		{
		  throw e;
		}
		
		Element root = doc.getDocumentElement();
		Element webNode = XmlHelper
				.findElement(root, "Service", "name", "jboss.web");
		// Without a Service named jboss.web, the result is an empty map rather than an exception.
		if (webNode == null)
		{
			log.error("jboss.web not found in " + configFile + "!");
			return maps;
		}

		// The AJP entry is keyed by its own protocol value, e.g. protocol "AJP/1.3" with port
		// "8009" adds "AJP/1.3" -> 8009; a non-numeric port throws NumberFormatException.
		Element ajpNode = XmlHelper.findElement(webNode, "Connector",
				"protocol", "AJP/", 1);
		
		if (ajpNode != null)
		{
			String ajpPortName = XmlHelper.findAttribute(ajpNode, "protocol");
			String ajpPort = XmlHelper.findAttribute(ajpNode, "port");
			maps.put(ajpPortName, Integer.valueOf(ajpPort));
		}else
			throw new Exception("AJP Connector not found.");
			
		// The HTTP connector is the one carrying a maxHttpHeaderSize attribute; a missing AJP or
		// HTTP connector fails the whole call.
		Element httpNode = XmlHelper.findElementByExistingAttributes(webNode, "Connector",
				new String[]{"maxHttpHeaderSize"});
		if (httpNode != null)
		{
			String httpPort = XmlHelper.findAttribute(httpNode, "port");
			maps.put("HTTP", Integer.valueOf(httpPort));
		}else
			throw new Exception("HTTP Connector not found.");
		return maps;
	}

  public void deploySysJar(String jarsDir, boolean overwrite)throws Exception{
    // Built from the jbossHome field, which is canonical only if getEarRootPath ran before.
    String libDir = this.jbossHome + "/server/" + configuration + "/lib";
    try
    {
      File srcDir = new File(jarsDir);
      if (!srcDir.exists()) {
        throw new Exception(srcDir.getAbsolutePath()+" does not exist.");
      }
      FileHelper.copyFilesToDir(jarsDir, libDir, true, true, false, null, null);
      log.debug("System jar files copyed to " + libDir + " dir");
    }
    catch (Exception e)
    {
      log.error("Failed to copy jar files to " + libDir + " dir of", e);
      throw e;
    }
  }
	
	@Override
	public void deleteEarFilesOnly(String appName) {
		
		try {
			// Scanner errors are swallowed so the deletion still proceeds.
			this.stopDeploymentScanner();
		}
		catch (Exception e) {
			
		}
		
		String earDir = getEarPath(appName);
		List<File> allfiles = FileHelper.listDirAndFiles(new File(earDir), null);
		for(File file: allfiles) {
			// Keeps any file named application.xml whose absolute path contains META-INF; other
			// entries that cannot be deleted, such as non-empty directories, stay without error.
			if (file.getName().equals("application.xml") && file.getAbsolutePath().indexOf("META-INF")>0) {
				continue;
			}
			file.delete();
		}
		
		try {
			this.startDeploymentScanner();
		}
		catch (Exception e) {
			
		}
		
	}
	
	
	/**
	 * 清理应用部署目录（/deploy）下失败的应用目录，主要包括清理了ear/war下的所有文件及该文件夹 
	 */
	public void cleanCorpseAppDirs() {
		
		String earRootDir = getEarRootPath();
		// Only *.ear directories directly under the deploy root are checked, and each is removed
		// only when it holds the marker that undeployAppOnline writes.
		File[] earDirs = new File(earRootDir).listFiles(new FileFilter(){
			public boolean accept(File pathname)
			{
				if (pathname.isDirectory() && pathname.getName().endsWith(".ear")) {
					return true;
				}
				return false;
			}
			
		});
		for(File earDir : earDirs) {
			String deleteFlagFile = earDir.getAbsolutePath() + "/" + DELETED_FLAG_FILE;
			if (new File(deleteFlagFile).exists()) {
				FileHelper.rmdirCascade(earDir);
			}
		}
		
	}
	
}
