/*
 * Deploys and undeploys contribution packages (.ecd, .epd or a single contribution .jar) by
 * unpacking them into a timestamped temp directory under the server home and copying their
 * resources into the war directory, the config directory, the exf directory and a per-contribution
 * work directory. deploy and undeploy are the entry points. They pass one boolean restart flag
 * through every helper, and each helper returns it OR-ed with its own result, so once it is true
 * it stays true. When online, they also share one HotUpdateEvent among the trace recorders and
 * queue it only if the recorders marked it as needing a hot update. Undeploy reads the work
 * directory copy written during deploy and uses the same path rules in reverse.
 */
package com.peldelia.system.impl.deploy;

import com.allavan.internal.system.deploy.ContributionModel;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.FilenameUtil;
import com.allavan.system.utility.StringUtil;
import com.peldelia.ext.system.deploy.contribution.ContributionResourceDeployerManager;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.system.impl.deploy.hot.HotUpdateEvent;
import com.peldelia.system.impl.deploy.hot.HotUpdateQueue;
import com.peldelia.system.impl.deploy.record.ContributionDeployTraceRecorder;
import com.peldelia.system.impl.deploy.record.ContributionFileDeployTraceRecorder;
import com.peldelia.system.impl.deploy.record.ExfResourceDeployTraceRecorder;
import com.peldelia.system.impl.deploy.record.IDeployTraceRecorder;
import com.peldelia.system.impl.deploy.record.OtherResourceDeployTraceRecorder;
import com.peldelia.system.impl.deploy.record.WebModuleDeployTraceRecorder;
import com.peldelia.system.impl.exception.ContributionDeployException;
import com.peldelia.system.impl.exception.ContributionUndeployException;
import com.peldelia.system.impl.helper.FileHelper;
import com.peldelia.system.impl.helper.FileTypeHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Manifest;

/**
 * 构件部署助手
 */
public class InternalDeployHelper {

	private static Logger log = LogFactory.getLogger(InternalDeployHelper.class);

	/**
	 * 排除.metadata和.eos文件
	 */
	private static FileFilter excludesFiler = new FileFilter(){

		// Returning true means the file is excluded: deployFile skips any file whose name exactly
		// matches one of these two names, so they are never copied.
		public boolean accept(File pathname) {
			String filename = pathname.getName();
			if(filename.equals(".metadata") || filename.equals(".eos")){
				return true;
			}
			return false;
		}};

	/**
	 * 开始部署
	 * 
	 * @param warHomeDir 部署war目录
	 * @param appConfigDir 配置文件目录(如果为空，则直接部署到${serverHomeDir}/config目录下)
	 * @param serverHomeDir 应用部署根目录
	 * @param contributionZipPath ecd、epd或jar文件绝对路径
	 * @param isSystem true：系统构件；false：用户构件
	 * @param isOnline 是否为在线部署
	 * @return 部署的war文件是否需要重启 
	 */
	public static boolean deploy(String warHomeDir, String appConfigDir, String serverHomeDir, String contributionZipPath, boolean isSystem, boolean isOnline) {
		try{
			// Starts false and is passed to each helper, which can only switch it to true; the
			// final value tells the caller whether the war needs a restart.
			boolean isNeedRestart = false;
			
			HotUpdateEvent event = null;
			// The event exists only for online deploys; offline, the recorders get null and
			// nothing is queued.
			if(isOnline){
				event = new HotUpdateEvent();
				event.setWarDir(warHomeDir);
			}
			// 1. 识别是ecd、epd还是jar，以及文件路径是否合法
			if(contributionZipPath.toLowerCase().endsWith(".ecd")){
				// 2. 解析ecd包，部署资源至指定目录
				isNeedRestart = doDeploy(event, warHomeDir, appConfigDir, serverHomeDir, new File(contributionZipPath), isSystem, isOnline, true, isNeedRestart);
			}else if(contributionZipPath.toLowerCase().endsWith(".epd")){
				// 2. 解析epd包，部署资源至指定目录
				isNeedRestart = doDeploy(event, warHomeDir, appConfigDir, serverHomeDir, new File(contributionZipPath), isSystem, isOnline, false, isNeedRestart);
				
			}else if(contributionZipPath.toLowerCase().endsWith(".jar")){
				// 2. 解析构件jar包，部署资源至指定目录
				isNeedRestart = doDeployOneContributionJar(event, warHomeDir, serverHomeDir, new File(contributionZipPath), isSystem, isOnline, true, isNeedRestart);
			}else{
				// The extension check ignores case, so "A.ECD" is accepted. Anything else ends up
				// here, and this exception, like any other failure, is wrapped into
				// ContributionDeployException below.
				throw new IllegalArgumentException(StringUtil.concat("path[",contributionZipPath, "] is illeagl file."));
			}

			// The event is queued only if some recorder flagged a change that needs a hot update.
			if(isOnline && event != null && event.isNeedHotUpdate()){
				// 3. 处理热点更新事件
				log.debug("Begin to hot update of contribution's running enviorment.");
				HotUpdateQueue.addEventToQueue(event);
				log.debug("Finished hot updating .");
			}
			return isNeedRestart;
		}catch(Exception e){
			throw new ContributionDeployException("Faild to deploy "+contributionZipPath, e);
		}
	}

