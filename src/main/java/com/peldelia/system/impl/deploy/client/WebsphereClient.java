/*
 * Drives a local WebSphere profile from the command line: applications and JMS queues are
 * installed, started, stopped and removed by running the profile's wsadmin script with a JACL
 * script from the server home plus positional arguments such as cell, node and server names.
 * Profile home, cell, node, server and credentials are read once in the constructor from
 * ServerConfig and shared by every command. Each launch goes through ProcessOutputReader, which
 * drains stdout and stderr on two threads, and success is judged only by a marker string in that
 * output. Deployment first runs ejbdeploy to build a converted ear in a temporary directory. Ear
 * updates are mirrored into WebSphere's configuration repository by a low-priority background
 * thread unless the server's group is a cluster.
 */
package com.peldelia.system.impl.deploy.client;

import com.allavan.system.ServerContext;
import com.allavan.system.group.mbean.GroupModel;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.ext.system.config.ServerConfig;
import com.peldelia.ext.system.deploy.QueueModel;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.ext.system.helper.StringHelper;
import com.peldelia.ext.system.helper.SystemHelper;
import com.peldelia.ext.system.helper.zip.EOSZipper;
import com.peldelia.ext.system.helper.zip.FileExcludeFilter;
import com.peldelia.ext.system.helper.zip.FileIncludeFilter;
import com.peldelia.system.impl.deploy.DomainManager;
import com.peldelia.system.impl.helper.XmlHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebsphereClient extends AbstractDeployClient {

	private static Logger log = LogFactory.getLogger(WebsphereClient.class);

	private String username;
	private String password;

	private String osName;
	/**
	 * Attribute keys looked up in ServerConfig by the constructor; only the values read at
	 * construction time are used afterwards.
	 */
	private String CELLNAME_KEY = "WAS_CELL";
	private String NODENAME_KEY = "WAS_NODE";
	private String SERVERNAME_KEY = "appServerName";

	private String PROFILE_HOME_KEY = "WAS_PROFILE_HOME";

	private String EOSHOME = "EOS_HOME";

	String wasHome;
	String wasProfileHome;
	String cellName;
	String nodeName;
	String serverName;

	/**
	 * A wsadmin run counts as successful only when this marker appears in its combined output; the
	 * process exit code is never checked.
	 */
	private String SCRIPT_EXECUTE_FLAG = "@!Script Executed Succeed!@";

	/**
	 * All paths and names are fixed here, so configuration changes need a new client instance to
	 * take effect.
	 */
	public WebsphereClient() {
		this.osName = ServerContext.getInstance().getOsName();
		this.eosHome = ServerContext.getInstance().getServerHome();
		ServerConfig config = ServerConfig.getInstance();
		wasHome = config.getAttribute("WAS_HOME");
		wasProfileHome = config.getAttribute(PROFILE_HOME_KEY);
		try {
			wasProfileHome = new File(wasProfileHome).getCanonicalPath();
		} catch (Exception e) {
			log.error(e);
		}
		// Backslashes become forward slashes so every path later built as wasProfileHome plus
		// "/bin/..." or "/config/..." uses one separator style.
		wasProfileHome = wasProfileHome.replaceAll("\\\\", "/");

		cellName = config.getAttribute(CELLNAME_KEY);
		nodeName = config.getAttribute(NODENAME_KEY);
		serverName = config.getAttribute(SERVERNAME_KEY);

		this.password = config.getDecryptedPassword();
		// A missing or empty password becomes the literal text null, but if the username is also
		// empty the block below resets both to empty strings.
		if (password == null || password.length() == 0) {
			password = "null";
		}
		
		this.username = config.getUsername();
		//允许使用空用户和密码
		if (username == null || username.length() == 0) {
			username = "";
			password = "";
		}
	}
	
	/**
	 * Runs a JACL command with the stored credentials and throws, carrying the masked command line
	 * and full output, when the success marker is missing, so callers treat any normal return as
	 * success.
	 */
	private boolean executeCmd(String[] command) throws Exception {
		StringBuffer buf = new StringBuffer();
		// The first five slots are fixed: script path, -user, user name, -password, password; the
		// caller's arguments follow from index 5 in their given order.
		String[] cmd = new String[(5 + command.length)];
		if (osName.toLowerCase().indexOf("window") >= 0) {
			cmd[0] = wasProfileHome + "/bin/wsadmin.bat";
		} else {
			cmd[0] = wasProfileHome + "/bin/wsadmin.sh";
		}
		cmd[1] = "-user";
		cmd[2] = this.username;
		cmd[3] = "-password";
		cmd[4] = this.password;
		
		// The logged copy of the command masks the password, while the real array passed to exec
		// carries it in clear.
		buf.append(cmd[0]).append(" -user ").append(this.username).append(" -password ******").append(" ");

		for (int i = 0; i < command.length; i++) {
			cmd[5 + i] = command[i];
			buf.append(command[i]).append(" ");
		}

		try {
			Runtime runtime = Runtime.getRuntime();
			Process proc = runtime.exec(cmd);
			String cmdResult = new ProcessOutputReader().read(proc);
			log.debug("wsadmin excute " + buf.toString());
			log.debug("wsadmin excuted result:" + cmdResult);
			// Stdout and stderr are merged by the reader, so the marker is found whichever stream
			// the script prints it on.
			if (cmdResult.indexOf(SCRIPT_EXECUTE_FLAG) > 0) {
				return true;
			} else {
				throw new Exception("wsadmin excute " + buf.toString()
						+ " wsadmin excuted result:" + cmdResult);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Variant with caller-supplied credentials that logs a warning and returns false when the
	 * marker is missing, letting credential validation report a plain failure instead of an
	 * exception; launch or read errors still propagate.
	 */
	private boolean executeCmd(String userName, String passWord,
			String[] command) throws Exception {
		String cmdString = "";
		String[] cmd = new String[(5 + command.length)];
		if (osName.toLowerCase().indexOf("window") >= 0) {
			cmd[0] = wasProfileHome + "/bin/wsadmin.bat";
		} else {
			cmd[0] = wasProfileHome + "/bin/wsadmin.sh";
		}
		cmd[1] = "-user";
		cmd[2] = userName;
		cmd[3] = "-password";
		cmd[4] = passWord;

		cmdString += cmd[0] + " -user " + userName + " -password ****** ";

		for (int i = 0; i < command.length; i++) {
			cmd[5 + i] = command[i];
			cmdString += command[i] + " ";
		}
		try {
			Runtime runtime = Runtime.getRuntime();
			Process proc = runtime.exec(cmd);
			String cmdResult = new ProcessOutputReader().read(proc);
			log.debug("wsadmin excute " + cmdString);
			log.debug("wsadmin excuted result:" + cmdResult);
			if (cmdResult.indexOf(SCRIPT_EXECUTE_FLAG) > 0) {
				return true;
			} else {
				log.warn(new Exception("wsadmin excute " + cmdString
						+ " wsadmin excuted result:" + cmdResult));
				return false;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Converts the ear with ejbdeploy, checks the converted file exists, then installs it with
	 * install_app.jacl; the temporary directory is removed on every path, including conversion
	 * failure.
	 */
	public void deployApp(String appName, String earPath) throws Exception {
		// The millisecond timestamp keeps concurrent or repeated deployments from sharing a work
		// directory, e.g. tmp/eartmp1700000000000 holding app1700000000003.ear.
		String newTmpPath = SystemHelper.getInstance(eosHome).getTempDir()
				+ "/eartmp" + System.currentTimeMillis();
		new File(newTmpPath).mkdir();
		String newEarPath = newTmpPath + "/app" + System.currentTimeMillis()	+ ".ear";

		String ret = "";
		try {
			ret = convertEarForEJB(earPath, newTmpPath, newEarPath);
		} catch (Exception e1) {
			FileHelper.rmdirCascade(newTmpPath);
			throw new Exception("convert ear for ejb failed." + e1);
		}
		// The output of ejbdeploy is not checked for errors, so the existence of the output ear is
		// the only test that conversion worked; its text is attached to the exception.
		if (!(new File(newEarPath).exists())) {
			FileHelper.rmdirCascade(newTmpPath);
			throw new Exception("convert ear for ejb failed." + ret);
		}

		String cmdFile = eosHome	+ "/scripts/websphere/6.1/scripts/install_app.jacl";
		String[] cmd = new String[7];
		cmd[0] = "-f";
		cmd[1] = cmdFile;
		cmd[2] = cellName;
		cmd[3] = nodeName;
		cmd[4] = serverName;
		// The JACL script gets the ear path with forward slashes even on Windows.
		cmd[5] = StringHelper.replace(newEarPath, "\\", "/");
		cmd[6] = appName;

		try {
			boolean result = executeCmd(cmd);
			if (result) {
				log.info("----- deploy a EAR [" + appName + "] ...ok");
			}
		} catch (Exception e) {
			log.error("----- deploy a EAR [" + appName + "] ...error");
			throw e;
		} finally {
			FileHelper.rmdirCascade(newTmpPath);
		}
	}

	/**
	 * Runs ejbdeploy with the source ear, working directory and target ear; if the first run
	 * prints fewer than 10 stdout lines it is run exactly once more and only the second run's
	 * output is returned.
	 */
	private String convertEarForEJB(String earPath, String newTmpPath,
			String newEarPath) throws Exception {
		String cmdString = "";
		String cmdResult = "";

		String[] cmd = new String[5];
		if (osName.toLowerCase().indexOf("window") >= 0) {
			cmd[0] = wasProfileHome + "/bin/ejbdeploy.bat";
		} else {
			cmd[0] = wasProfileHome + "/bin/ejbdeploy.sh";
		}
		cmd[1] = earPath;
		cmd[2] = newTmpPath;
		cmd[3] = newEarPath;
		cmd[4] = "-keep";
		cmdString += cmd[0] + " " + earPath + " " + newTmpPath + " "	+ newEarPath + " " + "-keep";
		log.debug("wsadmin excute " + cmdString);
		try {
			Runtime runtime = Runtime.getRuntime();
			Process proc = runtime.exec(cmd);
			ProcessOutputReader outputReader = new ProcessOutputReader();
			cmdResult = outputReader.read(proc);
			// Only stdout lines are counted, so a run that writes mostly to stderr also triggers
			// the rerun.
			int lineCnt = outputReader.getOutputLineCnt();
			// 输出过少时再执行一次
			if (lineCnt < 10) {
				runtime = Runtime.getRuntime();
				proc = runtime.exec(cmd);
				outputReader = new ProcessOutputReader();
				cmdResult = outputReader.read(proc);
			}
			log.debug("wsadmin excuted result:" + cmdResult);
			return cmdResult;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * A failing stop throws before start is attempted, leaving the application stopped.
	 */
	public boolean reloadApp(String appName) throws Exception {
		try {
			stopApp(appName);
			startApp(appName);
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Arguments after the script are cell, node, server and application name, the same layout used
	 * by the stop and uninstall scripts.
	 */
	public boolean startApp(String appName) throws Exception {
		String cmdFile = eosHome + "/scripts/websphere/6.1/scripts/app_start.jacl";
		String[] cmd = new String[6];
		cmd[0] = "-f";
		cmd[1] = cmdFile;
		cmd[2] = cellName;
		cmd[3] = nodeName;
		cmd[4] = serverName;
		cmd[5] = appName;

		try {
			return executeCmd(cmd);
		} catch (Exception e) {
			throw e;
		}
	}

	public boolean stopApp(String appName) throws Exception {
		String cmdFile = eosHome + "/scripts/websphere/6.1/scripts/app_stop.jacl";
		String[] cmd = new String[6];
		cmd[0] = "-f";
		cmd[1] = cmdFile;
		cmd[2] = cellName;
		cmd[3] = nodeName;
		cmd[4] = serverName;
		cmd[5] = appName;
		try {
			return executeCmd(cmd);
		} catch (Exception e) {
			throw e;
		}
	}

	public void undeployApp(String appName) throws Exception {
		String cmdFile = eosHome + "/scripts/websphere/6.1/scripts/app_uninstall.jacl";
		String[] cmd = new String[6];
		cmd[0] = "-f";
		cmd[1] = cmdFile;
		cmd[2] = cellName;
		cmd[3] = nodeName;
		cmd[4] = serverName;
		cmd[5] = appName;

		try {
			boolean result = executeCmd(cmd);
			if (result) {
				log.debug("----- undeployApp [" + appName + "] ...ok");
			}
		} catch (Exception e) {
			log.debug("----- undeployApp [" + appName + "] ...error");
			throw e;
		}
	}

	/**
	 * Looks the JNDI name up in a default InitialContext; only NameNotFoundException means absent,
	 * while any other lookup failure is logged and counts as present so the undeploy continues.
	 */
	private boolean searchQueueByJndiNameForUndeploy(String jndiName)
			throws Exception {

		Destination q = null;
		try {

			Context ctx = new InitialContext();
			q = (Destination) ctx.lookup(jndiName);

		} catch (NameNotFoundException e) {
			return false;
		} catch (Exception e) {
			log.debug(e);
		}

		return true;
	}

	public void deployQueue(QueueModel queue) throws Exception {

		addQueue(queue);
	}

	/**
	 * The create script receives node and server but no cell, followed by destination name, queue
	 * name, queue JNDI name, MDB name and MDB JNDI name in that order.
	 */
	private void addQueue(QueueModel queue) throws Exception {

		String destName = queue.getDestName();
		String queueName = queue.getQueueName();
		String queuejndi = queue.getJndiName();
		String mdbName = queue.getMdbName();
		String mdbjndi = queue.getMdbjndi();

		// The script location here comes from the EOS_HOME system property, not from the server
		// home read in the constructor.
		String eosHome = System.getProperty(EOSHOME);
		String cmdFile = eosHome + "/scripts/websphere/6.1/scripts/create_queue.jacl";

		String[] cmd = new String[9];
		cmd[0] = "-f";
		cmd[1] = cmdFile;
		cmd[2] = nodeName;
		cmd[3] = serverName;
		cmd[4] = destName;
		cmd[5] = queueName;
		cmd[6] = queuejndi;
		cmd[7] = mdbName;
		cmd[8] = mdbjndi;

		try {
			boolean result = executeCmd(cmd);
			if (result) {
				log.debug("----- deploy Queue [" + queue.getDestName() + "] ...ok");
			}
		} catch (Exception e) {
			log.debug("----- deploy Queue [" + queue.getDestName() + "] ...error");
			throw e;
		}
	}

	/**
	 * Silently returns when the queue's JNDI name is not bound; otherwise removes it by queue name
	 * and MDB name.
	 */
	public void undeployQueue(QueueModel queue) throws Exception {

		boolean queueexist = searchQueueByJndiNameForUndeploy(queue.getJndiName());
		if (queueexist == false) {
			return;
		}

		String cmdFile = eosHome + "/scripts/websphere/6.1/scripts/delete_queue.jacl";
		String[] cmd = new String[7];

		cmd[0] = "-f";
		cmd[1] = cmdFile;
		cmd[2] = cellName;
		cmd[3] = nodeName;
		cmd[4] = serverName;
		cmd[5] = queue.getQueueName();
		cmd[6] = queue.getMdbName();

		try {
			boolean result = executeCmd(cmd);
			if (result) {
				log.debug("----- undeploy Queue [" + queue.getDestName() + "] ...ok");
			}
		} catch (Exception e) {
			log.debug("----- undeploy Queue [" + queue.getDestName() + "] ...error");
			throw e;
		}
	}

	/**
	 * Delegates to the superclass's offline update rather than running a wsadmin script.
	 */
	public void updateWar(String appName, String webDir) throws Exception {
		// 使用离线方式更新war包
		super.updateWarOffline(appName, webDir);
	}

	/**
	 * These paths point at exploded directories under the install root, e.g. app demo gives
	 * <root>/<cell>/demo.ear and demo.ear/demo.war inside it; the repository sync zips from them.
	 */
	public String getEarPath(String appName) {
		return getEarRootPath() + "/" + appName + ".ear";
	}

	public String getWarPath(String appName) {
		return getEarPath(appName) + "/" + appName + ".war";
	}

	/**
	 * APP_INSTALL_ROOT overrides the default <profile>/installedApps; the cell name is appended in
	 * both cases, e.g. profile /opt/was/p1 and cell c1 give /opt/was/p1/installedApps/c1.
	 */
	public String getEarRootPath() {
		String rootPath = ServerConfig.getInstance().getAttribute(
				"APP_INSTALL_ROOT");
		if (rootPath == null) {
			rootPath = wasProfileHome + "/installedApps/"  + cellName;
		} else {
			rootPath = rootPath + "/" + cellName;
		}
		return rootPath;
	}
	
	public void setEarRootPath(String earRootPath){
		return;
	}

	public String getCellName() {
		return cellName;
	}

	public String getNodeName() {
		return nodeName;
	}

	public String getPassword() {
		return password;
	}

	public String getServerName() {
		return serverName;
	}

	public String getUsername() {
		return username;
	}

	public String getWasProfileHome() {
		return wasProfileHome;
	}

	/**
	 * Runs validatePassword.jacl with the given credentials instead of the stored ones; a missing
	 * success marker yields false, while a failure to launch or read the process throws.
	 */
	public boolean validateAppServerConsoleUserPassword(String user,
			String password) throws Exception {
		boolean validated = true;
		log.debug("validateAppServerConsoleUserPassword:connect to Server:" + user + ",******,....");
		String cmdFile = eosHome + "/scripts/websphere/6.1/scripts/validatePassword.jacl";
		String[] cmd = { "-f", cmdFile };
		try {
			boolean result = executeCmd(user, password, cmd);
			if (result) {
				log.debug("validateAppServerConsoleUserPassword ok");
				validated = true;
			}else {
				log.debug("validateAppServerConsoleUserPassword ...error. ");
				validated = false;
			}
			return validated;
		} catch (Exception e) {
			log.debug("validateAppServerConsoleUserPassword ...error. ");
			throw e;
		}
	}

	/**
	 * Collects a finished process's stdout and stderr into one string; each instance counts lines
	 * for one run, so a fresh reader is needed per process.
	 */
	class ProcessOutputReader {
		/**
		 * Incremented only by the stdout thread and read by callers after read() has joined it,
		 * which makes the final count visible.
		 */
		private int lineCnt = 0;
		public int getOutputLineCnt(){
			return lineCnt;
		}
		public String read(final Process proc) {
			final StringBuffer sb = new StringBuffer();
			// Appended after every line from either stream; the readLine terminators themselves
			// are dropped.
			final String lineSep = ServerContext.getInstance().getOsName()
					.toLowerCase().startsWith("windows") ? "\n\r" : "\n";
			// Both streams are drained concurrently so the child never blocks on a full pipe while
			// waitFor is pending; the shared StringBuffer is synchronized, so lines from the two
			// streams may interleave but are not corrupted.
			Thread outputThread = new Thread() {
				@Override
				public void run() {
					String line = "";
					BufferedReader reader = null;
					InputStream is = proc.getInputStream();
					InputStreamReader bis = null;
					try {
						bis = new InputStreamReader(
								new BufferedInputStream(is),
								ServerContext.getInstance().getEncoding());
						reader = new BufferedReader(bis);
						while ((line = reader.readLine()) != null) {
							sb.append(line);
							sb.append(lineSep);
							lineCnt ++;
						}
					} catch (IOException e) {
					} finally {
						try {
							reader.close();
						} catch (IOException e) {
						}
						try {
							bis.close();
						} catch (IOException e) {
						}
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			};
			// Mirrors the stdout reader but does not add to the line count.
			Thread errorputThread = new Thread() {
				@Override
				public void run() {
					String line = "";
					BufferedReader reader = null;
					InputStream is = proc.getErrorStream();
					InputStreamReader bis = null;
					try {
						bis = new InputStreamReader(
								new BufferedInputStream(is),
								ServerContext.getInstance().getEncoding());
						reader = new BufferedReader(bis);
						while ((line = reader.readLine()) != null) {
							sb.append(line);
							sb.append(lineSep);
						}
					} catch (IOException e) {
					} finally {
						try {
							reader.close();
						} catch (IOException e) {
						}
						try {
							bis.close();
						} catch (IOException e) {
						}
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			};
			outputThread.start();
			errorputThread.start();
			try {
				// An interrupt while waiting is ignored and the method goes on to join the
				// readers, which end once the streams close.
				proc.waitFor();
			} catch (InterruptedException e) {
			}
			try {
				// Joining guarantees all buffered output is in sb before it is returned; an
				// interrupt here is only logged and may return partial output.
				outputThread.join();
				errorputThread.join();
			} catch (InterruptedException e) {
				log.warn(e);
			}
			return new String(sb);
		}
	}

	/**
	 * 获取服务器端口列表
	 */
	public Map<String, Integer> findAppServerPorts() throws Exception {
		Map<String,Integer> maps = new HashMap<String,Integer>();
		// Ports come straight from the node's serverindex.xml on disk, not from a running server,
		// e.g. <profile>/config/cells/c1/nodes/n1/serverindex.xml.
		String configFile = wasProfileHome + "/config/cells/" + cellName
				+ "/nodes/" + nodeName + "/serverindex.xml";
		if (!new File(configFile).exists()) {
			throw new FileNotFoundException(configFile + " not found!");
		}
		Document doc = null;
		try{
			doc = XmlHelper.parsseDocument(configFile);
		}catch(Exception e){
			throw e;
		}
		Element root = doc.getDocumentElement();
		// Selects the serverEntries element whose serverName attribute equals the configured
		// server; if none matches an empty map is returned after logging.
		Element serverNode = XmlHelper.findElement(root, "serverEntries",
				"serverName", serverName);
		if (serverNode == null) {
			log.error("server node " + serverName + " not found in " + configFile + "!");
			return maps;
		}
		NodeList list = serverNode.getElementsByTagName("specialEndpoints");
		for (int i = 0; i < list.getLength(); i++) {
			Element nd = (Element) list.item(i);
			String portName = XmlHelper.findAttribute(nd, "endPointName");
			// Only web container (WC_) and service integration bus (SIB_) endpoints are kept; the
			// port attribute must be numeric or Integer.valueOf throws.
			if (portName.startsWith("WC_") || portName.startsWith("SIB_")) {
				Element endPointNode = XmlHelper.findElement(nd, "endPoint",
						null, null);
				if (endPointNode != null) {
					String port = XmlHelper.findAttribute(endPointNode, "port");
					maps.put(portName, Integer.valueOf(port));
				}
			}
		}
		return maps;
	}

	/**
	 * 为保持Websphere的磁盘资源应用程序仓库与EOS中的应用程序同步,
	 * 把当前EOS中的应用程序复制到Websphere的磁盘资源应用程序仓库
	 */
	@Override
	public void synchronizeEarToRepository(String appName) {
		// The cluster flag is set only when the current server has a group and that group reports
		// itself as a cluster.
		boolean isWebsphereCluster = false;
		// 是否采用websphere集群
		ServerModel currentServer = DomainManager.getCurrentServer();
		String groupName = currentServer.getGroupName();
		if (groupName != null) {
			GroupModel group = DomainManager.getGroup(groupName);
			if (group.isCluster()) {
				isWebsphereCluster = true;
			}
		}

		// 仅在非集群模式下同步应用程序仓库
		if (!isWebsphereCluster) {
			// The copy runs asynchronously at minimum priority, so this method returns before the
			// repository is updated and failures are only logged by the thread.
			Thread updateWarThread = new SynchronizingEarThread(this,appName);
			updateWarThread.setPriority(Thread.MIN_PRIORITY);
			updateWarThread.start();	
		}
	}

	/**
	 * 开启同步Websphere应用程序仓库的线程
	 */
	private static class SynchronizingEarThread extends Thread {
		/**
		 * Shared by every sync thread of every client, so repository updates run one at a time and
		 * never overlap on the temporary directory or the target ear.
		 */
		private static Object lock = new Object();
		private WebsphereClient client;
		private String appName;

		public SynchronizingEarThread(WebsphereClient client, String appName) {
			this.client = client;
			this.appName = appName;
		}

		@Override
		public void run() {
			log.debug("-----Started Thread " + this+ " for synchronizing Websphere's application repository . ------");
			synchronized (lock) {
				String tmpDir = SystemHelper.getInstance().getTempDir() + "/"+ System.currentTimeMillis();
				try {
					// The repository keeps each application in a directory named <app>.ear
					// containing a file <app>.ear; nothing is written unless that file already
					// exists.
					String wasRepositoryDir = client.getWasProfileHome()+ "/config/cells/" + client.getCellName()+ "/applications/" + appName + ".ear";
					String earInWasRepository =wasRepositoryDir + "/" + appName + ".ear";
					if (new File(earInWasRepository).exists()) {// Websphere的
						// application
						// repository中有ear
						log.debug("[" + this	+ "] " + "Begin to update ear in Websphere's repository");
						String earDir = client.getEarPath(appName);
						String warDir = client.getWarPath(appName);
						String tmpEarFile = tmpDir + "/" + appName + ".ear";
						// The ear is rebuilt in three passes: everything in the exploded ear
						// except the war directory is zipped, the war directory is zipped into its
						// own archive, then that archive is added to the ear zip with the final
						// flag set to true before the result is copied into the repository
						// directory.
						String tmpWarFile = tmpDir+ "/" + appName + ".war";
						// 将ear中除去war之外的文件先打包
						EOSZipper
								.zip(
										earDir,
										tmpEarFile,
										null,
										new FileExcludeFilter(new File(earDir), appName+ ".war/*", "*"),
										false);
						// 将war打成war包
						EOSZipper.zip(warDir, tmpWarFile,new FileIncludeFilter(new File(warDir), "*", "*"),null, false);
						//将将war追加到ear中去
						EOSZipper.zip(tmpDir,tmpEarFile,new FileIncludeFilter(new File(tmpDir),	"/", appName + ".war"), null, true);
						//最后将tmpEar文件复制到Websphere的application repository
						FileHelper.copyFileToDir(tmpEarFile,wasRepositoryDir);
						log.debug("["+ this + "] "+ "Finished updating ear in Websphere's repository");
					}
				} catch (Exception e) {
					log.error("[" + this
							+ "] "
							+ "Failed to update ear in Websphere's repository",
							e);
				} finally {
					// Runs whether or not the ear existed or zipping failed, so no temporary files
					// are left behind.
					if (new File(tmpDir).exists()) {
						FileHelper.rmdirCascade(tmpDir);
					}
					log.debug("[" + this + "] " + "Removed temp war file ");
				}
			}
			log.debug("-----Stopped Thread "+ this + " for synchronizing Websphere's application repository . ------");
		}
	}

	/**
	 * 部署系统jar到Websphere的lib/ext目录
	 * 
	 * @param jarsDir
	 * @throws Exception
	 */
	public void deploySysJar(String jarsDir, boolean overwrite)
			throws Exception {
		// Jars go into the WebSphere installation's lib/ext, not the profile, so they affect every
		// profile sharing that installation.
		String libDir = wasHome+"/lib/ext";
		try {
			File srcDir = new File(jarsDir);
			// A missing source directory is reported through the same log-and-rethrow path as a
			// copy failure.
			if (!srcDir.exists()) {
				throw new Exception(srcDir.getAbsolutePath()+ " does not exist.");
			}
			FileHelper.copyFilesToDir(jarsDir, libDir, true, true, false, null,null);
			log.debug("System jar files copyed to " +libDir +" dir");
		} catch (Exception e) {
			log.error("Failed to copy jar files to "+libDir+" dir of",e);
			throw e;
		}
	}

	/**
	 * 更新Websphere服务端ear
	 */
	@Override
	public void updateEarFilesOnly(String appName, String srcEarDir)
			throws Exception {
		// Because the repository sync is asynchronous, this returns once the exploded files are
		// updated, possibly before the repository copy finishes.
		super.updateEarFilesOnly(appName, srcEarDir);
		//update the app repository
		synchronizeEarToRepository(appName);
	}

	/**
	 * Sets EOS_HOME, obtains the WebSphere client from DeployClientFactory and deploys one ear,
	 * printing any failure.
	 */
	public static void main(String[] args) {
		System.setProperty("EOS_HOME", "C:\\apps\\websphere\\eosserver");
		DeployClient client = DeployClientFactory.getDeployClient("websphere");
		try {
			client.deployApp("eosdefault", "c:\\a.ear");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
