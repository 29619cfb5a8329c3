/*
 * Drives an application's lifecycle on the local application server: full deploy, offline deploy,
 * sync, in-place update, undeploy, start/stop/reload, plus log file export and listing. The
 * deploy-style methods share one pipeline: unpack the zip into a timestamped temp directory,
 * prepare the app's working directory and config, build a base ear or war for the server type,
 * copy eos-web files and contributions into the war directory, hand the result to a DeployClient
 * from DeployClientFactory, then record the application through DeployInfoManager. Server type,
 * version and home are read from the ServerContext singleton on each call. The temp directory is
 * removed in the catch blocks of the build steps and in a finally block around the server
 * hand-off.
 */
package com.peldelia.system.impl.deploy;

import com.allavan.system.ServerContext;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.application.mbean.ContributionModel;
import com.allavan.system.exception.ApplicationDeployException;
import com.allavan.system.exception.ApplicationStartException;
import com.allavan.system.exception.ApplicationStopException;
import com.allavan.system.exception.ApplicationUndeployException;
import com.allavan.system.exception.DeployException;
import com.allavan.system.exception.ResourceExportException;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.system.deploy.QueueModel;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.ext.system.helper.SystemHelper;
import com.peldelia.system.impl.deploy.client.DeployClient;
import com.peldelia.system.impl.deploy.client.DeployClientFactory;
import com.peldelia.system.impl.helper.ApplicationBuilder;
import com.peldelia.system.impl.helper.ContributionBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;

public class ApplicationDeployerHelper {

	static Logger log = LogFactory.getLogger(ApplicationDeployerHelper.class);

	/**
	 * A fixed name; no lookup against the server context is made.
	 */
	public static String getDeployServerName() {
		return "localserver";
	}

	/**
	 * This and the getters below ask ServerContext.getInstance() on every call and keep nothing,
	 * so each deploy step sees the context's current values.
	 */
	public static String getPassword() {

		return ServerContext.getInstance().getDecryptedPassword();
	}

	public static String getUsername() {
		return ServerContext.getInstance().getUsername();
	}

	/**
	 * The server type steers every branch below: a lowercase "tomcat" prefix picks the bare-war
	 * layout, an exact "websphere" adds ear-file packaging, and an exact "tomcat" skips queue
	 * deployment.
	 */
	public static String getServerType() {
		return ServerContext.getInstance().getAppServerType();
	}

	public static String getServerVersion() {
		return ServerContext.getInstance().getAppServerVersion();
	}

	/**
	 * Used as the root for ApplicationBuilder and ContributionBuilder, so both resolve working
	 * directories under the same server home.
	 */
	public static String getEosHome() {
		return ServerContext.getInstance().getServerHome();
	}

	/**
	 * 部署应用
	 * 
	 * @param appName
	 *            应用名
	 * @param appZipPath
	 *            应用包的路径
	 */
	public static void deployApp(String appName, String appZipPath) {
		// The public entry always asks the factory for the online client variant.
		deployApp(appName, appZipPath, true);
	}