	private static File getContributionWorkingDir(String serverHomeDir, String workType, String conName) {
		// workType is passed with a trailing "/", so the two paths are serverHome/work/system and
		// serverHome/work/system/<conName>.
		File workDir = new File(StringUtil.concat(serverHomeDir, "/work/", workType));
		File contributionWorkingDir = new File(StringUtil.concat(serverHomeDir, "/work/", workType, conName));
		try{
			String basePath = workDir.getCanonicalPath() + File.separator;
			// Rejects names whose canonical path is not strictly inside the work type directory.
			// "../x" resolves next to it and fails. An empty name resolves to the directory
			// itself, without the trailing separator, and fails too.
			if(!contributionWorkingDir.getCanonicalPath().startsWith(basePath)){
				throw new IllegalArgumentException(StringUtil.concat("contribution[", conName, "] is illegal name."));
			}
		}catch(IOException e){
			throw new IllegalArgumentException(StringUtil.concat("contribution[", conName, "] is illegal name."), e);
		}
		return contributionWorkingDir;
	}

	private static String getTempDir(String serverHome, String tmpName) {
		// The directory name combines the package file name with the current time in milliseconds,
		// e.g. "a.ecd_ecd_<millis>", so repeated deploys of the same file do not collide.
		File tempDir = new File(serverHome, tmpName);
		if(!tempDir.exists()){
			tempDir.mkdirs();
		}
		return tempDir.getAbsolutePath();
	}
	
