package com.peldelia.ext.system.helper;

import com.allavan.system.ServerContext;
import com.allavan.system.TargetEnv;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.application.mbean.ContributionDeployModel;
import com.allavan.system.application.mbean.ContributionModel;
import com.allavan.system.exception.ContributionDeployException;
import com.allavan.system.exception.ContributionUndeployException;
import com.allavan.system.exception.OperationLockedException;
import com.allavan.system.exception.ResourceNotFoundException;
import com.allavan.system.exception.SystemServiceException;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.ext.system.config.Module;
import com.peldelia.ext.system.deploy.contribution.ContributionDeployCheckResult;
import com.peldelia.ext.system.deploy.contribution.ContributionDeployHistoryItem;
import com.peldelia.ext.system.i18n.ResourceBundleHelper;
import com.peldelia.system.impl.deploy.ApplicationManager;
import com.peldelia.system.impl.deploy.ContributionDeployHistoryManager;
import com.peldelia.system.impl.deploy.ContributionDeployerHelper;
import com.peldelia.system.impl.deploy.ContributionManager;
import com.peldelia.system.impl.deploy.DeployInfoManager;
import com.peldelia.system.impl.deploy.DomainManager;
import com.peldelia.system.impl.deploy.UpdateLock;
import com.peldelia.system.impl.helper.ContributionBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Manifest;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * 
 * 提供Contribution处理的静态公共方法操作
 *
 */
public class ContributionHelper {
	
	/**
	 * Shared by all the static methods. The repository listing methods log a jar they cannot read
	 * here and carry on, rather than throwing.
	 */
	private static Logger log = LogFactory.getLogger(ContributionHelper.class);
	
	static {
		//非嵌入模式启动时读取域文件
		if (!ServerContext.getInstance().isEmbedded()) {
			// Runs once, when the class is first loaded, and only outside embedded mode. The
			// domain configuration is loaded before any method below calls
			// DomainManager.getCurrentServer. A failure is only logged, so loading the class still
			// succeeds and later calls work with whatever state the domain manager has.
			try {
				// 在使用部署API之前，先初始化域配置
				DomainManager.init(false);
			} catch (Exception e) {
				log.error("Fails to init domain, may cause unexpected result.", e);				
			}			
		}
	}
	
	/**
	 * 离线部署应用中的Contribution。
	 * @param target 目标服务器、分区或群集
	 * @param appName 接口的应用名称
	 * @param ecdFilePath Contribution Deployment Archive(ECD)文件路径
	 * @param isSystem 表明是否为系统或平台组件
	 */
	public static void deployContributionsOffline(TargetEnv target, String appName, String ecdFilePath, boolean isSystem){
		// Passes a null module name, which the five-argument overload hands on unchanged to the
		// contribution manager.
		deployContributionsOffline(target, appName, null, ecdFilePath, isSystem);
	}
	
	/**
	 * 离线部署应用中的Contribution。
	 * @param target 目标服务器、分区或群集
	 * @param appName 接口的应用名称
	 * @param moduleName 模块名
	 * @param ecdFilePath Contribution Deployment Archive(ECD)文件路径
	 * @param isSystem 表明是否为系统或平台组件
	 */
	public static void deployContributionsOffline(TargetEnv target, String appName, String moduleName, String ecdFilePath, boolean isSystem){
		// Records the deploy against the given target. The patch flag is derived from the ECD path
		// itself, and the final argument is true here, while the local overloads pass false.
		ContributionManager.deployContributions(target, appName, moduleName, ecdFilePath, isSystem, ContributionBuilder.isPatch(ecdFilePath), true);
		
		// The local runtime deploy also runs only when three things hold: the target is a single
		// server, its name is exactly localserver, and this process is the admin server. A group
		// target or any other server name ends after the record step. The local pass uses the
		// overload that sends a null module name, so moduleName is not forwarded to it.
		if (!target.isGroup() && target.getName().equals("localserver") && DomainManager.getCurrentServer().isAdminServer()) {
			deployContributionsOffline(appName, ecdFilePath, isSystem);
		}
	}

	/**
	 * 离线部署应用中的所有Contribution。
	 * @param appName 接口的应用名称
	 * @param ecdFilePath Contribution Deployment Archive(ECD)文件路径
	 * @param isSystem 表明是否为系统或平台组件
	 */
	public static void deployContributionsOffline(String appName, String ecdFilePath, boolean isSystem) {
		// Delegates with a null module name.
		deployContributionsOffline(appName, null, ecdFilePath, isSystem);
	}
	
	/**
	 * 离线部署应用中的所有Contribution。
	 * @param appName 接口的应用名称
	 * @param moduleName 模块名
	 * @param ecdFilePath Contribution Deployment Archive(ECD)文件路径
	 * @param isSystem 表明是否为系统或平台组件
	 */
	public static void deployContributionsOffline(String appName, String moduleName, String ecdFilePath, boolean isSystem) {
		// Checked before the lock is taken, so a missing runtime application throws without ever
		// touching the lock.
		if(!DeployInfoManager.hasRuntimeServerApplication(appName)){
			throw new ResourceNotFoundException("application", appName);
		}
		
		// 检查是否已经上锁
		if (UpdateLock.isLocked()) {
			// A lock that is already held makes this call fail at once instead of waiting, and
			// that lock is left as it is for its holder.
			throw new OperationLockedException("Deploy");
		}
		
		// 上锁
		UpdateLock.lock();
		
		// The unpack and pack steps below both act on the server this process runs as.
		ServerModel currentServer = DomainManager.getCurrentServer();
		
		// 解开ecd包，生成deployedCons
		List<ContributionDeployModel> deployedCons = null;
		try{
			// Unpacks the ECD for the current server and returns the contribution models it
			// deployed. Only SystemServiceException is caught here: the lock is released and the
			// same exception is rethrown unchanged.
			deployedCons = ContributionManager.deployContributions(currentServer, appName, moduleName, ecdFilePath, isSystem, ContributionBuilder.isPatch(ecdFilePath), false);
		}catch(SystemServiceException e){
			// 解锁
			UpdateLock.unlock();
			throw e;
		}
		
		// Looked up after unpacking. Its deploy status decides whether the pack and runtime deploy
		// steps run at all.
		ApplicationModel app = DeployInfoManager.findRuntimeServerApplication(appName);
		
		// Any status other than 1 skips both the pack step and the runtime deploy, and falls
		// straight through to the final unlock. The unpacked contributions then stay as the
		// contribution manager left them.
		if(app.getDeployStatus() == 1){
			//如果部署状态为部署成功
			// 将部署上的contribution打成临时zip包
			ContributionBuilder builder = ContributionBuilder.getInstance(ServerContext.getInstance().getServerHome());
			String contributionsZipFilePath = null;
			try{
				// Packs only the models returned by the unpack step, with the ECD path passed as a
				// one-element array. Any exception, checked or unchecked, releases the lock and is
				// wrapped in a deploy exception that names the server and the application.
				contributionsZipFilePath = builder.buildTmpContributionsZipFile(currentServer, appName, new String[]{ecdFilePath}, deployedCons);
			}catch(Exception e){
				// 解锁
				UpdateLock.unlock();
				throw new ContributionDeployException(currentServer.getName(), appName, "Failed to pack deployed contributions to zip file", e);
			}
	
			// The finally block deletes the temporary zip whether the runtime deploy succeeds or
			// throws. A failure releases the lock in the catch block.
			try{
				// Deploys the packed zip into the running application. The last argument is false.
				ContributionDeployerHelper.deployContributions(appName, contributionsZipFilePath, deployedCons, false);
			}catch(Exception e){
				// 解锁
				UpdateLock.unlock();
				throw new ContributionDeployException(currentServer.getName(), appName, "Failed to deploy contributions to localserver", e);
			}finally{
				new File(contributionsZipFilePath).delete();
			}
		}
		
		// 解锁
		UpdateLock.unlock();
	}
	
	/**
	 * 离线部署指定的Contribution。
	 * @param appName 接口的应用名称
	 * @param ecdFilePath Contribution Deployment Archive(ECD)文件路径
	 * @param contributionNames 表明哪些Contribution需要部署
	 * @param isSystem 表明是否为系统或平台组件
	 */
	public static void deployContributionsOffline(String appName, String ecdFilePath, String[] contributionNames, boolean isSystem){
		// Delegates with a null module name.
		deployContributionsOffline(appName,null, ecdFilePath, contributionNames, isSystem);
	}
	