	/**
	 * isOnline only selects the DeployClient variant; the build steps are identical. The order
	 * matters: config is copied before the ear is built, contributions are deployed after the war
	 * directory exists, queues are deployed before the runtime record is added, and the deploy
	 * status is written only after the server accepted the application.
	 */
	private static void deployApp(String appName, String appZipPath, boolean isOnline) {
		DeployClient client = DeployClientFactory.getDeployClient(ApplicationDeployerHelper.getServerType(), isOnline);
		ApplicationBuilder builder = ApplicationBuilder.getInstance(ApplicationDeployerHelper.getEosHome());

		// 解压应用包
		String apptmpPath = SystemHelper.getInstance().getTempDir() + "/" + appName + System.currentTimeMillis();
		// The temp path ends in appName plus the current millis, e.g. "shop" becomes
		// "<temp>/shop12345", so repeated deploys of the same app get separate directories. The
		// zip must hold appName/config, appName/repositories/eos-web and a root deploy.xml, as the
		// paths below read them.
		FileHelper.extractFromZipToDir(appZipPath, apptmpPath);

		// 创建应用程序工作目录
		log.debug("Create " + appName + "'s working directory.");
		builder.createAppWorkingDir(appName);

		// 将应用包中的附带的配置文件复制到应用程序工作目录,并修改已部署的配置文件
		String tmpConfigDir = apptmpPath + "/" + appName + "/" + "config";
		String workingConfigDir = builder.getAppWorkingDir(appName) + "/" + "config";
		FileHelper.copyAllFilesToDir(tmpConfigDir, workingConfigDir, true);
		try {
			// Adjusts the config just copied into the working directory; on failure the temp
			// directory is removed before the wrapped exception is thrown.
			builder.copyAndReplaceConfigFile(workingConfigDir, appName);
		} catch (Exception e1) {
			FileHelper.rmdirCascade(apptmpPath);
			throw new ApplicationDeployException(ServerContext.getInstance().getServerName(), appName, "failed to copy and replay user-local-config.xml file.", e1);
		}

		String serverType = ApplicationDeployerHelper.getServerType();
		String serverVersion = ApplicationDeployerHelper.getServerVersion();
		String tmpEarPath = null, tmpWarDir = null;
		// 创建部署所需的ear包
		try {
			log.debug("Create ear/war temp directory from base/template.ear");
			// Returns the path of the base ear, or of the war directory when the server is Tomcat,
			// created under apptmpPath.
			tmpEarPath = createBaseEarOrWar(builder, apptmpPath, serverType, serverVersion, appName);
		} catch (Exception e) {
			FileHelper.rmdirCascade(apptmpPath);
			throw new ApplicationDeployException(ServerContext.getInstance().getServerName(), appName, "failed to create tmp ear.", e);
		}

		// 复制tmp文件下eos-web目录的文件到war包目录下
		String webDir = apptmpPath + "/" + appName + "/repositories/eos-web";
		// Tomcat takes a bare war, so the returned path is itself the war directory; other servers
		// nest it, e.g. tmpEarPath "/x/shop.ear" gives "/x/shop.ear/shop.war". This check
		// lowercases and matches a prefix, so "Tomcat7" also counts as Tomcat here.
		if (serverType.toLowerCase().startsWith("tomcat")) {
			tmpWarDir = tmpEarPath;
		} else {
			// appname.ear/appname.war
			tmpWarDir = tmpEarPath + File.separator + appName + ".war";
		}
		// eos-web is optional in the package; without it the war keeps only the template contents.
		if (new File(webDir).exists()) {
			log.debug("Copy " + webDir + "'s files to " + tmpWarDir);
			FileHelper.copyAllFilesToDir(webDir, tmpWarDir, true);//拷贝eos-web下的所有目录至tmpWarDir
		}

		log.debug("Begin to deploy contributions.");
		ContributionBuilder conBuilder = ContributionBuilder.getInstance(ApplicationDeployerHelper.getEosHome());
		// The ApplicationModel for appName comes from the package's own deploy.xml, and that model
		// is what gets registered as deployed.
		ServerDeployInfo serverInfo = (ServerDeployInfo) DeployInfoManager.loadTargetDeployInfo((apptmpPath + "/deploy.xml"), false);
		ApplicationModel app = serverInfo.getApplication(appName);
		try {
			// Contributions are taken from the unpacked appName directory and written into the
			// working directory and the war directory built above.
			conBuilder.deployAllContributionsToWorkingDir(app, apptmpPath + "/" + appName, tmpWarDir);
		} catch (Exception e1) {
			FileHelper.rmdirCascade(apptmpPath);
			throw new ApplicationDeployException(ServerContext.getInstance().getServerName(), appName, "failed to deploy contributions.", e1);
		}


		log.debug(" Deployed contributions for application.");
		deployQueueToServer(client, appName);

		try {
			// add to runtime deployed info.
			app.setStarted(false);
			app.setStartupTime(null);
			app.setStopTime(null);
			DeployInfoManager.addRuntimeServerApplication(app);
		} catch (Exception e1) {
			throw new ApplicationDeployException(ServerContext.getInstance().getServerName(), appName, "failed to update deploy information for managed server.", e1);
		}

		try {
			log.debug("Deploy ear/war (" + tmpEarPath + ") to application server using DeployClient. ");
			// An exact, case-sensitive match: only WebSphere gets a packed ear file, built in its
			// own temp directory toDir that the inner finally removes; all other servers receive
			// the exploded directory path.
			if(serverType.equals("websphere")){
				String toDir = SystemHelper.getInstance(ApplicationDeployerHelper.getEosHome()).getTempDir() + "/ear" + System.currentTimeMillis();
				new File(toDir).mkdir();
				try{
					String earPath = builder.createEarFile(toDir, tmpEarPath, appName);
					client.deployApp(appName, earPath);
				}catch(Exception e){
					throw new ApplicationDeployException(ServerContext.getInstance().getServerName(), appName, "failed to deploy application ear.", e);
				}finally{
					FileHelper.rmdirCascade(toDir);
				}
			}
			else
				client.deployApp(appName, tmpEarPath);
		} catch (Exception e1) {
			throw new ApplicationDeployException(ServerContext.getInstance().getServerName(), appName, "failed to deploy application ear.", e1);
		} finally {
			// delete all temp file
			FileHelper.rmdirCascade(apptmpPath);
		}

		try {
			// The status is set to 1 only once client.deployApp has returned, so a server-side
			// failure leaves the record added without it.
			DeployInfoManager.updateRuntimeServerApplicationDeployStatus(appName, 1);
		} catch (Exception e) {
			throw new ApplicationDeployException(ServerContext.getInstance().getServerName(), appName, "failed to update deploy information for managed server.", e);
		}
	}