	/**
	 * 部署ecd或epd至应用服务器运行环境
	 * 
	 * @param event 热更新事件，非在线部署时为null
	 * @param warHomeDir war根目录
	 * @param appConfigDir 配置文件目录
	 * @param serverHomeDir 服务根目录绝对路径
	 * @param ecdOrEpdZipPath ecd或epd文件
	 * @param isSystem 是否为系统构件
	 * @param isOnline 是否为在线部署
	 * @param isEcd 是否为ecd文件
	 * @param isNeedRestart
	 * 
	 * @return 被部署的目标是否需要重启
	 */
	public static boolean doDeploy(HotUpdateEvent event, String warHomeDir, String appConfigDir,
			String serverHomeDir, File ecdOrEpdZipPath, boolean isSystem,
			boolean isOnline, boolean isEcd, boolean isNeedRestart) {
		// The temp directory is removed in the finally block whatever happens, including when an
		// exception propagates.
		String tempDir = getTempDir(serverHomeDir, ecdOrEpdZipPath.getName()+"_ecd_"+System.currentTimeMillis());
		try{
			// 1. 解压ecd或epd包至临时目录
			FileHelper.extractFromZipToDir(ecdOrEpdZipPath.getAbsolutePath(), tempDir);

			// 2. 合并${temp}/eos-web/的内容(web.xml除外)至${war}/
			File eoswebDir = new File(tempDir, "eos-web");
			if(eoswebDir.exists()){
				// web.xml is filtered out here at any depth and copied alone at the end, after
				// every other web resource and contribution jar is in place.
				isNeedRestart = deployDir(eoswebDir, new File(warHomeDir), new FileFilter() {
					public boolean accept(File pathname) {
						if(pathname.getName().equals("web.xml")){
							return false;
						}
						return true;
					}
				}, new WebModuleDeployTraceRecorder(isOnline,event),
				isNeedRestart);
			}

			// 3. 合并${temp}/lib/的内容至${war}/WEB-INF/lib
			File libDir = new File(tempDir,"lib");
			// An empty lib directory is skipped, so the WEB-INF/lib target is not created for
			// nothing.
			if(libDir.exists() && libDir.list().length > 0){
				isNeedRestart = deployDir(libDir, new File(warHomeDir, "WEB-INF/lib"), null,  new WebModuleDeployTraceRecorder(isOnline,event), isNeedRestart);
			}

			// 4. 合并${temp}/exf/config/的内容至配置文件目录
			File exfDir = new File(tempDir,"exf");
			if(exfDir.exists()){
				File exfConfigDir =  new File(exfDir, "config");
				if(exfConfigDir.exists() && exfConfigDir.list().length > 0){
					// Any non-empty exf/config forces a restart. deployDir returns the incoming
					// flag OR-ed with its own result, so it stays true.
					isNeedRestart = true;
					File appConfigDirTarget = null;
					if(StringUtil.isNotNullAndBlank(appConfigDir)){
						appConfigDirTarget = new File(appConfigDir);
					}else{
						appConfigDirTarget = new File(serverHomeDir, "config");
					}
					// The target is appConfigDir when it is given and not blank; otherwise it is
					// serverHomeDir/config. The recorder receives the absolute path of that
					// target's parent.
					isNeedRestart = deployDir(exfConfigDir, appConfigDirTarget, null,  new ExfResourceDeployTraceRecorder(isOnline,event,appConfigDirTarget.getParentFile().getAbsolutePath()), isNeedRestart);

					// config is deleted from the temp tree after copying so that step 5 does not
					// copy it a second time into serverHomeDir/exf.
					FileHelper.rmdirCascade(exfConfigDir);
				}
				// 5. 合并${temp}/exf/的内容至${serverHomeDir}/exf/
				if(exfDir.list().length > 0){
					File exfTargetDir =  new File(serverHomeDir,"exf");
					if(!exfTargetDir.exists()){
						exfTargetDir.mkdirs();
					}
					isNeedRestart = deployDir(exfDir, exfTargetDir, null, new ExfResourceDeployTraceRecorder(isOnline, event, exfTargetDir.getAbsolutePath()), isNeedRestart);
				}
			}

			// 6. 解析临时目录根下所有jar文件
			List<File> jarFiles = FileHelper.listRootFiles(new File(tempDir), new FileFilter() {
				public boolean accept(File pathname) {
					if(pathname.getName().endsWith(".jar")){
						return true;
					}
					return false;
				}
			});
			// Only jars directly under the temp root count as contribution jars. Each one goes
			// through the same path as a standalone .jar, with isEcd passed on, so for an .epd
			// every jar must name a contribution that already exists.
			if(jarFiles != null){
				for(File jar : jarFiles){
					isNeedRestart = doDeployOneContributionJar(event, warHomeDir, serverHomeDir, jar, isSystem, isOnline, isEcd, isNeedRestart);
				}
			}
			File webXmlFile = new File(eoswebDir, "WEB-INF/web.xml");
			if(webXmlFile.exists()){
				// Passing true makes this call always return true: a deployed web.xml always
				// requires a restart.
				isNeedRestart = deployFile(webXmlFile,  new File(warHomeDir,"WEB-INF"), new WebModuleDeployTraceRecorder(isOnline,event), true);
			}
			return isNeedRestart;			
			
		}finally{
			FileHelper.rmdirCascade(tempDir);
		}
	}