	/**
	 * 离线部署指定的Contribution。
	 * @param appName 接口的应用名称
	 * @param moduleName 模块名
	 * @param ecdFilePath Contribution Deployment Archive(ECD)文件路径
	 * @param contributionNames 表明哪些Contribution需要部署
	 * @param isSystem 表明是否为系统或平台组件
	 */
	public static void deployContributionsOffline(String appName, String moduleName, String ecdFilePath, String[] contributionNames, boolean isSystem) {
		// Uses the same guard, lock and unlock protocol as the whole-ECD overload.
		if(!DeployInfoManager.hasRuntimeServerApplication(appName)){
			throw new ResourceNotFoundException("application", appName);
		}
		
		// 检查是否已经上锁
		if (UpdateLock.isLocked()) {
			throw new OperationLockedException("Deploy");
		}
		
		// 上锁
		UpdateLock.lock();
	
		// Builds one deploy model per requested name, so the contribution manager deploys only
		// these from the ECD. For example, names {a, b} give two models. Each model is marked
		// non-patch whatever the ECD holds, takes the caller's system flag and is stamped with the
		// current time in milliseconds.
		ContributionDeployModel[] cons = new ContributionDeployModel[contributionNames.length];
		for (int i = 0; i < contributionNames.length; i++) {
			cons[i] = new ContributionDeployModel(contributionNames[i]);
			cons[i].setPatch(false);
			cons[i].setSystem(isSystem);
			cons[i].setDeployTime(System.currentTimeMillis());
		}
		
		ServerModel currentServer = DomainManager.getCurrentServer();
		
		// 解开ecd包，生成deployedCons
		List<ContributionDeployModel> deployedCons = null;
		try{
			// Unlike the whole-ECD overload, the patch flag is not derived from the path here. The
			// selection array carries it instead, already set to non-patch.
			deployedCons = ContributionManager.deployContributions(currentServer, appName, moduleName, ecdFilePath, cons, isSystem, false);
		}catch(SystemServiceException e){
			// 解锁
			UpdateLock.unlock();
			throw e;
		}
		
		ApplicationModel app = DeployInfoManager.findRuntimeServerApplication(appName);
		
		// Status 1 again gates the pack and runtime deploy steps. Any other value goes straight to
		// the final unlock.
		if(app.getDeployStatus() == 1){
			//如果部署状态为部署成功
			// 将部署上的contribution打成临时zip包
			ContributionBuilder builder = ContributionBuilder.getInstance(ServerContext.getInstance().getServerHome());
			String contributionsZipFilePath = null;
			try{
				// Packs only the contributions the selective unpack returned. A failure unlocks
				// and is wrapped like the whole-ECD case.
				contributionsZipFilePath = builder.buildTmpContributionsZipFile(currentServer, appName, new String[]{ecdFilePath}, deployedCons);
			}catch(Exception e){
				// 解锁
				UpdateLock.unlock();
				throw new ContributionDeployException(currentServer.getName(), appName, "Failed to pack deployed contributions to zip file", e);
			}
	
			// The temporary zip is deleted whether the runtime deploy succeeds or throws. A
			// failure also releases the lock.
			try{
				// Deploys the temporary zip into the running application. The last argument is
				// false, as in the whole-ECD path.
				ContributionDeployerHelper.deployContributions(appName, contributionsZipFilePath, deployedCons, false);
			}catch(Exception e){
				// 解锁
				UpdateLock.unlock();
				throw new ContributionDeployException(currentServer.getName(), appName, "Failed to deploy contributions to localserver", e);
			}finally{
				
				new File(contributionsZipFilePath).delete();
			}
		}
		
		
		// 解锁
		UpdateLock.unlock();
	}
	
	
	
	/**
	 * 卸载Contributions。
	 * @param appName 接口的应用名称
	 * @param contributionNames 从应用中移除的Contribution名称列表
	 */
	public static void undeployContributions(String appName, String[] contributionNames) {
		// Uses the three-argument deployer call. The offline variants below use the four-argument
		// form and pass false as the last argument.
		ContributionDeployerHelper.undeployContributions(appName, contributionNames, true);
	}
	
	/**
	 * 离线卸载Contributions。
	 * @param appName 接口的应用名称
	 * @param contributionNames 被卸载的Contribution名称
	 * @see ContributionDeployerHelper#undeployContributions(String, String[], boolean)
	 */
	public static void undeployContributionsOffline(String appName, String[] contributionNames) {
		// The admin check below decides whether the per-agent records are also updated.
		ServerModel currentServer = DomainManager.getCurrentServer();
		
		// On any server that is not the admin server, only the local runtime removal below runs.
		if (currentServer.isAdminServer()) {
			//删除agent列表contribution信息中对应的contribution的信息
			ContributionManager.undeployContributions(currentServer, appName, contributionNames);
		}
		
		// Runs on every server, admin or not, after any record update.
		ContributionDeployerHelper.undeployContributions(appName, contributionNames, true, false);
	}
	
	/**
	 * 离线卸载Contributions。
	 * @param appName 接口的应用名称
	 * @param contributionNames 被卸载的Contribution名称
	 * @param isForce true 表明要强制卸载该组件
	 * @see ContributionDeployerHelper#undeployContributions(String, String[], boolean)
	 */
	public static void undeployContributionsOffline(String appName, String[] contributionNames, boolean isForce) {
		// Same flow as the non-forced overload.
		ServerModel currentServer = DomainManager.getCurrentServer();
		
		if (currentServer.isAdminServer()) {
			//删除agent列表contribution信息中对应的contribution的信息
			ContributionManager.undeployContributions(currentServer, appName, contributionNames, isForce);
		}
		
		ContributionDeployerHelper.undeployContributions(appName, contributionNames, true, false);
	}
	
	/**
	 * 该命令只在admin服务器上执行。
	 * @param target 目标服务器、分区或群集
	 * @param appName 接口的应用名称
	 * @param contributionNames 被卸载的Contribution名称
	 * @see ContributionDeployerHelper#undeployContributions(String, String[], boolean)
	 */
	public static void undeployContributionsOffline(TargetEnv target, String appName, String[] contributionNames) {
		// Does nothing on a server that is not the admin server.
		ServerModel currentServer = DomainManager.getCurrentServer();
		
		if (currentServer.isAdminServer()) {
			//删除agent列表contribution信息中对应的contribution的信息
			ContributionManager.undeployContributions(currentServer, appName, contributionNames);
			
			// On the admin server the records are always updated. The local runtime is changed
			// only when the target is a single server whose name equals the current server's name.
			// A group target or another server name leaves the runtime as it is.
			if (!target.isGroup() && target.getName().equals(currentServer.getName())) {
				// 目标为当前服务器
				ContributionDeployerHelper.undeployContributions(appName, contributionNames, true, false);
			}
		}
	}
	
	/**
	 * 卸载一个ECD文件包中的contribution
	 * @param appName 接口的应用名称
	 * @param ecdPath ECD文件的路径
	 */
	public static void undeployContributionsOfEcd(String appName, String ecdPath) {
		ContributionModel[] cons = null;
		// A failure to read the ECD is logged and treated like an archive with no contributions,
		// so nothing is undeployed and no exception reaches the caller.
		try {
			cons = ContributionHelper.listContributionsInFile(ecdPath);
		} catch (Exception e) {
			log.error(e);
		}
		// The names of every contribution listed in the file, in file order, are sent to the
		// online undeploy.
		if(cons != null && cons.length > 0){
			String [] conNames = new String[cons.length];
			for(int i =0; i<cons.length; i++){
				conNames[i] = cons[i].getName();
			}
			ContributionHelper.undeployContributions(appName, conNames);
		}
	}
	
	/**
	 * 列出目标环境中所有成功部署的平台模块。
	 * @param target 目标服务器、分区或群集
	 * @param appName 接口的应用名称
	 * @return 已成功部署的模块名列表
	 */
	public static String[] listDeployedPlatformModules(TargetEnv target, String appName) {
		// Maps each module to its unique name, keeping the order the manager returned. The result
		// has exactly as many entries as there are modules.
		Module[] modules = ContributionManager.listDeployedPlatformModules(target, appName);
		String[] names = new String[modules.length];
		for(int i=0; i<modules.length; i++) {
			names[i] = modules[i].getUniqueName();
		}
		return names;
	}
	