	/**
	 * 离线部署
	 * 
	 * @param appName
	 * @param appZipPath
	 */
	public static void deployAppOffline(String appName, String appZipPath) {
		// Same pipeline as deployApp, with the client obtained for isOnline false.
		deployApp(appName, appZipPath, false);
	}


	/**
	 * 卸载应用
	 * 
	 * @param appName
	 */

	public static void undeployApp(String appName) {
		undeployApp(appName, true);
	}

	/**
	 * The server-side undeploy runs first and is the only step whose general failure aborts before
	 * the record is touched; a FileNotFoundException from it is only logged, and queue and
	 * working-directory failures are logged and skipped.
	 */
	private static void undeployApp(String appName, boolean isOnline) {
		DeployClient client = DeployClientFactory.getDeployClient(ApplicationDeployerHelper.getServerType(), isOnline);
		ApplicationBuilder builder = ApplicationBuilder.getInstance(ApplicationDeployerHelper.getEosHome());

		try {
			// 卸载ear
			client.undeployApp(appName);
		} catch (FileNotFoundException e) {
			log.warn(e);
		}catch(Exception e){
			throw new ApplicationUndeployException(ServerContext.getInstance().getServerName(), appName,"failed to undeploy application ear.", e);
		}
		

		try {
			undeployQueueFromServer(client, appName);
		} catch (Exception e) {
			// 忽略卸载队列时的异常，只记录日志
			log.error(e);
		}

		// 卸载应用程序工作目录
		try {
			log.debug("Remove " + appName + "'s working directory.");
			builder.removeAppWorkingDir(appName);
		} catch (Exception e) {
			log.warn(e);
			// ignore
		}
		
		try {
			// The runtime record is deleted last, so it stays in place whenever the server
			// undeploy throws.
			DeployInfoManager.deleteRuntimeServerApplication(appName);
		} catch (Exception e) {
			throw new ApplicationUndeployException(ServerContext.getInstance().getServerName(), appName, "failed to update deploy information.", e);
		}
	}


	/**
	 * 离线删除
	 * @param appName
	 */
	public static void undeployAppOffline(String appName) {
		undeployApp(appName, false);
	}

	/**
	 * 查找 app
	 * 
	 * @param appName
	 *            应用名
	 * @return 是否存在
	 */
	public static boolean searchApp(String appName) {
		// The runtime registry is checked first; only an unregistered name leads to asking the
		// server through the offline client.
		ApplicationModel app = DeployInfoManager.findRuntimeServerApplication(appName);
		if (app != null) {
			return true;
		} else {
			DeployClient client = DeployClientFactory.getDeployClient(ApplicationDeployerHelper.getServerType(), false);
			try {
				return client.searchApp(appName);
			} catch (Exception e1) {
				throw new DeployException("Fails to search application " + appName, e1);
			}
		}

	}

	/**
	 * 启动应用
	 * 
	 * @param appName
	 *            应用名
	 */
	public static void startApp(String appName) {
		// Start, stop and reload use the single-argument factory method and wrap any failure with
		// an empty message; reload failures are reported as ApplicationStartException.
		DeployClient client = DeployClientFactory.getDeployClient(ApplicationDeployerHelper.getServerType());
		try {
			client.startApp(appName);
		} catch (Exception e) {
			throw new ApplicationStartException(ServerContext.getInstance().getServerName(), appName, "", e);
		}
	}