	/**
	 * 部署单个构件的jar包资源至运行环境中
	 * 
	 * @param event 热更新事件，非在线部署时为null
	 * @param warHomeDir war根目录
	 * @param serverHomeDir 服务根目录
	 * @param contributionJarPath 构件jar绝对路径
	 * @param isSystem 是否为系统构件
	 * @param isOnline 是否为在线部署
	 * @param isEcd 是否为ecd文件的jar包
	 * @param isNeedRestart
	 * 
	 * @return 被部署的web资源是否需要重启
	 */
	private static boolean doDeployOneContributionJar(HotUpdateEvent event, String warHomeDir, String serverHomeDir,
			File contributionJarPath, boolean isSystem,
			boolean isOnline, boolean isEcd, boolean isNeedRestart) {
		// 1. 解压构件jar包至临时目录
		String tempDir = getTempDir(serverHomeDir, contributionJarPath.getName()+"_jar_"+System.currentTimeMillis());
		try{
		// The single try/finally covers all steps, so the extracted tree is removed even if
		// manifest parsing or copying fails.
		FileHelper.extractFromZipToDir(contributionJarPath.getAbsolutePath(), tempDir);
		
		// 2. 解析MANIFEST文件，读取构件信息
		File manifestFile = new File(tempDir, "META-INF/MANIFEST.MF");
		// A jar without META-INF/MANIFEST.MF cannot be mapped to a contribution and is rejected
		// before anything is copied.
		if(!manifestFile.exists()){
			throw new IllegalArgumentException(StringUtil.concat("file[",manifestFile.getAbsoluteFile(), "] is not exist."));
		}
		Manifest manifest = null;
		try{
			manifest = InternalApplicationHelper.getContributionManifestFromFile(manifestFile);
		}catch(Exception e){
			throw new IllegalArgumentException(StringUtil.concat("file[",manifestFile.getAbsoluteFile(), "] is illegal resource."), e);
		}
		ContributionModel con = InternalApplicationHelper.parseContributionModel(manifest, isSystem);
		// 3. 如果是ecd包，判定构件是否存在，如果存在，则记录为修改构件，否则记录为新增构件；如果是epd包，构件不存在则抛出异常
		File contributionWorkingDir = getContributionWorkingDir(serverHomeDir, isSystem?"system/":"user/", con.getName());
		IDeployTraceRecorder deployRecorder = null;
		// For .ecd, the contribution directory itself is recorded as updated or added. For .epd,
		// the contribution must already exist, because an .epd only adds files to it.
		if(isEcd){
			deployRecorder = new ContributionDeployTraceRecorder(isOnline,event);
			if(contributionWorkingDir.exists()){
				// 确认已修改的构件
				deployRecorder.updatedResource(contributionWorkingDir);
			}else{
				// 确认新增的构件，并新建空的构件资源目录
				deployRecorder.addedResource(contributionWorkingDir);
				contributionWorkingDir.mkdirs();
			}
			
			// Once the directory-level change is recorded, the recorder is replaced so that the
			// individual files below are tracked separately. Its online flag is derived from
			// whether an event exists.
			deployRecorder = new OtherResourceDeployTraceRecorder(event!=null, event);
		}else{
			if(!contributionWorkingDir.exists()){
				throw new IllegalArgumentException(StringUtil.concat(
						"path[",contributionJarPath, "] is illegal resource, because contribution[",
						con.getName(), "] is not exist."));
			}
			deployRecorder = new ContributionFileDeployTraceRecorder(isOnline,event);
		}
		// 4. 依次解析处理该构件的所有文件资源
		File contributionDirSrc = new File(tempDir);
		// A null filter means every extracted file is processed, including the manifest, which
		// lands in the work directory under META-INF.
		List<File> resourceFiles = FileHelper.listFiles(contributionDirSrc, null);
		for(File resourceFile : resourceFiles){
			isNeedRestart = deployOneContributionFile(warHomeDir, contributionDirSrc, resourceFile, contributionWorkingDir, con.getWebCtxPath(), deployRecorder, isNeedRestart);
		}

		// 在线部署时交由构件资源部署器部署该构件
		if(isOnline){
			// Errors from the resource deployer manager are logged and swallowed, so the file
			// copies already made stay in place and the restart flag is still returned.
			try{
				ContributionResourceDeployerManager.deployContribution(
						EmbeddedSystemCache.getInstance().getEmbeddedConfig().getAppName(), 
						con, contributionWorkingDir.getAbsolutePath(), null);
			}catch(Throwable e){
				log.error("Error occurs when deploying contribution's resource.",e);
			}
		}
		return isNeedRestart;
		
		}finally{
			FileHelper.rmdirCascade(tempDir);
		}
	}