	/**
	 * 列出本地所有成功部署的平台模块。
	 * @param appName 接口的应用名称
	 * @return 已成功部署的模块名列表
	 */
	public static String[] listDeployedPlatformModules(String appName) {
		// Same mapping as the target overload, but asks the manager for the local deployment.
		Module[] modules = ContributionManager.listDeployedPlatformModules(appName);
		String[] names = new String[modules.length];
		for(int i=0; i<modules.length; i++) {
			names[i] = modules[i].getUniqueName();
		}
		return names;
	}
	
	/**
	 * 卸载目标服务器、分区或群集上指定的平台模块。
	 * @param target 目标服务器、分区或群集
	 * @param appName 接口的应用名称
	 * @param moduleUniqueNames 需要被卸载的模块的唯一的名称（如： TESTGROUP/SCA-WORKFLOW-0）
	 * @param isOnline 该值无意义！
	 */
	public static void undeployPlatformModules(TargetEnv target, String appName, String[] moduleUniqueNames, boolean isOnline) {
		// Only the contribution manager is called, with the target. No local runtime step runs
		// here, unlike the local overload.
		ContributionManager.undeployPlatformModules(target, appName, moduleUniqueNames);
	}
	
	/**
	 * 卸载本地指定的平台模块，不支持group。
	 * @param appName 接口的应用名称
	 * @param moduleUniqueNames 需要被卸载的模块的唯一的名称（如： TESTGROUP/SCA-WORKFLOW-0）
	 * @param isOnline 是否在线卸载
	 */
	public static void undeployPlatformModules(String appName, String[] moduleUniqueNames, boolean isOnline) {
		// The admin server first updates the per-agent records. Every server then edits its own
		// application model.
		ServerModel currentServer = DomainManager.getCurrentServer();
		
		if (currentServer.isAdminServer()) {
			//删除agent列表contribution信息中对应的contribution的信息
			ContributionManager.undeployPlatformModules(currentServer, appName, moduleUniqueNames);
		}
		
		// Writes the requested names to standard output, not to the logger.
		System.out.println(Arrays.toString(moduleUniqueNames));
		
		//把对应module的contribution从app中卸载，并从app中移除module
		ApplicationModel app = ApplicationManager.findApplication(appName);
		if(app == null){
			throw new ResourceNotFoundException("application", appName);
		}
		
		List<ContributionModel> allDeployedCons = app.getContributions();
		List<ContributionModel> undeployedCons = new ArrayList<ContributionModel>();
		
		// For each requested name that matches a module of the application, every deployed
		// contribution of that module is collected, and then the module is removed from the model.
		// Names with no module are skipped without error. For example, with [G/M-0, G/X], where
		// only G/M-0 exists and owns c1 and c2, the list ends as [c1, c2] and only G/M-0 is
		// removed.
		for (String moduleName : moduleUniqueNames) {
			Module md = app.findModule(moduleName);
			
			if(md != null){
				for(ContributionModel con : allDeployedCons){
					
					// Matches the contribution's module name against the unique name passed in,
					// while the removal below uses md.getName().
					if(moduleName.equals(con.getModuleName())){
						undeployedCons.add(con);
					}
				}
				
				// The module leaves the application model before its contributions are undeployed
				// below.
				app.removeModule(md.getName());
			}
		}
		
		// Skipped when no contribution matched, so removing modules alone never reaches the
		// deployer. isOnline is passed through only here.
		if(undeployedCons.size() > 0){
			try {
				ContributionDeployerHelper.undeployContributions(appName, undeployedCons, true , isOnline);
			} catch (Exception e) {
				// Any failure is wrapped with the server name, the application name and the full
				// list of requested modules.
				throw new ContributionUndeployException(currentServer.getName(), app.getName(), "Failed to undeploy platform modules " + Arrays.toString(moduleUniqueNames), e);
			}
		}
	}

	/**
	 * 部署当前服务器上指定的平台模块。
	 * @param appName 接口的应用名称
	 * @param moduleNames 需要被部署的模块名称（如：[SCA-WORKFLOW-0，SCA-WORKFLOW-1]）
	 */
	public static void deployPlatformModules(String appName,String[] moduleNames) {
		// A null array and an empty array are both rejected, with the same message.
		if (moduleNames == null || moduleNames.length == 0) {
			throw new IllegalArgumentException("moduleNames parameter is null");
		}
		
		ServerModel currentServer = DomainManager.getCurrentServer();
		
		// The application is looked up on the current server. If it is missing, the method throws
		// before anything is deployed.
		ApplicationModel app = ApplicationManager.findApplication(currentServer, appName);
		if(app == null){
			throw new ResourceNotFoundException("application",appName);
		}
		// The joined names are used only in log and error text. For example, {M-0, M-1} becomes
		// M-0,M-1.
		String joinedModuleNames = StringHelper.joinStrings(moduleNames, ",");
		log.debug("Begin to deployed platform modules " + joinedModuleNames + " to " + appName);
		
		List<ContributionDeployModel> deployedCons = null;
		
		try {
			// Any exception is logged and then wrapped. Here the server is identified by toString,
			// not by getName as in the other methods.
			deployedCons = ContributionManager.deployPlatformModules(currentServer, appName, moduleNames);
		} catch (Exception e) {
			log.error(e);
			throw new ContributionDeployException(currentServer.toString(), appName, "fails to deploy platform modules " + joinedModuleNames, e);
		}
		
		//找到平台模块的ecd文件路径
		ContributionBuilder builder = ContributionBuilder.getInstance(ServerContext.getInstance().getServerHome());
		// ECD paths for the modules are gathered into a set, so a path shared by several modules
		// appears once. The lookup uses the application's own system flag.
		Set<String> ecdPaths = new HashSet<String>();
		ecdPaths.addAll(builder.findEcdPathsOfModules(moduleNames, app.isSystem()));
		
		String[] ecdFilePaths = new String[ecdPaths.size()];
		ecdPaths.toArray(ecdFilePaths);
		
		// The success message is logged only when at least one contribution was deployed. An empty
		// result returns without a message.
		if (deployedCons.size() > 0) {
			log.debug("Deployed platform modules " + joinedModuleNames + " to " + appName + " of " + currentServer);
		}
	}
	
	/**
	 * 列出工作目录（共享目录）中的Contribution。
	 * @param appName 接口的应用名称
	 * @param isSystem 表明是否为系统或平台组件
	 * @return Contribution数组
	 */
	public static ContributionModel[] listContributionsInWorkingDir(String appName, boolean isSystem) {
		// In embedded mode every lookup is redirected to the application named default, whatever
		// name was passed. The same rule is applied in the other working-directory and runtime
		// find methods.
		if (ServerContext.getInstance().isEmbedded()) {
			appName = "default";
		}
		
		File workingDir = new File(SystemHelper.getInstance().getContributionsWorkingDir(appName, isSystem));
		// listFiles returns null when the path is missing or is not a directory. That case becomes
		// an empty array below, so the method returns an empty result rather than throwing.
		File[] dirs = workingDir.listFiles();
		
		List<ContributionModel> contributions = new ArrayList<ContributionModel>();
		
		if (dirs == null) {
			dirs = new File[0];
		}
		
		// Only subdirectories holding META-INF/MANIFEST.MF count. A manifest that cannot be read,
		// or yields no model, is skipped without logging. Every contribution found is marked with
		// the caller's isSystem flag.
		for (File dir : dirs) {
			if (dir.isDirectory()) {
				// The manifest path is built with forward slashes, which java.io.File accepts on
				// each platform Java supports.
				String metafile = dir.getAbsolutePath() + "/META-INF/MANIFEST.MF"; //$NON-NLS-1$
				if (new File(metafile).exists()) {
					try {
						Manifest manifest = ObjectHelper.readManifestFromFile(metafile);
						// A manifest that the builder cannot turn into a model yields null and is
						// skipped.
						ContributionModel con = ContributionBuilder.newContributionInstance(manifest);
						if (con != null) {
							con.setSystem(isSystem);
							contributions.add(con);
						}
					} catch (Exception e) {
						//ignore it.
					}
				}
			}
		}
		
		// Both branches return an array with no null entries. The order follows the directory
		// listing.
		if (contributions.size() > 0) {
			ContributionModel[] cons = new ContributionModel[contributions.size()];
			contributions.toArray(cons);
			return cons;
		} else {
			return new ContributionModel[0];
		}
	}
	
	/**
	 * 列出部署目标中部署的所有Contribution。
	 * @param appName 接口的应用名称
	 * @param isSystem 表明是否为系统或平台组件
	 * @return Contribution数组
	 */
	public static ContributionModel[] listContributions(String appName, boolean isSystem) {
		// Delegates to the contribution manager without the embedded-mode rename used by the
		// working-directory methods.
		return ContributionManager.listContributions(appName, isSystem);
	}
	