	/**
	 * 停止应用
	 * 
	 * @param appName
	 *            应用名
	 */
	public static void stopApp(String appName) {
		DeployClient client = DeployClientFactory.getDeployClient(ApplicationDeployerHelper.getServerType());
		try {
			client.stopApp(appName);
		} catch (Exception e) {
			throw new ApplicationStopException(ServerContext.getInstance().getServerName(), appName, "", e);
		}
	}

	/**
	 * 重载应用
	 * 
	 * @param appName
	 *            应用名
	 */
	public static void reloadApp(String appName) {
		DeployClient client = DeployClientFactory.getDeployClient(ApplicationDeployerHelper.getServerType());
		try {
			client.reloadApp(appName);
		} catch (Exception e) {
			throw new ApplicationStartException(ServerContext.getInstance().getServerName(), appName, "", e);
		}
	}

	/**
	 * 创建基本ear或war包
	 * 
	 * @param builder
	 *            Server端主控类
	 * @param apptmpPath
	 *            应用包解压的临时目录
	 * @param serverType
	 *            应用服务器所用中间件的类型
	 * @param serverVersion
	 *            应用服务器所用中间件的版本
	 * @param appName
	 *            应用名称
	 * @return 基本ear文件的路径
	 */
	private static String createBaseEarOrWar(ApplicationBuilder builder, String apptmpPath, String serverType, String serverVersion, String appName) throws Exception {
		String appEarDir = null;

		// A direct delegate to the builder; exceptions pass through to the caller's catch block.
		appEarDir = builder.createBaseEarOrWar(apptmpPath, serverType, serverVersion, appName);

		return appEarDir;
	}

	// 发布队列
	private static void deployQueueToServer(DeployClient client, String appName) {
		// Unlike the war-layout check, this needs the exact string "tomcat". Other servers get two
		// queues created with kinds 1 and 2, the invoke queue deployed first; each failure is
		// wrapped separately.
		String serverType = ApplicationDeployerHelper.getServerType();
		// tomcat下不发布队列
		if (serverType.equals("tomcat")) {
			return;
		}

		QueueModel invokeQueue = QueueModel.newInstance(serverType, appName, 1);
		QueueModel resultQueue = QueueModel.newInstance(serverType, appName, 2);

		try {
			client.deployQueue(invokeQueue);
		} catch (Exception e) {
			throw new ApplicationDeployException(ServerContext.getInstance().getServerName(), appName, "Failed to deploy queue to application server.", e);
		}
		try {
			client.deployQueue(resultQueue);
		} catch (Exception e) {
			throw new ApplicationDeployException(ServerContext.getInstance().getServerName(), appName, "Failed to deploy queue to application server.", e);
		}
		log.debug("Deployed queue for application:" + appName);
	}