	/**
	 * 部署单个构件非jar包资源至运行环境中
	 * 
	 * @param warHomeDir /war 根目录
	 * @param contributionDirSrc 构件解压后根目录
	 * @param resourceFile 构件jar包解压后的资源文件
	 * @param contributionDirTarget 构件部署后work目录
	 * @param webCtxPath web项目上下文
	 * @param deployRecorder
	 * @param isNeedRestart
	 * 
	 * @return 被部署的目标是否需要重启
	 */
	public static boolean deployOneContributionFile(String warHomeDir, 
			File contributionDirSrc,
			File resourceFile,
			File contributionDirTarget,
			String webCtxPath,
			IDeployTraceRecorder deployRecorder, boolean isNeedRestart){
		// CVS metadata files are skipped and never deployed.
		if(FileTypeHelper.isCVS(resourceFile)){
			return isNeedRestart;
		}

		if(resourceFile.exists()){
			//1. 取资源文件的相对路径，并去掉开头的"/"
			String relativePath = FilenameUtil.getRelativePath(contributionDirSrc, resourceFile);
			// Leading slashes are stripped so that the prefix checks below match, e.g.
			// "/webcontent/a.jsp" becomes "webcontent/a.jsp".
			while(relativePath.charAt(0) == '/'){
				relativePath = relativePath.substring(1);
			}
			//2. 判定是否为需要部署到 war webcontent 目录的文件，如果是则部署至 ${war}/${webCtxPath}/[去掉webcontent剩余相对路径]/ 目录
			if(relativePath.startsWith("webcontent/")){
				// The substring keeps the slash after "webcontent": "webcontent/css/a.css" becomes
				// "/css/a.css", whose directory part is then placed under ${war}/${webCtxPath}.
				String relativeDir = FileHelper.getDirPath(relativePath.substring(relativePath.indexOf('/')));
				// Web content copies use a null recorder and their results are discarded, so web
				// content never changes the restart flag.
				deployFile(resourceFile, new File(warHomeDir, StringUtil.concat(StringUtil.isNullOrBlank(webCtxPath)?"":webCtxPath, "/", relativeDir)),null, true);
				//3. 将WebContent资源放入work备份区
				deployFile(resourceFile, new File(contributionDirTarget, StringUtil.concat("_web", "/",relativeDir)),null, true);
			}else{
				String relativeDir = FileHelper.getDirPath(relativePath);
				if(relativePath.startsWith("META-INF/")){
					//4. META-INF下的文件，部署至构件work目录对应的相对路径
					isNeedRestart = deployFile(resourceFile, new File(contributionDirTarget, relativeDir),deployRecorder, isNeedRestart);
				}else if(FileTypeHelper.isEosFile(resourceFile.getName())){
					//5. 其它eos文件(除WebContent)，部署至构件work目录对应的相对路径
					isNeedRestart = deployFile(resourceFile, new File(contributionDirTarget, relativeDir),deployRecorder, isNeedRestart);
				}else{
					//6. 其它文件，部署到构件work目录 && 部署至 ${war}/WEB-INF/classes/ 目录
					deployFile(resourceFile, new File(contributionDirTarget, relativeDir), null, true);
					// Only this classes copy feeds the restart flag. A .class or .jar file placed
					// here sets it to true, while the work-directory copy just above is discarded.
					isNeedRestart = deployFile(resourceFile, new File(warHomeDir, StringUtil.concat("WEB-INF/classes/",relativeDir)),null,isNeedRestart);
				}
			}
		}
		return isNeedRestart;
	}