	/**
	 * 列出部署目标中部署的所有Contribution。
	 * @param target 部署的目标
	 * @param appName 接口的应用名称
	 * @param isSystem 表明是否为系统或平台组件
	 * @return Contribution数组
	 */
	public static ContributionModel[] listContributions(TargetEnv target, String appName, boolean isSystem) {
		// Delegates to the contribution manager for the given target.
		return ContributionManager.listContributions(target, appName, isSystem);
	}
	
	/**
	 * 列出所有WF Contribution。
	 * @param appName 接口的应用名称
	 * @return Contribution数组
	 */
	public static ContributionModel[] listWFContributions(String appName) {
		// Delegates to the contribution manager with no system flag argument.
		return ContributionManager.listWFContributions(appName);
	}
	
	/**
	 * 列出所有WF Contribution。
	 * @param target 部署的目标
	 * @param appName 接口的应用名称
	 * @return Contribution数组
	 */
	public static ContributionModel[] listWFContributions(TargetEnv target, String appName) {
		// Same as the single-argument form, but for the given target.
		return ContributionManager.listWFContributions(target, appName);
	}
	
	/**
	 * 返回指定的Contribution模型对象。该方法根据应用与Contribution查询对象。
	 * 直接从运行时的DeployInfoManager中获取
	 * @param appName 接口的应用名称
	 * @param contributionName Contribution的名称
	 * @return 如果不存在该Contribution，则返回null
	 */
	public static ContributionModel findContribution(String appName, String contributionName) {
		if (ServerContext.getInstance().isEmbedded()) {
			appName = "default";
		}
		
		// A missing runtime application yields null rather than an exception.
		ApplicationModel app = DeployInfoManager.findRuntimeServerApplication(appName);
		if (app == null) {
			return null;
		}
		
		// No system flag is checked, so a contribution of either kind with this name can be
		// returned.
		return app.getContribution(contributionName);
	}
	
	/**
	 * 返回指定的Contribution模型对象。该方法根据应用与Contribution查询对象。
	 * 直接从运行时的DeployInfoManager中获取
	 * 
	 * @param appName 应用名称
	 * @param contributionName Contribution名称
	 * @param isSystem 表明contribution的类型
	 * @return 如果不存在该Contribution，则返回null
	 * @see #findContribution(String, String)
	 */
	public static ContributionModel findContribution(String appName, String contributionName, boolean isSystem) {
		if (ServerContext.getInstance().isEmbedded()) {
			appName = "default";
		}
		
		ApplicationModel app = DeployInfoManager.findRuntimeServerApplication(appName);
		if (app == null) {
			return null;
		}
		
		String tmpConName = null;
		// Scans the contributions in order and returns the first one whose name and system flag
		// both match. This separates a system contribution from a user contribution that share a
		// name.
		for (ContributionModel con : app.getContributions()) {
			tmpConName = con.getName();
			// equals is called on the stored name, so a null contributionName simply matches
			// nothing and the method returns null.
			if(tmpConName.equals(contributionName) && con.isSystem() == isSystem){
				return con;
			}
		}
		
		return null;
	}
	
	/**
	 * 返回指定的Contribution模型对象。该方法根据部署目标、应用与Contribution查询对象。
	 * @param target 部署的目标
	 * @param appName 接口的应用名称
	 * @param contributionName Contribution的名称
	 * @return 如果不存在该Contribution，则返回null
	 */
	public static ContributionModel findContribution(TargetEnv target, String appName, String contributionName) {
		// Reads the target's deployment record, not the runtime server, and does not apply the
		// embedded-mode rename.
		ApplicationModel app = DeployInfoManager.findApplication(target, appName);
		if (app == null) {
			return null;
		}
		
		return app.getContribution(contributionName);
	}
	
	/**
	 * 返回指定的Contribution模型对象。该方法根据部署目标、应用与Contribution查询对象。
	 * @param target 部署的目标
	 * @param appName 接口的应用名称
	 * @param contributionName Contribution的名称
	 * @param isSystem 如果isSystem为true则是平台组件,如果isSystem为false则是自定义组件
	 * @return 如果不存在该Contribution，则返回null
	 */
	public static ContributionModel findContribution(TargetEnv target, String appName, String contributionName, boolean isSystem) {
		ApplicationModel app = DeployInfoManager.findApplication(target, appName);
		if (app == null) {
			return null;
		}
		
		ContributionModel con = app.getContribution(contributionName);
		
		// Looks up by name only, then returns null when the contribution found has the other
		// system flag.
		if(con != null && con.isSystem() == isSystem){
			return con;
		}
		
		return null;
	}
	
	/**
	 * 获取工作目录中Contribution的package。
	 * @param appName 接口的应用名称
	 * @param contributionName Contribution名称
	 * @param type 文件的类型
	 * @return 数组，包含工作目录中Contribution中的所有Package
	 */
	public static String[] listPackages(String appName, String contributionName, String type) {
		// Reads the working directory of the runtime server. The target overload reads the
		// repository jars instead.
		return listPackagesInWorking(appName, contributionName, type);
	}
	