	/**
	 * 与开发态同步
	 * 
	 * @param appName
	 * @param appZipPath
	 */
	public static void syncApp(String appName, String appZipPath) {
		// Sync replaces the application's files without a full undeploy: server ear files and the
		// working directory are deleted, the ear is rebuilt as in deployApp, then passed to
		// updateEarFilesOnly. No queues are deployed and no WebSphere ear file is packed.
		DeployClient client = DeployClientFactory.getDeployClient(ApplicationDeployerHelper.getServerType());
		// 1. 删除已有应用的ear文件
		client.deleteEarFilesOnly(appName);

		// 删除工作目录下应用文件
		ApplicationBuilder builder = ApplicationBuilder.getInstance(ApplicationDeployerHelper.getEosHome());
		builder.deleteAppWorkingDir(appName);

		// 解压应用包
		String apptmpPath = SystemHelper.getInstance().getTempDir() + "/" + appName + System.currentTimeMillis();
		FileHelper.extractFromZipToDir(appZipPath, apptmpPath);

		// 创建应用程序工作目录
		log.debug("Create " + appName + "'s working directory.");
		builder.createAppWorkingDir(appName);

		// 将应用包中的附带的配置文件复制到应用程序工作目录,并修改已部署的配置文件
		String tmpConfigDir = apptmpPath + "/" + appName + "/" + "config";
		String workingConfigDir = builder.getAppWorkingDir(appName) + "/" + "config";
		FileHelper.copyAllFilesToDir(tmpConfigDir, workingConfigDir, true);
		try {
			builder.copyAndReplaceConfigFile(workingConfigDir, appName);
		} catch (Exception e1) {
			FileHelper.rmdirCascade(apptmpPath);
			throw new ApplicationDeployException(ServerContext.getInstance().getServerName(), appName, "failed to copy and replay user-local-config.xml file.", e1);
		}

		String serverType = ApplicationDeployerHelper.getServerType();
		String serverVersion = ApplicationDeployerHelper.getServerVersion();
		String tmpEarPath = null, tmpWarDir = null;
		// 创建部署所需的ear包
		try {
			log.debug("Create ear/war temp directory from base/template.ear");
			tmpEarPath = createBaseEarOrWar(builder, apptmpPath, serverType, serverVersion, appName);
		} catch (Exception e) {
			FileHelper.rmdirCascade(apptmpPath);
			throw new ApplicationDeployException(ServerContext.getInstance().getServerName(), appName, "failed to create tmp ear.", e);
		}

		// 复制tmp文件下eos-web目录的文件到war包目录下
		String webDir = apptmpPath + "/" + appName + "/repositories/eos-web";
		// Same layout rule as in deployApp: a "tomcat" prefix means the war directory is the built
		// path itself.
		if (serverType.toLowerCase().startsWith("tomcat")) {
			tmpWarDir = tmpEarPath;
		} else {
			// appname.ear/appname.war
			tmpWarDir = tmpEarPath + File.separator + appName + ".war";
		}
		if (new File(webDir).exists()) {
			log.debug("Copy " + webDir + "'s files to " + tmpWarDir);
			FileHelper.copyAllFilesToDir(webDir, tmpWarDir, true);
		}

		log.debug("Begin to deploy contributions.");
		ContributionBuilder conBuilder = ContributionBuilder.getInstance(ApplicationDeployerHelper.getEosHome());
		ServerDeployInfo serverInfo = (ServerDeployInfo) DeployInfoManager.loadTargetDeployInfo((apptmpPath + "/deploy.xml"), false);
		ApplicationModel app = serverInfo.getApplication(appName);
		try {
			conBuilder.deployAllContributionsToWorkingDir(app, apptmpPath + "/" + appName, tmpWarDir);
		} catch (Exception e1) {
			FileHelper.rmdirCascade(apptmpPath);
			throw new ApplicationDeployException(ServerContext.getInstance().getServerName(), appName, "failed to deploy contributions.", e1);
		}

		log.debug(" Deployed contributions for application.");

		try {
			log.debug("Copy ear/war (" + tmpEarPath + ") to application server using DeployClient. ");
			// Replaces only the ear files on the server; the temp directory is removed in finally
			// whether or not this succeeds.
			client.updateEarFilesOnly(appName, tmpEarPath);
		} catch (Exception e1) {
			throw new ApplicationDeployException(ServerContext.getInstance().getServerName(), appName, "failed to synchronize application ear.", e1);
		} finally {
			// delete all temp file
			FileHelper.rmdirCascade(apptmpPath);
		}

		try {
			// update runtime deployed info.
			DeployInfoManager.updateRuntimeServerApplication(app);
			DeployInfoManager.updateRuntimeServerApplicationDeployStatus(appName, 1);
		} catch (Exception e) {
			throw new ApplicationDeployException(ServerContext.getInstance().getServerName(), appName, "failed to update deploy information for managed server.", e);
		}
	}

	private static void undeployQueueFromServer(DeployClient client, String appName) {
		String serverType = ApplicationDeployerHelper.getServerType();
		// Built with the same kinds 1 and 2 as in deployQueueToServer so that the same queues are
		// addressed; for "tomcat" the method returns before any client call.
		QueueModel invokeQueue = QueueModel.newInstance(serverType, appName, 1);
		QueueModel resultQueue = QueueModel.newInstance(serverType, appName, 2);

		if (serverType.equals("tomcat")) {
			return;
		}
		try {
			client.undeployQueue(invokeQueue);
		} catch (Exception e) {
			throw new ApplicationUndeployException(ServerContext.getInstance().getServerName(), appName, "Failed to undeploy queue to application server.", e);
		}
		try {
			client.undeployQueue(resultQueue);
		} catch (Exception e) {
			throw new ApplicationUndeployException(ServerContext.getInstance().getServerName(), appName,
					"Failed to undeploy queue to application server.", e);
		}
	}