	/**
	 * 开始卸载
	 * 
	 * @param warHomeDir 部署war目录
	 * @param serverHomeDir 应用部署根目录
	 * @param contributionNames 构件名列表
	 * @param isOnline 是否为在线卸载
	 * @return 部署的war文件是否需要重启 
	 */
	public static boolean undeploy(String warHomeDir, String serverHomeDir,String[] contributionNames, boolean isOnline) {
		try{
			// Null or empty name lists return false without touching anything.
			if(contributionNames == null || contributionNames.length == 0){
				return false;
			}
			boolean isNeedRestart = false;
			
			HotUpdateEvent event = null;
			if(isOnline){
				event = new HotUpdateEvent();
				event.setWarDir(warHomeDir);
			}
			
			for(String conName : contributionNames){
				// Null or blank names are skipped instead of failing the whole batch.
				if(conName == null || conName.trim().length() == 0){
					continue;
				}
				// Each name is tried as both a system and a user contribution. A directory that
				// does not exist returns the flag unchanged, so at most the existing one has any
				// effect.
				isNeedRestart = doUndeployOneContribution(event, warHomeDir, serverHomeDir, getContributionWorkingDir(serverHomeDir, "system/", conName),true, isOnline, isNeedRestart);
				isNeedRestart = doUndeployOneContribution(event, warHomeDir, serverHomeDir, getContributionWorkingDir(serverHomeDir, "user/", conName),false, isOnline, isNeedRestart);
			}
			
			if(isOnline && event != null && event.isNeedHotUpdate()){
				// 处理热点更新事件
				log.debug("Begin to hot update of contribution's running enviorment.");
				HotUpdateQueue.addEventToQueue(event);
				log.debug("Finished hot updating .");
			}
			return isNeedRestart;
		}catch(Exception e){
			// Any failure, including an illegal name rejected by getContributionWorkingDir, is
			// rethrown with the server home and the names rendered as one string.
			throw new ContributionUndeployException(serverHomeDir, Arrays.toString(contributionNames), e);
		}
	}

	/**
	 * 卸载单个构件相关的资源文件
	 * 
	 * @param event 热更新事件，非在线卸载时为null
	 * @param warHomeDir /war 根目录
	 * @param serverHomeDir 服务根目录
	 * @param contributionWorkingDir 构件work目录
	 * @param isSystem
	 * @param isOnline
	 * @param isNeedRestart
	 * 
	 * @return 被卸载的目标是否需要重启
	 */
	public static boolean doUndeployOneContribution(HotUpdateEvent event, String warHomeDir,
			String serverHomeDir, File contributionWorkingDir, boolean isSystem,
			boolean isOnline, boolean isNeedRestart) {
		// A contribution with no work directory counts as already undeployed.
		if(!contributionWorkingDir.exists()){
			return isNeedRestart;
		}
		
		// 1. 解析MANIFEST文件，读取构件信息
		File manifestFile = new File(contributionWorkingDir, "META-INF/MANIFEST.MF");
		if(!manifestFile.exists()){
			throw new IllegalArgumentException(StringUtil.concat("file[",manifestFile.getAbsoluteFile(), "] is not exist."));
		}
		Manifest manifest = null;
		try{
			manifest = InternalApplicationHelper.getContributionManifestFromFile(manifestFile);
		}catch(Exception e){
			throw new IllegalArgumentException(StringUtil.concat("file[",manifestFile.getAbsoluteFile(), "] is illegal resource."), e);
		}
		ContributionModel con = InternalApplicationHelper.parseContributionModel(manifest, isSystem);
		
		// 2. 依次删除work备份目录中该构件的所有文件资源
		IDeployTraceRecorder deployRecorder = new ContributionDeployTraceRecorder(isOnline,event);
		// The whole work directory is recorded as removed first. Individual files are then traced
		// by an OtherResourceDeployTraceRecorder, as during an .ecd deploy.
		deployRecorder.removedResource(contributionWorkingDir);
		deployRecorder = new OtherResourceDeployTraceRecorder(event != null, event);

		if(isOnline){
			try{
				// Failures here are logged and ignored, so the files are still removed below.
				ContributionResourceDeployerManager.removeContribution(
						EmbeddedSystemCache.getInstance().getEmbeddedConfig().getAppName(), 
						con, contributionWorkingDir.getAbsolutePath());
			}catch(Throwable e){
				log.error("Error occurs when undeploying contribution's resource.",e);
			}
		}

		// Files are listed from the work directory, the copy written during deploy, and mapped
		// back to their war locations by the same prefix rules.
		List<File> resourceFiles = FileHelper.listFiles(contributionWorkingDir, null);
		for(File resourceFile : resourceFiles){
			isNeedRestart = undeployOneContributionFile(warHomeDir, contributionWorkingDir, resourceFile, con.getWebCtxPath(), deployRecorder, isNeedRestart);
		}
		// 3. 删除work备份目录中该构件目录
		FileHelper.rmdirCascade(contributionWorkingDir);
		return isNeedRestart;
	}