	/**
	 * 获取仓库中Contribution的package。
	 * @param target 部署的目标
	 * @param appName 接口的应用名称
	 * @param contributionName Contribution名称
	 * @param type 文件的类型
	 * @return 数组，包含仓库中Contribution中的所有Package
	 */
	public static String[] listPackages(TargetEnv target, String appName, String contributionName, String type) {
		SystemHelper helper = SystemHelper.getInstance();
		
		// A contribution missing from the target is an error here, not a null result.
		ContributionModel con = DeployInfoManager.findContribution(target, appName, contributionName);
		if (con == null) {
			throw new ResourceNotFoundException("contribution of " + appName, contributionName);
		}
		
		//初始化jar包扫描条件
		String currentVersion = con.getCurrentVersion();
		String bigVersion = ContributionBuilder.getBigVersion(currentVersion);
		String smallVersion = ContributionBuilder.getSmallVersion(currentVersion);
		
		List<String> includes = new ArrayList<String>(3);
		
		// Without a small version only name_big.jar is scanned. Otherwise the base jar and every
		// patch version from the first after big up to and including the current one are scanned,
		// compared as strings with compareTo. For example, for contribution c with big version B
		// and patches P1 < P2, where P2 is current, the includes are c_B.jar, c_P1.jar and
		// c_P2.jar.
		if(smallVersion == null) {
			includes.add(con.getName() + "_" + bigVersion + ".jar");
		} else {
			includes.add(con.getName() + "_" + bigVersion + ".jar");
			
			String nextVersion = ContributionBuilder.getNextPatchVersion(bigVersion);
			while(nextVersion.compareTo(currentVersion) <= 0) {
				includes.add(con.getName() + "_" + nextVersion + ".jar");
				
				nextVersion = ContributionBuilder.getNextPatchVersion(nextVersion);
			}
		}
		
		String[] includesStrs = new String[includes.size()];
		includes.toArray(includesStrs);
		
		// The repository directory is chosen by the contribution's own system flag, not by a
		// caller argument.
		String scandir = helper.getContributionsRepositoryDir(target, appName, con.isSystem());
		
		// 扫描获取版本对应的所有jar包
		DirectoryScanner scan = new DirectoryScanner();
		scan.setBasedir(new File(scandir));
		scan.setIncludes(includesStrs);
		scan.scan();
		
		String[] jars = scan.getIncludedFiles();
		
		// The patterns have no directory part, so only jars directly in the repository directory
		// match. Finding none is an error.
		if(jars == null || jars.length == 0) {
			throw new ResourceNotFoundException("contribution jar", contributionName);
		}
		
		//版本扫描结束
		
		TreeSet<String> pkgSet = new TreeSet<String>();
		// type is given without a dot. For example, class becomes .class.
		String ext = "." + type;
		
		for(String jar : jars) {
			ZipFile zipfile = null;
			try {
				// Each matching jar is opened in turn. A jar that cannot be read is logged and
				// skipped, so packages from the other jars are still returned.
				zipfile = new ZipFile(new File(scandir + "/" + jar));
				Enumeration entries = zipfile.getEntries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry)entries.nextElement();
					
					// Each file entry with the extension contributes its directory, converted to a
					// package name. The TreeSet removes duplicates across jars and keeps the names
					// sorted.
					if(!entry.isDirectory() && entry.getName().endsWith(ext)){
						String path = FileHelper.getDirPath(entry.getName());
						String pkgName = StringHelper.toPackageNameFromPath(path);
						
						if(!pkgSet.contains(pkgName)){
							pkgSet.add(pkgName);
						}
					}
				}
			} catch (Exception e) {
				log.error(e);
			} finally {
				try {
					zipfile.close();
				} catch (Exception e1) {}
			}
		}
		
		String[] returnPkgs = new String[pkgSet.size()];
		pkgSet.toArray(returnPkgs);
		
		return returnPkgs;
	}
	
	/**
	 * 根据类型获取工作目录中对应contribution里对应类型的包模型对象的集合。
	 * @param appName 接口的应用名称
	 * @param contributionName Contribution名称
	 * @param type 文件类型
	 * @return 数组，包含工作目录中Contribution中的所有Package
	 */
	public static PackageModel[] listPackageModels(String appName, String contributionName, String type) {
		// Reads the working directory of the runtime server. The target overload reads the
		// repository jars.
		return listPackageModelsInWorkingDir(appName, contributionName, type);
	}
	
	/**
	 * 根据类型获取仓库中对应contribution里对应类型的包模型对象的集合。
	 * @param target 部署的目标
	 * @param appName 接口的应用名称
	 * @param contributionName Contribution名称
	 * @param type 文件类型
	 * @return 数组，包含仓库中Contribution中的所有Package
	 */
	public static PackageModel[] listPackageModels(TargetEnv target, String appName, String contributionName, String type){
		// Unlike listPackages with a target, this method applies the embedded-mode rename before
		// the lookup.
		if (ServerContext.getInstance().isEmbedded()) {
			appName = "default";
		}
		
		SystemHelper helper = SystemHelper.getInstance();
		
		ContributionModel con = DeployInfoManager.findContribution(target, appName, contributionName);
		if (con == null) {
			throw new ResourceNotFoundException("contribution of " + appName, contributionName);
		}
		
		//初始化jar包扫描条件
		String currentVersion = con.getCurrentVersion();
		String bigVersion = ContributionBuilder.getBigVersion(currentVersion);
		String smallVersion = ContributionBuilder.getSmallVersion(currentVersion);
		
		List<String> includes = new ArrayList<String>(3);
		
		// Builds the same base-plus-patch jar list as listPackages with a target, up to the
		// current version.
		if(smallVersion == null) {
			includes.add(con.getName() + "_" + bigVersion + ".jar");
		} else {
			includes.add(con.getName() + "_" + bigVersion + ".jar");
			
			String nextVersion = ContributionBuilder.getNextPatchVersion(bigVersion);
			while(nextVersion.compareTo(currentVersion) <= 0) {
				includes.add(con.getName() + "_" + nextVersion + ".jar");
				
				nextVersion = ContributionBuilder.getNextPatchVersion(nextVersion);
			}
		}
		
		String[] includesStrs = new String[includes.size()];
		includes.toArray(includesStrs);
		
		String scandir = helper.getContributionsRepositoryDir(target, appName, con.isSystem());
		
		// 扫描获取版本对应的所有jar包
		DirectoryScanner scan = new DirectoryScanner();
		scan.setBasedir(new File(scandir));
		scan.setIncludes(includesStrs);
		scan.scan();
		
		String[] jars = scan.getIncludedFiles();
		
		if(jars == null || jars.length == 0) {
			throw new ResourceNotFoundException("contribution jar", contributionName);
		}
		
		//版本扫描结束
		
		TreeMap<String, PackageModel> pkgSet = new TreeMap<String, PackageModel>();
		String ext = "." + type;
		
		for(String jar : jars) {
			ZipFile zipfile = null;
			try {
				zipfile = new ZipFile(new File(scandir + "/" + jar));
				Enumeration entries = zipfile.getEntries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry)entries.nextElement();
					
					if(!entry.isDirectory() && entry.getName().endsWith(ext)){
						String path = FileHelper.getDirPath(entry.getName());
						String pkgName = StringHelper.toPackageNameFromPath(path);
						
						// The first jar, in scan order, to contain a package supplies its model.
						// Its path is the entry's directory inside the jar, not a file system
						// path.
						if(!pkgSet.containsKey(pkgName)){
							PackageModel pkg = new PackageModel();
							pkg.setAppName(appName);
							pkg.setContributionName(contributionName);
							pkg.setName(pkgName);
							pkg.setPath(path);
							pkgSet.put(pkgName, pkg);
						}
					}
				}
			} catch (Exception e) {
				log.error(e);
			} finally {
				try {
					zipfile.close();
				} catch (Exception e1) {}
			}
		}
		
		// values() of the TreeMap come back in package-name order.
		PackageModel[] returnPkgs = new PackageModel[pkgSet.size()];
		pkgSet.values().toArray(returnPkgs);
		
		return returnPkgs;
	}
	
	/**
	 * 获取工作目录中对应contribution里对应类型的包模型对象的集合。
	 * @param appName 接口的应用名称
	 * @param contributionName Contribution名称
	 * @param type 文件类型
	 * @return 数组，包含工作目录中Contribution中的所有Package
	 */
	public static PackageModel[] listPackageModelsInWorkingDir(String appName, String contributionName, String type) {
		if (ServerContext.getInstance().isEmbedded()) {
			appName = "default";
		}
		
		SystemHelper helper = SystemHelper.getInstance();
		
		// Looks in the runtime server's record and throws if the contribution is not there.
		ContributionModel con = DeployInfoManager.findRuntimeServerContribution(appName, contributionName);
		if (con == null) {
			throw new ResourceNotFoundException("contribution of " + appName, contributionName);
		}
		
		// The contribution's files live in a directory named after it, under the application's
		// working directory for its own system flag.
		String workingdir = helper.getContributionsWorkingDir(appName, con.isSystem()) + "/" + con.getName();
		
		DirectoryScanner scan = new DirectoryScanner();
		scan.setBasedir(workingdir);
		// The pattern matches files of the given type at any depth below the contribution
		// directory.
		scan.setIncludes(new String[]{"**/*." + type});
		scan.scan();
		
		String[] files = scan.getIncludedFiles();
		TreeMap<String, PackageModel> pkgSet = new TreeMap<String, PackageModel>();
		String pkgName;
		PackageModel pkg;
		
		if (files.length > 0) {
			for (String file : files) {
				pkgName = StringHelper.toPackageNameFromPath(FileHelper.getDirPath(file));
				if (!pkgSet.containsKey(pkgName)) {
					pkg = new PackageModel();
					pkg.setAppName(appName);
					pkg.setContributionName(contributionName);
					pkg.setName(pkgName);
					// The path records the first file the scanner returned for that package,
					// joined with the platform separator.
					pkg.setPath(workingdir + File.separator + file);
					pkgSet.put(pkgName, pkg);
				}
			}
		}
		
		PackageModel[] returnPkgs = new PackageModel[pkgSet.size()];
		pkgSet.values().toArray(returnPkgs);
		
		return returnPkgs;
	}
	
	/**
	 * 获取工作目录中对应contribution里对应包中的指定类型的文件的模型对象的集合。
	 * @param appName 接口的应用名称
	 * @param contributionName Contribution名称
	 * @param packageName 包名
	 * @param type 文件类型
	 * @return 数组，包含工作目录中指定包中的所有文件模型
	 */
	public static PackageFileModel[] listPackageFileModelsInWorkingDir(String appName, String contributionName, String packageName, String type) {
		if (ServerContext.getInstance().isEmbedded()) {
			appName = "default";
		}
		
		SystemHelper helper = SystemHelper.getInstance();
		
		// Same runtime lookup and exception as listPackageModelsInWorkingDir.
		ContributionModel con = DeployInfoManager.findRuntimeServerContribution(appName, contributionName);
		if (con == null) {
			throw new ResourceNotFoundException("contribution of " + appName, contributionName);
		}
		
		String workingdir = helper.getContributionsWorkingDir(appName, con.isSystem()) + "/" + con.getName();
		
		DirectoryScanner scan = new DirectoryScanner();
		scan.setBasedir(workingdir);
		String contrPath = StringHelper.toPathFromPackageName(packageName);
		// The package name is turned into a relative path. The pattern matches only files directly
		// in that directory, not files in subpackages.
		scan.setIncludes(new String[]{contrPath + "/*." + type});
		scan.scan();
		
		String[] files = scan.getIncludedFiles();
		// One package model is shared by every file model returned.
		PackageModel pkg = new PackageModel();
		pkg.setAppName(appName);
		pkg.setContributionName(contributionName);
		pkg.setName(packageName);
		pkg.setPath(workingdir + File.separator + contrPath);
		
		TreeMap<String, PackageFileModel> fileSet = new TreeMap<String, PackageFileModel>();
		String filename;
		PackageFileModel pkgfile;
		
		if (files.length > 0) {
			for (String file : files) {
				// Keyed by bare file name, so the result is sorted by name and each name appears
				// once.
				filename = FileHelper.getFilenameWithoutDirPath(file);
				if (!fileSet.containsKey(filename)) {
					pkgfile = new PackageFileModel();
					pkgfile.setName(filename);
					pkgfile.setPath(workingdir + File.separator + file);
					pkgfile.setPkg(pkg);
					
					fileSet.put(filename, pkgfile);
				}
			}
		}
		
		PackageFileModel[] returnFiles = new PackageFileModel[fileSet.size()];
		fileSet.values().toArray(returnFiles);
		
		return returnFiles;
	}
	
	/**
	 * 获取工作目录中的contribution中的所有Package
	 * @param appName 接口的应用名称
	 * @param contributionName Contribution名称
	 * @param type 代表.class或.xml文件
	 * @return 数组，包含工作目录中Contribution中的所有Package
	 */
	public static String[] listPackagesInWorking(String appName, String contributionName, String type) {
		if (ServerContext.getInstance().isEmbedded()) {
			appName = "default";
		}
		
		SystemHelper helper = SystemHelper.getInstance();
		
		// Same runtime lookup and exception as the other working-directory methods.
		ContributionModel con = DeployInfoManager.findRuntimeServerContribution(appName, contributionName);
		if (con == null) {
			throw new ResourceNotFoundException("contribution of " + appName, contributionName);
		}
		
		String workingdir = helper.getContributionsWorkingDir(appName, con.isSystem()) + "/" + con.getName();
		
		DirectoryScanner scan = new DirectoryScanner();
		scan.setBasedir(workingdir);
		scan.setIncludes(new String[]{"**/*." + type});
		scan.scan();
		
		String[] files = scan.getIncludedFiles();
		TreeSet<String> pkgSet = new TreeSet<String>();
		
		if (files.length > 0) {
			for (String file : files) {
				// The TreeSet both removes duplicates and sorts, so several files in one directory
				// count as one package.
				pkgSet.add(StringHelper.toPackageNameFromPath(FileHelper.getDirPath(file)));
			}
		}
		
		String[] returnPkgs = new String[pkgSet.size()];
		pkgSet.toArray(returnPkgs);
		
		return returnPkgs;
	}
	
	/**
	 * 获取工作目录中的Contribution中指定的Package中的指定类型的文件。
	 * @param appName 接口的应用名称
	 * @param contributionName Contribution名称
	 * @param packageName 包名
	 * @param type 代表.class或.xml文件
	 * @return 数组，包含指定Package中的所有指定类型文件
	 */
	public static File[] listPackageFilesInWorkingDir(String appName, String contributionName, String packageName, String type) {
		if (ServerContext.getInstance().isEmbedded()) {
			appName = "default";
		}
		
		SystemHelper helper = SystemHelper.getInstance();
		
		ContributionModel con = DeployInfoManager.findRuntimeServerContribution(appName, contributionName);
		if (con == null) {
			throw new ResourceNotFoundException("contribution of " + appName, contributionName);
		}
		
		String workingdir = helper.getContributionsWorkingDir(appName, con.isSystem()) + "/" + con.getName();
		
		DirectoryScanner scan = new DirectoryScanner();
		scan.setBasedir(workingdir);
		String contrPath = StringHelper.toPathFromPackageName(packageName);
		// An empty path stands for the top of the contribution directory. There the pattern has no
		// directory part, so only top-level files of the type match.
		if(contrPath.length() == 0){
			scan.setIncludes(new String[]{"*." + type});
		}else{
			scan.setIncludes(new String[]{contrPath + "/*." + type});
		}
		
		scan.scan();
		
		String[] files = scan.getIncludedFiles();
		// A TreeSet of File sorts by path name.
		TreeSet<File> fileSet = new TreeSet<File>();
		
		if (files.length > 0) {
			for (String file : files) {
				fileSet.add(new File(workingdir + File.separator + file));
			}
		}
		
		File[] returnFiles = new File[fileSet.size()];
		fileSet.toArray(returnFiles);
		
		return returnFiles;
	}

	/**
	 * 获取工作目录中的Contribution中的指定包中和指定类型的所有文件名。
	 * @param appName 接口的应用名称
	 * @param contributionName Contribution名称
	 * @param packageName 包名
	 * @param type 代表.class或.xml文件
	 * @return 数组，包含工作目录中Contribution中的所有指定类型文件名
	 */
	public static String[] listPackageFiles(String appName, String contributionName, String packageName, String type){
		// Names come from the working-directory files, so they keep that method's sorted order.
		File[] files = listPackageFilesInWorkingDir(appName, contributionName, packageName, type);
		
		String[] filenames = new String[files.length];
		for(int i=0; i<files.length; i++){
			filenames[i] = files[i].getName();
		}
		
		return filenames;
	}
	
	/**
	 * 获取数组，包含仓库中Contribution中的指定包中的所有指定类型的文件的文件名。
	 * @param target 目标服务器、分区或群集
	 * @param appName 应用名称
	 * @param contributionName Contribution名称
	 * @param packageName 包名
	 * @param type 文件类型
	 * @return 指定包中所有指定类型文件的文件名
	 */
	public static String[] listPackageFiles(TargetEnv target, String appName, String contributionName, String packageName, String type) {
		SystemHelper helper = SystemHelper.getInstance();
		// Reads the target's record and throws when the contribution is missing.
		ContributionModel con = DeployInfoManager.findContribution(target, appName, contributionName);
		if (con == null) {
			throw new ResourceNotFoundException("contribution of " + appName, contributionName);
		}
		
		//初始化jar包扫描条件
		String currentVersion = con.getCurrentVersion();
		String bigVersion = ContributionBuilder.getBigVersion(currentVersion);
		String smallVersion = ContributionBuilder.getSmallVersion(currentVersion);
		
		List<String> includes = new ArrayList<String>(3);
		
		// Builds the same base-plus-patch jar list as the other repository methods.
		if(smallVersion == null) {
			includes.add(con.getName() + "_" + bigVersion + ".jar");
		} else {
			includes.add(con.getName() + "_" + bigVersion + ".jar");
			
			String nextVersion = ContributionBuilder.getNextPatchVersion(bigVersion);
			while(nextVersion.compareTo(currentVersion) <= 0) {
				includes.add(con.getName() + "_" + nextVersion + ".jar");
				
				nextVersion = ContributionBuilder.getNextPatchVersion(nextVersion);
			}
		}
		
		String[] includesStrs = new String[includes.size()];
		includes.toArray(includesStrs);
		
		String scandir = helper.getContributionsRepositoryDir(target, appName, con.isSystem());
		
		// 扫描获取版本对应的所有jar包
		DirectoryScanner scan = new DirectoryScanner();
		scan.setBasedir(new File(scandir));
		scan.setIncludes(includesStrs);
		scan.scan();
		
		String[] jars = scan.getIncludedFiles();
		
		if(jars == null || jars.length == 0) {
			throw new ResourceNotFoundException("contribution jar", contributionName);
		}
		
		//版本扫描结束
		
		TreeSet<String> fileSet = new TreeSet<String>();
		// The package name is converted to the path prefix that entries are matched against.
		String pathStr = StringHelper.toPathFromPackageName(packageName);
		String ext = "." + type;
		
		for(String jar : jars) {
			ZipFile zipfile = null;
			try {
				zipfile = new ZipFile(new File(scandir + "/" + jar));
				Enumeration entries = zipfile.getEntries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry)entries.nextElement();
					
					//'.'号对应的是'/'
					if(!entry.isDirectory()){
						String entryName = entry.getName();
						
						// An entry counts only if it starts with the package path, ends with the
						// extension, and the rest after the path and one separator has no further
						// slash. For example, with path a/b and type xml, a/b/c.xml gives c.xml,
						// while a/b/d/e.xml is dropped because its rest, d/e.xml, contains a
						// slash.
						if (entryName.startsWith(pathStr) && entryName.endsWith(ext)) {
							String filename = entryName.substring(pathStr.length() + 1, entryName.length());
							if (filename.indexOf("/") == -1) {
								if(!fileSet.contains(filename)){
									fileSet.add(filename);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				log.error(e);
			} finally {
				try {
					zipfile.close();
				} catch (Exception e1) {
				}
			}
		}
		
		// Names come back sorted and without duplicates across jars.
		String[] returnFiles = new String[fileSet.size()];
		fileSet.toArray(returnFiles);
		
		return returnFiles;
	}
	
	/**
	 * 获取工作目录中的Contribution中的指定包中和指定类型的所有PackageFileModel。
	 * @param appName 接口的应用名称
	 * @param contributionName Contribution名称
	 * @param packageName 包名
	 * @param type 代表.class或.xml文件
	 * @return 数组，包含工作目录中Contribution中的所有PackageFileModel
	 */
	public static PackageFileModel[] listPackageFileModels(String appName, String contributionName, String packageName, String type) {
		return listPackageFileModelsInWorkingDir(appName, contributionName, packageName, type);
	}
	
	/**
	 * 获取仓库中的Contribution中的指定包中和指定类型的所有PackageFileModel。
	 * @param target 部署的目标
	 * @param appName 接口的应用名称
	 * @param contributionName Contribution名称
	 * @param packageName 包名
	 * @param type 代表.class或.xml文件
	 * @return 数组，包含仓库中Contribution中的所有PackageFileModel
	 */
	public static PackageFileModel[] listPackageFileModels(TargetEnv target, String appName, String contributionName, String packageName, String type) {
		SystemHelper helper = SystemHelper.getInstance();
		ContributionModel con = DeployInfoManager.findContribution(target, appName, contributionName);
		if (con == null) {
			throw new ResourceNotFoundException("contribution of " + appName, contributionName);
		}
		
		//初始化jar包扫描条件
		String currentVersion = con.getCurrentVersion();
		String bigVersion = ContributionBuilder.getBigVersion(currentVersion);
		String smallVersion = ContributionBuilder.getSmallVersion(currentVersion);
		
		List<String> includes = new ArrayList<String>(3);
		
		// Builds the same base-plus-patch jar list as the other repository methods.
		if(smallVersion == null) {
			includes.add(con.getName() + "_" + bigVersion + ".jar");
		} else {
			includes.add(con.getName() + "_" + bigVersion + ".jar");
			
			String nextVersion = ContributionBuilder.getNextPatchVersion(bigVersion);
			while(nextVersion.compareTo(currentVersion) <= 0) {
				includes.add(con.getName() + "_" + nextVersion + ".jar");
				
				nextVersion = ContributionBuilder.getNextPatchVersion(nextVersion);
			}
		}
		
		String[] includesStrs = new String[includes.size()];
		includes.toArray(includesStrs);
		
		String scandir = helper.getContributionsRepositoryDir(target, appName, con.isSystem());
		
		// 扫描获取版本对应的所有jar包
		DirectoryScanner scan = new DirectoryScanner();
		scan.setBasedir(new File(scandir));
		scan.setIncludes(includesStrs);
		scan.scan();
		
		String[] jars = scan.getIncludedFiles();
		
		if(jars == null || jars.length == 0) {
			throw new ResourceNotFoundException("contribution jar", contributionName);
		}
		
		//版本扫描结束
		
		TreeMap<String, PackageFileModel> fileSet = new TreeMap<String, PackageFileModel>();
		PackageFileModel pkgfile;
		String pathStr = StringHelper.toPathFromPackageName(packageName);
		
		// The shared package model stores the relative path inside the jar. Each file model below
		// stores its full entry name.
		PackageModel pkg = new PackageModel();
		pkg.setAppName(appName);
		pkg.setContributionName(contributionName);
		pkg.setName(packageName);
		pkg.setPath(pathStr);
		
		String ext = "." + type;
		
		for(String jar : jars) {
			ZipFile zipfile = null;
			try {
				zipfile = new ZipFile(new File(scandir + "/" + jar));
				Enumeration entries = zipfile.getEntries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry)entries.nextElement();
					
					//'.'号对应的是'/'
					if(!entry.isDirectory()){
						String entryName = entry.getName();
						
						// Uses the same direct-child rule as listPackageFiles with a target: the
						// prefix, the extension, and no slash in the rest.
						if (entryName.startsWith(pathStr) && entryName.endsWith(ext)) {
							String filename = entryName.substring(pathStr.length() + 1, entryName.length());
							if (filename.indexOf("/") == -1) {
								// The first jar to contain a given file name supplies its model.
								if(!fileSet.containsKey(filename)){
									pkgfile = new PackageFileModel();
									pkgfile.setName(filename);
									pkgfile.setPath(entryName);
									pkgfile.setPkg(pkg);
									fileSet.put(filename, pkgfile);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				log.error(e);
			} finally {
				try {
					zipfile.close();
				} catch (Exception e1) {
				}
			}
		}
		
		PackageFileModel[] returnFiles = new PackageFileModel[fileSet.size()];
		fileSet.values().toArray(returnFiles);
		
		return returnFiles;
	}
	
	/**
	 * 更新Contribution的配置最后一次修改时间，并保存应用信息。
	 * @param target  部署的目标
	 * @param appName 接口的应用名称
	 * @param contributionName Contribution名称
	 * @param date 更新时间
	 */
	public static void updateContributionConfigTime(TargetEnv target, String appName, String contributionName, Date date){
		// Looked up through the application manager for the target. A missing application throws
		// before anything is changed.
		ApplicationModel app = ApplicationManager.findApplication(target, appName);
		
		if(app == null){
			throw new ResourceNotFoundException("application on " + target, appName);			
		}
		
		// A missing contribution throws, and nothing is saved.
		ContributionModel con = app.getContribution(contributionName);
		if(con == null){
			throw new ResourceNotFoundException("contribution",contributionName);			
		}
		// Stores the time as epoch milliseconds from date, so date must not be null.
		con.setConfigTime(date.getTime());
		
		// Saves the whole application record for the target, not just the one contribution.
		DeployInfoManager.updateApplication(target, app);
	}
	
	/**
	 * 列出指定ECD文件中的ContributionModel对象。
	 * @param zipFilePath 指定ECD文件路径
	 * @return 数组，包含指定ECD文件的所有ContributionModel对象
	 */
	public static ContributionModel[] listContributionsInFile(String zipFilePath) {
		// Delegates to the contribution manager. undeployContributionsOfEcd relies on this call.
		return ContributionManager.listContributionsInFile(zipFilePath);
	}
	
	/**
	 * 列出指定应用、指定Contribution的部署历史记录。
	 * @param targetName 接口的目标服务器、分区或群集的名称
	 * @param isGroup 代表目标是服务器or群集
	 * @param appName 接口的应用名称
	 * @param contributionName Contribution名称
	 * @return 数组，包含指定Contribution的所有部署历史记录条目
	 */
	public static ContributionDeployHistoryItem[] listContributionDeployHistoryItems(String targetName, boolean isGroup,String appName, String contributionName) {
		// Delegates to the history manager with the target name and group flag exactly as given.
		return ContributionDeployHistoryManager.listContributionDeployHistoryItems(targetName, isGroup, appName, contributionName);
	}
	
	/**
	 * 该接口用于在指定Contribution部署进目标服务器/群集之前使用，
	 * 与该Contribution最近一次的部署历史记录进行比较，并给出警告信息（warning）。
	 * 
	 * @param ecdFilePath ECD文件路径
	 * @param targetName 目标服务器/群集的名称
	 * @param isGroup 代表目标是服务器or群集
	 * @param appName 该应用名称
	 * @param contributionName 要进行验证的Contribution名称
	 * @param isSystem true:ecd包中的组件为系统组件，false：ecd包中的组件为用户组件
	 * @return Contribution上线检查的警告信息
	 */
	public static ContributionDeployCheckResult validContributionsToDeploy(String ecdFilePath, String targetName, boolean isGroup,
			String appName, String contributionName, boolean isSystem) {
		//contributionName为空，返回null
		if(contributionName == null || contributionName.length() == 0){
			// A null or empty name gives null, the same value returned when there is nothing to
			// warn about.
			return null;
		}
		
		// Patch mode comes from the ECD path, not from the contribution model.
		boolean isPatch = ContributionBuilder.isPatch(ecdFilePath);
				
		List<ContributionDeployModel> allcons = ContributionBuilder.listAllContributionsInFile(ecdFilePath, isSystem);
	
		ContributionDeployModel conToValid = null;
		// The loop does not stop at a match, so when the ECD lists the name more than once, the
		// last entry is the one checked.
		for(ContributionDeployModel con : allcons){
			if(contributionName.equals(con.getName())){
				conToValid = con;
			}
		}
		
		//ecd中没有该Contribution，返回null
		if(conToValid == null){
			return null;
		}
		
		//没有历史记录，返回null
		ContributionDeployHistoryItem item = ContributionDeployHistoryManager.findLastDeployHistoryItem(targetName, isGroup, appName, conToValid);
		if(item == null){
			return null;
		}
		
		//计算得到结果
		ContributionDeployCheckResult result = null;
		// For a full package, a history export time later than the new one gives the newer-time
		// warning, and an equal time gives the same-time warning. For example, history 2000 ms
		// against new 1500 warns newer, 1500 against 1500 warns same, and 1000 against 1500
		// returns null. A missing history time, or a model time of zero or less, disables both
		// checks.
		if(!isPatch){
			// 非补丁情况
			if(item.getExportTime() != null && conToValid.getExportTime() > 0 && item.getExportTime().getTime() > conToValid.getExportTime()){
				//同名的Contribution部署历史记录的exportTime晚于正在被部署的Contribution的exportTime，warning
				result = newContributionDeployCheckResultInstance(conToValid.getName(), item);
				result.setWarning(ResourceBundleHelper.getMessage("SAME_CON_VERSION_EXIST_WITH_NEWER_TIME", new Object[]{item.getExportTime()}));
			} else if(item.getExportTime() != null && conToValid.getExportTime() > 0 && item.getExportTime().getTime() == conToValid.getExportTime()){
				//同名的Contribution部署历史记录的exportTime与正在被部署的Contribution的exportTime相同，warning
				result = newContributionDeployCheckResultInstance(conToValid.getName(), item);
				result.setWarning(ResourceBundleHelper.getMessage("SAME_CON_VERSION_EXIST_WITH_SAME_TIME", new Object[]{item.getExportTime()}));
			}
		}else{
			// 补丁的情况
			if(conToValid.getPatchName() != null 
					&& conToValid.getPatchName().equals(item.getPatchName())
					&& conToValid.getPatchNo() != null 
					&& conToValid.getPatchNo().length() > 0
					&& conToValid.getPatchNo().equals(item.getPatchNo())){
				//同名的Contribution的相同patchName和相同的patchNo补丁已经部署，warning
				result = newContributionDeployCheckResultInstance(conToValid.getName(), item);
				result.setWarning(ResourceBundleHelper.getMessage("SAME_CON_PATCH_NO_EXIST", new Object[]{item.getPatchName(), item.getPatchNo()}));
			} else if(item.getExportTime() != null && conToValid.getExportTime() > 0 && item.getExportTime().getTime() > conToValid.getExportTime()){
				//同名的Contribution的补丁ExportTime早于其属主组件，warning
				result = newContributionDeployCheckResultInstance(conToValid.getName(), item);
				result.setWarning(ResourceBundleHelper.getMessage("PATCH_NOT_NEWER_THAN_CON", new Object[]{item.getExportTime()}));
			}
		}
		
		return result;
	}
	
	/**
	 * 在指定Contribution部署之前，与该Contribution最近一次的部署历史记录进行比较，并给出警告信息（warning）。
	 * @param ecdFilePath ECD文件路径
	 * @param contributionsToDeploy 待部署的Contribution列表
	 * @param targetName 目标服务器/群集的名称
	 * @param isGroup 代表目标是服务器or群集
	 * @param appName 该应用名称
	 * @param contributionName 要进行验证的Contribution名称
	 * @param isSystem 是否为系统类型
	 * @return Contribution上线检查的警告信息
	 */
	public static ContributionDeployCheckResult validContributionsToDeploy(String ecdFilePath, ContributionDeployModel[] contributionsToDeploy, 
			String targetName, boolean isGroup,
			String appName, String contributionName, boolean isSystem) {
		//contributionName为空，返回null
		if(contributionName == null || contributionName.length() == 0){
			// Follows the same rules as the ECD overload, but the candidates come from the
			// caller's array. The ECD path is consulted only for its patch flag.
			return null;
		}
		
		boolean isPatch = ContributionBuilder.isPatch(ecdFilePath);
		
		ContributionDeployModel conToValid = null;
		// Here too the last matching entry in the array is the one checked.
		for(ContributionDeployModel con : contributionsToDeploy){
			if(contributionName.equals(con.getName())){
				conToValid = con;
			}
		}
		
		//待部署列表中没有该Contribution，返回null
		if(conToValid == null){
			return null;
		}
		
		//没有历史记录，返回null
		ContributionDeployHistoryItem item = ContributionDeployHistoryManager.findLastDeployHistoryItem(targetName, isGroup, appName, conToValid);
		if(item == null){
			return null;
		}
		
		//计算得到结果
		ContributionDeployCheckResult result = null;
		// Uses the same time comparisons as the ECD overload.
		if(!isPatch){
			// 非补丁情况
			if(item.getExportTime() != null && conToValid.getExportTime() > 0 && item.getExportTime().getTime() > conToValid.getExportTime()){
				//同名的Contribution部署历史记录的exportTime晚于正在被部署的Contribution的exportTime，warning
				result = newContributionDeployCheckResultInstance(conToValid.getName(), item);
				result.setWarning(ResourceBundleHelper.getMessage("SAME_CON_VERSION_EXIST_WITH_NEWER_TIME", new Object[]{item.getExportTime()}));
			} else if(item.getExportTime() != null && conToValid.getExportTime() > 0 && item.getExportTime().getTime() == conToValid.getExportTime()){
				//同名的Contribution部署历史记录的exportTime与正在被部署的Contribution的exportTime相同，warning
				result = newContributionDeployCheckResultInstance(conToValid.getName(), item);
				result.setWarning(ResourceBundleHelper.getMessage("SAME_CON_VERSION_EXIST_WITH_SAME_TIME", new Object[]{item.getExportTime()}));
			}
		}else{
			// 补丁的情况
			if(conToValid.getPatchName() != null 
					&& conToValid.getPatchName().equals(item.getPatchName())
					&& conToValid.getPatchNo() != null 
					&& conToValid.getPatchNo().length() > 0
					&& conToValid.getPatchNo().equals(item.getPatchNo())){
				//同名的Contribution的相同patchName和相同的patchNo补丁已经部署，warning
				result = newContributionDeployCheckResultInstance(conToValid.getName(), item);
				result.setWarning(ResourceBundleHelper.getMessage("SAME_CON_PATCH_NO_EXIST", new Object[]{item.getPatchName(), item.getPatchNo()}));
			} else if(item.getExportTime() != null && conToValid.getExportTime() > 0 && item.getExportTime().getTime() > conToValid.getExportTime()){
				//同名的Contribution的补丁ExportTime早于其属主组件，warning
				result = newContributionDeployCheckResultInstance(conToValid.getName(), item);
				result.setWarning(ResourceBundleHelper.getMessage("PATCH_NOT_NEWER_THAN_CON", new Object[]{item.getExportTime()}));
			}
		}
		
		return result;
	}
	
	/**
	 * The version shown comes from the history item. A patch entry shows version_smallVersion, so
	 * version 2 with small version 3 gives 2_3, together with its patch name and number. A full
	 * entry shows the version alone.
	 */
	private static ContributionDeployCheckResult newContributionDeployCheckResultInstance(String contributionName, ContributionDeployHistoryItem item) {
		ContributionDeployCheckResult result = new ContributionDeployCheckResult();
		result.setContributionName(contributionName);
		result.setPatch(item.isPatch());
		if(item.isPatch()){
			result.setVersion(item.getVersion() + "_" + item.getSmallVersion());
			result.setPatchName(item.getPatchName());
			result.setPatchNo(item.getPatchNo());
		} else {
			result.setVersion(item.getVersion());
		}
		return result;
	}
	
	// for test only
	public static void main(String[] args) {
		// A manual run: it sets the home property, lists the platform modules deployed for one
		// application on a server target, and undeploys all of them.
		System.setProperty("EOS_HOME", "f:\\primeton\\eosserver");
		
		String appName = "app1";
		TargetEnv server = new ServerModel("server1");
		
		String[] modules = ContributionHelper.listDeployedPlatformModules(server, appName);		
		ContributionHelper.undeployPlatformModules(server, appName, modules, false);
	}
}