	/**
	 * 导出中间件服务器日志文件(返回文件byte数组)
	 * @param appName
	 *            应用名
	 * @param logfilename
	 *            日志文件名 例如: who-migrate.log
	 */
	public static byte[] exportLogFile(String appName, String logfilename) throws RemoteException {

		// The per-application log directory comes from SystemHelper; logfilename is resolved
		// relative to it.
		String logDir = SystemHelper.getInstance().getAppLogDir(appName);
		String filepath = logDir + "/" + logfilename;
		byte[] buf = null;
		try {
			// The name is checked before any read, so a name such as "../other/a.log" that
			// resolves outside logDir fails here; the IOException is wrapped as
			// ResourceExportException with the current server in its message.
			checkLogFileInDir(logDir, logfilename);
			buf = FileHelper.readFileToBytes(filepath);
		} catch (Exception e) {
			throw new ResourceExportException("log file", logfilename + " of " + appName + " on " + DomainManager.getCurrentServer(), "Fails to read file from " + filepath + " to byte array", e);
		}

		return buf;
	}


	/**
	 * 导出中间件服务器日志文件(返回文件路径)
	 * 
	 * @param appName
	 *            应用名
	 * @param logfilename
	 *            日志文件名 例如: who-migrate.log
	 * @param toDir
	 *            目标目录
	 */
	public static String exportLogFile(String appName, String logfilename, String toDir) throws RemoteException {
		// This overload copies instead of reading into memory; the returned path is built from
		// toDir and the file name, not taken from the copy call.
		String logDir = SystemHelper.getInstance().getAppLogDir(appName);
		String srcfilepath = logDir + File.separator + logfilename;
		String tofilepath = toDir + File.separator + logfilename;

		try {
			checkLogFileInDir(logDir, logfilename);
			FileHelper.copyFileToDir(srcfilepath, toDir);
		} catch (Exception e) {
			throw new ResourceExportException("log file", logfilename + " of " + appName + " on " + DomainManager.getCurrentServer(), "Fails to copy file from " + srcfilepath + " to " + tofilepath, e);
		}

		return tofilepath;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
	 * stops sibling directories matching: with logDir "/logs/app", "../app2/a.log" resolves to
	 * "/logs/app2/a.log", which lacks the prefix "/logs/app/" and is rejected. A name of "."
	 * resolves to the directory itself and is rejected too.
	 */
	private static void checkLogFileInDir(String logDir, String logfilename) throws IOException {
		String base = new File(logDir).getCanonicalPath();
		String path = new File(base, logfilename).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!path.startsWith(prefix)) {
			throw new IOException("Log file " + logfilename + " is not located in " + logDir);
		}
	}


	/**
	 * 返回目录下所有的日志文件
	 * @param appName 应用名
	 * @param type 日志类型
	 * @return 日志文件名
	 * @throws RemoteException
	 */
	public static String[] listLogFiles(String appName, int type) throws RemoteException {
		String logDir = SystemHelper.getInstance().getAppLogDir(appName);
		String name = null;
		// Type 0 filters File objects with OtherLogFileFilter and returns their names; types 1 to
		// 4 pass a wildcard pattern, e.g. type 2 gives "*eos-engine*". Any other type falls
		// through to an empty array.
		switch (type) {
		case 0:
		{
			name = "eos-trace";
			List<File> files = FileHelper.listFiles(new File(logDir),new OtherLogFileFilter());
			String[] ret = new String[files.size()];
			for(int i=0;i<ret.length;i++){
				ret[i]=files.get(i).getName();
			}
			return ret;
		}
		case 1:
		{
			name = "eos-sys";
			return FileHelper.listFiles(logDir, "*" + name + "*", true);
		}
		case 2:
		{
			name = "eos-engine";
			return FileHelper.listFiles(logDir, "*" + name + "*", true);
		}
		case 3:
		{
			name = "eos-trace";
			return FileHelper.listFiles(logDir, "*" + name + "*", true);
		}
		case 4:
		{
			name = "eos-contribution";
			return FileHelper.listFiles(logDir, "*" + name + "*", true);
		}
		default:
			break;
		}
		return new String[0];
	}