	/**
	 * 卸载单个构件相关的文件资源
	 * 
	 * @param warHomeDir /war 根目录
	 * @param contributionWorkingDir
	 * @param resourceFile
	 * @param webCtxPath
	 * @param deployRecorder
	 * @param isNeedRestart
	 * 
	 * @return 被卸载的目标是否需要重启
	 */
	public static boolean undeployOneContributionFile(String warHomeDir, 
			File contributionWorkingDir,
			File resourceFile,
			String webCtxPath,
			IDeployTraceRecorder deployRecorder, boolean isNeedRestart){
		// Null or missing files leave the flag unchanged.
		if(resourceFile == null){
			return isNeedRestart;
		}
		if(resourceFile.exists()){
			// CVS files are deleted outright, without being traced or mapped to any war location.
			if(FileTypeHelper.isCVS(resourceFile)){
				resourceFile.delete();
				return isNeedRestart;
			}

			String relativePath = FilenameUtil.getRelativePath(contributionWorkingDir, resourceFile);
			while(relativePath.charAt(0) == '/'){
				relativePath = relativePath.substring(1);
			}
			if(relativePath.startsWith("_web/")){
				// The leading slash is kept: "_web/css/a.css" becomes "/css/a.css" and is resolved
				// under ${war}/${webCtxPath}. Then the backup copy itself is removed.
				relativePath = relativePath.substring(relativePath.indexOf('/'));
				removeFile(new File(warHomeDir, StringUtil.concat(StringUtil.isNullOrBlank(webCtxPath)?"":webCtxPath, "/", relativePath)),null, true);
				removeFile(resourceFile,null, true);
			}else if(relativePath.startsWith("META-INF/")){
				isNeedRestart = removeFile(resourceFile, deployRecorder, isNeedRestart);
			}else if(FileTypeHelper.isEosFile(resourceFile.getName())){
				isNeedRestart = removeFile(resourceFile, deployRecorder, isNeedRestart);
			}else{
				// Non-eos files exist twice, once in the work directory and once in
				// WEB-INF/classes. Only the classes removal affects the flag, e.g. removing a
				// .class file makes it true.
				removeFile(resourceFile, null, true);
				isNeedRestart = removeFile(new File(warHomeDir, StringUtil.concat("WEB-INF/classes/", relativePath)), null, isNeedRestart);
			}
		}
		return isNeedRestart;
	}
	