	/**
	 * 更新应用
	 * @param appName
	 * @param appZipPath
	 */
	public static void updateApp(String appName, String appZipPath) {
		//解压应用包
		String apptmpPath = SystemHelper.getInstance().getTempDir()+"/"+appName+System.currentTimeMillis();
		// Update rewrites an installed app in place: it hand-builds empty ear/war directories
		// instead of using the template, undeploys then redeploys the package's contributions,
		// copies the war contents over the server's war directory, and updates the runtime record.
		// No DeployClient or queue call is made.
		FileHelper.extractFromZipToDir(appZipPath, apptmpPath);

		//创建webtmp目录
		String serverType = ApplicationDeployerHelper.getServerType();
		String tmpEarPath = "";
		// Non-Tomcat servers get "<tmp>/shop.ear/shop.war" for app "shop"; Tomcat gets
		// "<tmp>/shop.war" alone.
		if(!serverType.toLowerCase().startsWith("tomcat")){
			tmpEarPath = apptmpPath+"/"+appName+".ear";
			new File(tmpEarPath).mkdir();
			new File(tmpEarPath+"/"+appName+".war").mkdir();
		}else{
			tmpEarPath = apptmpPath+"/"+appName+".war";
			new File(tmpEarPath).mkdir();
		}

		String webDir = apptmpPath + "/" + appName + "/repositories/eos-web";//临时目录
		String tmpWarDir = "";//更新运行态的war包目录
		if(serverType.toLowerCase().startsWith("tomcat")){
			tmpWarDir = tmpEarPath;
		}else{
			//appname.ear/appname.war
			tmpWarDir = tmpEarPath+File.separator+appName+".war";
		}
		if(new File(webDir).exists()){
			log.debug("Copy "+webDir+"'s files to "+tmpWarDir);
			FileHelper.copyAllFilesToDir(webDir, tmpWarDir, true);
		}

		ContributionBuilder conBuilder = ContributionBuilder.getInstance(ApplicationDeployerHelper.getEosHome());
		ServerDeployInfo serverInfo=(ServerDeployInfo) DeployInfoManager.loadTargetDeployInfo((apptmpPath+"/deploy.xml"),false);
		ApplicationModel app=serverInfo.getApplication(appName);
		// The contribution list comes from the new package's deploy.xml, and the same list is
		// undeployed and then redeployed.
		List<ContributionModel> cons = app.getContributions();
		//先卸载contribution
		try {
			ContributionDeployerHelper.undeployContributions(appName, cons, true, false);
		} catch (Exception e1) {
			FileHelper.rmdirCascade(apptmpPath);
			throw new ApplicationDeployException(ServerContext.getInstance().getServerName(),appName, "failed to undeploy contributions.", e1);
		}
		log.debug(" undeployed contributions in application："+appName);
		//deploy contributions
		log.debug("Begin to deploy contributions.");
		try {
			conBuilder.deployAllContributionsToWorkingDir(app, apptmpPath+"/"+ appName, tmpWarDir);
		} catch (Exception e1) {
			FileHelper.rmdirCascade(apptmpPath);
			throw new ApplicationDeployException(ServerContext.getInstance().getServerName(),appName, "failed to deploy contributions.", e1);
		}
		log.debug(" Deployed contributions for application.");

		try {
			log.debug("update ear/war (" + tmpEarPath + ") to application server . ");
			// The server's war directory is taken from SystemHelper, and the copy is made with the
			// overwrite flag set.
			String warDirInServer = SystemHelper.getInstance().getWarDir(appName);
			FileHelper.copyAllFilesToDir(tmpWarDir, warDirInServer, true);
		} catch (Exception e1) {
			throw new ApplicationDeployException(ServerContext.getInstance().getServerName(), appName, "failed to copy application web files.", e1);
		}finally{
			//delete all temp file
			FileHelper.rmdirCascade(apptmpPath);
		}
		
		try {
			//update runtime deployed info.
			DeployInfoManager.updateRuntimeServerApplication(app);
		} catch (Exception e) {
			throw new ApplicationDeployException(ServerContext.getInstance().getServerName(),appName, "failed to update deploy information for managed server.", e);
		}
	}

	/**
	 * Only an exact "websphere" type does anything here; for other types the call is a no-op. The
	 * offline client variant is used.
	 */
	public static void synchronizeEarRepository(String appName) {
		String serverType = ApplicationDeployerHelper.getServerType();
		if("websphere".equals(serverType)) {
			DeployClient client = DeployClientFactory.getDeployClient(ApplicationDeployerHelper.getServerType(),false);
			client.synchronizeEarToRepository(appName);
		}
	}
}