	/**
	 * 将源码目录合并拷贝至目标目录
	 * 
	 * @param srcDir
	 * @param targetDir
	 * @param fileFilter
	 * @param deployTrace
	 * @param isNeedRestart
	 * 
	 * @return 被部署的目标是否需要重启
	 */
	public static boolean deployDir(File srcDir, File targetDir, FileFilter fileFilter, IDeployTraceRecorder deployTrace, boolean isNeedRestart){
		// A missing source or a null argument is a no-op that returns the incoming flag.
		if(srcDir == null || targetDir == null || !srcDir.exists()){
			return isNeedRestart;
		}
		if(!targetDir.exists()){
			targetDir.mkdirs();
		}
		List<File> files = FileHelper.listFiles(srcDir, fileFilter);
		for(File afile : files){
			// Each file is copied to targetDir plus its parent directory's path relative to
			// srcDir, so the subdirectory layout is kept.
			String relativePath = FilenameUtil.getRelativePath(srcDir, afile.getParentFile());
			isNeedRestart = deployFile(afile, new File(targetDir, relativePath),deployTrace, isNeedRestart);
		}
		return isNeedRestart;
	}
	
	/**
	 * 将文件拷贝至目标位置目录
	 * 
	 * @param srcFile
	 * @param targetDir
	 * @param deployTrace
	 * @param isNeedRestart
	 * 
	 * @return 被部署的目标是否需要重启
	 */
	public static boolean deployFile(File srcFile, File targetDir,IDeployTraceRecorder deployTrace, boolean isNeedRestart){
		if(srcFile == null || targetDir == null || !srcFile.exists()){
			return isNeedRestart;
		}
		if(excludesFiler.accept(srcFile)){
			return isNeedRestart;
		}
		if(!targetDir.exists()){
			targetDir.mkdirs();
		}
		// Whether the target file exists is checked before copying, because after the copy it
		// always exists and every file would look updated.
		if(deployTrace != null){
			File oldFile = new File(targetDir,srcFile.getName());
			if(oldFile.exists()){
				deployTrace.updatedResource(oldFile);
			}else{
				deployTrace.addedResource(oldFile);
			}
		}
		FileHelper.copyFileToDir(srcFile.getAbsolutePath(), targetDir.getAbsolutePath(),true);
		// Returns true if the flag was already true or if the copied file is a restart-triggering
		// type.
		return (isNeedRestart || isNeddRestartResource(srcFile));
	}

	private static boolean isNeddRestartResource(File file) {
		// A file that does not exist never triggers a restart, which is why removeFile evaluates
		// this before deleting.
		if(file == null || !file.exists()){
			return false;
		}
		String fileName = file.getName().toLowerCase();
		// Matching ignores case: "WEB-INF/lib/X.JAR" or "Tags.TLD" triggers a restart, while .jsp,
		// .xml other than web.xml, or static files do not.
		if(fileName.equals("web.xml") || fileName.endsWith(".tld") || fileName.endsWith(".class") || fileName.endsWith(".jar")){
			return true;
		}
		return false;
	}

	/**
	 * 删除物理文件
	 * 
	 * @param delFile
	 * @param deployTrace
	 * @param isNeedRestart
	 * 
	 * @return 被部署的目标是否需要重启
	 */
	public static boolean removeFile(File delFile, IDeployTraceRecorder deployTrace, boolean isNeedRestart){
		if(delFile == null || !delFile.exists()){
			return isNeedRestart;
		}
		if(deployTrace != null){
			// The recorder is told before the file disappears.
			deployTrace.removedResource(delFile);
		}
		// 删除前判定，删除后文件已不存在
		boolean isNeedRestartResource = isNeddRestartResource(delFile);
		deleteFile(delFile);
		return (isNeedRestart || isNeedRestartResource);
	}

	// 删除文件，并逐级删除变为空的父目录（服务根目录_srv保留）
	private static void deleteFile(File delFile) {
		if(delFile == null){
			return;
		}
		File parentFile = delFile.getParentFile();
		delFile.delete();
		// After deleting the file, the parent directory is removed too if it is now empty, and
		// this repeats up the tree. It stops at the first non-empty directory or at a directory
		// named "_srv".
		if(parentFile.list().length == 0 && !parentFile.getName().equals("_srv")){
			deleteFile(parentFile);
		}
	}
}
