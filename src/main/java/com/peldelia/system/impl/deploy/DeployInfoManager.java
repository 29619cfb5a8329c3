/*
 * Keeps the deploy records of servers, groups and the running server, and lets callers read and
 * change the applications listed in them. Each record is read from a deploy.xml file with XStream
 * and loaded lazily. The running server's record comes from the server home's config directory and
 * is held in one static field. Other targets' records come from their target home and are held in
 * two name-keyed maps, one for groups and one for servers. Read methods mostly hand out clones,
 * while writes change the cached instance. For groups, an application's started flag and some
 * deploy statuses are derived from the group's member servers.
 */
package com.peldelia.system.impl.deploy;

import com.allavan.system.ServerContext;
import com.allavan.system.TargetEnv;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.application.mbean.ContributionModel;
import com.allavan.system.exception.ResourceLoadException;
import com.allavan.system.exception.ResourceNotFoundException;
import com.allavan.system.exception.SystemServiceException;
import com.allavan.system.group.mbean.GroupModel;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.system.impl.helper.TargetEnvBuilder;
import com.peldelia.system.impl.helper.XmlHelper;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Title: DeployInfoManager.java
 * </p>
 * <p>
 * Description: 获取应用的部署信息对象
 * </p>
 * 
 */
public class DeployInfoManager {
	
	private static Logger log = LogFactory.getLogger( DeployInfoManager.class );
	
	/** 当前运行的服务器环境的部署信息对象 */
	private static TargetDeployInfo runtimeServerDeployInfo = null;
	
	/** 所有的缓存服务器环境的deploy对象 */
	private static Map<String, TargetDeployInfo> serverDeploys = new HashMap<String, TargetDeployInfo>( 3 );

	/** 所有的缓存组环境的deploy对象 */
	private static Map<String, TargetDeployInfo> groupDeploys = new HashMap<String, TargetDeployInfo>( 3 );

	/**
	 * 获取当前服务器环境部署信息的副本
	 */
	public static TargetDeployInfo getRuntimeServerDeployInfo() {
		// Returns a clone of the cached record rather than the record itself, so the caller's
		// edits do not reach the cache.
		return (TargetDeployInfo) getActCurrentServerDeployInfo().clone();
	}

	/**
	 * Loads once and then reuses the field; a null field, at start or after
	 * clearRuntimeServerDeployInfo or clearCache, triggers a fresh read of
	 * <serverHome>/config/deploy.xml parsed as a server record.
	 */
	private static TargetDeployInfo getActCurrentServerDeployInfo() {
		if( runtimeServerDeployInfo != null )
			return runtimeServerDeployInfo;

		String saveDir = ServerContext.getInstance().getServerHome() + "/config/";
		String filename = saveDir + "deploy.xml";
		runtimeServerDeployInfo = loadTargetDeployInfo( filename, false );
		return runtimeServerDeployInfo;
	}

	/**
	 * 分别获取服务器或组的deploy记录。
	 * 
	 * @param target
	 * @return
	 */
	public static TargetDeployInfo getTargetDeployInfo(TargetEnv target) {
		// The cast follows the target kind, so a group yields a GroupDeployInfo clone and a server
		// a ServerDeployInfo clone.
		if( target.isGroup() ) {
			return (GroupDeployInfo)getActualTargetDeployInfo( target ).clone();
		} else {
			return (ServerDeployInfo)getActualTargetDeployInfo( target ).clone();
		}
	}

	/**
	 * Looks in the map for the target's kind, so a group and a server sharing a name never
	 * collide; a miss loads from disk and caches. Returns the shared cached instance, which write
	 * methods change in place.
	 */
	private static TargetDeployInfo getActualTargetDeployInfo(TargetEnv target) {
		TargetDeployInfo targetInfo = null;
		if( target.isGroup() ) {
			targetInfo = groupDeploys.get( target.getName() );
		} else {
			targetInfo = serverDeploys.get( target.getName() );
		}

		if( targetInfo == null ) {
			targetInfo = loadTargetDeployInfoToCache( target );
		}
		return targetInfo;
	}

	/**
	 * 将运行时的部署信息加载到内存中。 加载失败时抛出异常
	 * 
	 * @param target
	 * @return
	 */
	public static TargetDeployInfo loadTargetDeployInfoToCache(TargetEnv target) {

		TargetDeployInfo targetInfo = null;
		try {
			targetInfo = loadTargetDeployInfo( target );
		} catch (SystemServiceException e) {
			throw e;
		}

		// put replaces any record already cached under this name with the freshly loaded one.
		if( targetInfo != null ) {
			if( target.isGroup() ) {
				groupDeploys.put( target.getName(), targetInfo );
			} else {
				serverDeploys.put( target.getName(), targetInfo );
			}
		}
		return targetInfo;
	}

	/**
	 * 加载指定目标的部署信息文件
	 */
	public static TargetDeployInfo loadTargetDeployInfo(TargetEnv target) {
		// Builds the path from TargetEnvBuilder's home for the target plus /deploy.xml; the result
		// is not cached here.
		String eosHome = ServerContext.getInstance().getServerHome();
		TargetEnvBuilder builder = TargetEnvBuilder.getInstance( eosHome );
		String fileName = builder.getTargetHome( target ) + "/deploy.xml";
		return loadTargetDeployInfo( fileName, target.isGroup() );
	}

	/**
	 * 加载当前服务器环境的部署信息文件
	 */
	public static TargetDeployInfo loadCurrentServerDeployInfo() {
		String eosHome = ServerContext.getInstance().getServerHome();
		String fileName = eosHome + "/config/deploy.xml";
		return loadTargetDeployInfo( fileName, false );
	}

	/**
	 * 加载指定文件的部署信息
	 */
	public static TargetDeployInfo loadTargetDeployInfo(String deployFilepath,
			boolean isGroup) {
		XStream sm = null;
		// The XStream instance is chosen by the record kind so the XML maps onto the matching
		// class.
		if( isGroup ) {
			sm = GroupDeployInfo.getXStream();
		} else {
			sm = ServerDeployInfo.getXStream();
		}

		TargetDeployInfo targetInfo = null;
		FileInputStream ins = null;
		InputStreamReader reader = null;
		try {
			ins = new FileInputStream( new File( deployFilepath ) );
			// The file is always decoded as UTF-8, whatever the platform default is.
			reader = new InputStreamReader( ins, Charset.forName( "UTF-8" ) );
			if(isGroup){
				targetInfo = (GroupDeployInfo) sm.fromXML(reader);
			}else{
				targetInfo = (ServerDeployInfo) sm.fromXML(reader);				
			}
			// Records the directory the file was read from, as given by FileHelper.getDirPath, as
			// the record's save directory.
			targetInfo.setSaveDir( FileHelper.getDirPath( deployFilepath ) );
			return targetInfo;
		} catch (Exception e) {
			// Any failure becomes a ResourceLoadException naming "group" or "server". This covers
			// a missing file, bad XML, or a result of the other class that fails the cast.
			throw new ResourceLoadException((isGroup ? "group" : "server") + "'s deploy info ", deployFilepath, null, e);
		} finally {
			// Close errors are swallowed; the reader is closed before the underlying stream.
			try {
				reader.close();
			} catch (Exception e) {
			}
			try {
				ins.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 加载指定部署信息文件。
	 */

	public static TargetDeployInfo loadTargetDeployInfo(String deployFilepath) {
		// The existence check comes first, so a missing file gives ResourceNotFoundException
		// rather than a load error.
		if(!new File(deployFilepath).exists())
			throw new ResourceNotFoundException( "file", deployFilepath );
		
		boolean isGroup = false;
		try {
			// The root element name picks the kind: <server> gives a server record, <group> a
			// group record, and anything else is rejected.
			Document doc = XmlHelper.parsseDocument( deployFilepath );
			Element root = doc.getDocumentElement();
			String targetName = root.getNodeName();
			if( targetName.equals( "server" ) )
				isGroup = false;
			else {
				if( !targetName.equals( "group" ) )
					throw new ResourceLoadException("deploy info",deployFilepath,"Not a valid deploy info file",null);
				else
					isGroup = true;
			}
		} catch (Exception e) {
			// The "not a valid" exception thrown inside the try is caught here too and rethrown as
			// a new ResourceLoadException with the same message.
			throw new ResourceLoadException( "deploy info", deployFilepath, "Not a valid deploy info file", e );
		}

		// The file is read a second time, now through XStream, once its kind is known.
		return loadTargetDeployInfo( deployFilepath, isGroup );

	}

	/**
	 * 向指定目标添加应用信息
	 */
	public static void addApplication(TargetEnv target, ApplicationModel app) {
		// Works on the cached instance, so the change is seen by every later lookup of this
		// target.
		TargetDeployInfo targetInfo = getActualTargetDeployInfo( target );
		if( targetInfo == null )
			throw new ResourceNotFoundException( "target's deploy info", target.toString() );
		//manual set persist to false,for we will manual save it after it's ok.
		targetInfo.persist( false );
		// Stores a clone, so changes the caller later makes to app do not reach the cache.
		targetInfo.addApplication( (ApplicationModel) app.clone() );
		targetInfo.persist();
	}

	/**
	 * 向当前进程添加应用信息
	 */
	public static void addRuntimeServerApplication(ApplicationModel app) {
		TargetDeployInfo targetInfo = getActCurrentServerDeployInfo();
		//manual set persist to false,for we will manual save it after it's ok.
		targetInfo.persist( false );
		
		targetInfo.addApplication( (ApplicationModel) app.clone() );
		targetInfo.persist();
	}

	/**
	 * 向指定目标更新应用信息
	 */
	public static void updateApplication(TargetEnv target,
			ApplicationModel app) {
		// Same as the three-argument form with persist set to true.
		updateApplication( target, app, true );
	}
	
	/**
	 * 更新指定目标上应用的部署状态。
	 */
	
	public static void updateApplicationDeployStatus(TargetEnv target,String appName,int deployStatus){
		// Changes the cached application in place; only persist(false) follows, with no persist()
		// call.
		TargetDeployInfo targetInfo = getActualTargetDeployInfo( target );
		ApplicationModel app = targetInfo.getApplication(appName);
		if(app==null)
			throw new ResourceNotFoundException("current server's application ",appName);
		app.setDeployStatus( deployStatus );
		//manual set persist to false,for we will manual save it after it's ok.
		targetInfo.persist( false );
	}
	
	/**
	 * Same as updateApplicationDeployStatus, but for a group it also pushes the status to member
	 * servers, except when the status is 2.
	 */
	public static void manualUpdateApplicationDeployStatus(TargetEnv target,String appName,int deployStatus){
		TargetDeployInfo targetInfo = getActualTargetDeployInfo( target );
		ApplicationModel app = targetInfo.getApplication(appName);
		if(app==null)
			throw new ResourceNotFoundException("current server's application ",appName);
		app.setDeployStatus( deployStatus );	
		//manual set persist to false,for we will manual save it after it's ok.
		targetInfo.persist( false );
		//如果要求更新为该状态，则不更新组内服务器上的应用状态
		if(deployStatus==2)
			return;
		
		// Copies the status to each member server whose record has the application and skips the
		// rest. For example, with status 5 and servers A (has the app) and B (does not), only A is
		// updated.
		if(target.isGroup()){
			GroupModel group = (GroupModel) target;
			for(ServerModel server:group.getServers()){
				 TargetDeployInfo serverInfo = getActualTargetDeployInfo( server );
				 if(serverInfo==null)continue;
				 ApplicationModel serverApp = serverInfo.getApplication(appName);
				 // A server without the application is skipped, and the other servers in the
				 // group are still updated.
				 if(serverApp==null)
					 continue;
				 serverApp.setDeployStatus( deployStatus );
				//manual set persist to false,for we will manual save it after it's ok.
				serverInfo.persist( false );
			}
		}
		
	}
	
	public static void updateAppStartupStatus(String serverName,String appName,boolean started,Date currentTime){
		// A server name unknown to DomainManager is silently ignored.
		ServerModel server =DomainManager.getServer( serverName );
		if(server==null)
			return;
		updateApplicationStartupStatus( server, appName, started, currentTime );
		
	}
	/**
	 * 该接口为运行时启动停止应用之后，用于更新appsinf不值其startupstatus属性。
	 * 
	 */
	
	public static void updateApplicationStartupStatus(TargetEnv target,String appName,boolean started,Date dt){
		// Changes only the cached application in memory; no persist call is made here.
		TargetDeployInfo targetInfo = getActualTargetDeployInfo( target );
		ApplicationModel app = targetInfo.getApplication(appName);
		if(app==null)
			throw new ResourceNotFoundException("current server's application ",appName);
		app.setStarted( started );
		// A null dt only flips the flag; otherwise started sets the startup time and stopped sets
		// the stop time.
		if(dt!=null)
		{
			if(started){
				app.setStartupTime( dt );
			}else{
				app.setStopTime( dt );
			}
		}
	}
	
	/**
	 * 向指定目标更新应用信息
	 */
	public static void updateApplication(TargetEnv target,
			ApplicationModel app,boolean persist) {
		TargetDeployInfo targetInfo = getActualTargetDeployInfo( target );
		if( targetInfo == null )
			throw new ResourceNotFoundException( "target's deploy info", target.toString() );

		// With persist false, both persist calls are skipped and the replacement stays in memory
		// only.
		if(persist)
			targetInfo.persist( false );
		
		ApplicationModel oldapp = targetInfo.getApplication( app.getName() );
		if(oldapp==null)
			throw new ResourceNotFoundException("target "+target +"'s application ",app.getName());
		// Replaces by removing the old entry and adding a clone; a missing old entry throws before
		// anything is changed.
		targetInfo.removeApplication( oldapp.getName() );
		targetInfo.addApplication( (ApplicationModel) app.clone() );
		if(persist)
			targetInfo.persist();
	}
	
	/**
	 * 更新当前进程的信息
	 */

	public static void updateRuntimeServerApplication(ApplicationModel app) {
		// Runtime-server form of updateApplication; the record is the single lazily loaded field,
		// not a map entry.
		TargetDeployInfo targetInfo = getActCurrentServerDeployInfo();
		//manual set persist to false,for we will manual save it after it's ok.
		targetInfo.persist( false );
		
		ApplicationModel oldapp = targetInfo.getApplication( app.getName() );
		if(oldapp==null)
			throw new ResourceNotFoundException("current server's application ",app.getName());
		

		targetInfo.removeApplication( oldapp.getName() );
		ApplicationModel newapp = (ApplicationModel)app.clone();
		targetInfo.addApplication( newapp );
		targetInfo.persist( false );
	}
	
	/**
	 * 更新当前进程中应用的部署状态。
	 */
	
	public static void updateRuntimeServerApplicationDeployStatus(String appName, int deployStatus){
		// Sets the status on the cached runtime application in place.
		TargetDeployInfo targetInfo = getActCurrentServerDeployInfo();
		ApplicationModel app = targetInfo.getApplication( appName );
		if(app==null)
			throw new ResourceNotFoundException("current server's application ",appName);
		app.setDeployStatus( deployStatus );
		//manual set persist to false,for we will manual save it after it's ok.
		targetInfo.persist( false );
	}
	
	/**
	 * 该接口为运行时启动停止应用之后，用于更新appsinf不值其startupstatus属性。
	 * 
	 */
	
	public static void updateRuntimeServerApplicationStartupStatus(String appName, boolean started, Date dt){
		TargetDeployInfo targetInfo = getActCurrentServerDeployInfo();
		ApplicationModel app = targetInfo.getApplication( appName );
		if(app==null)
			throw new ResourceNotFoundException("current server's application ",appName);
		app.setStarted( started );
		if(dt!=null)
		{
			if(started){
				app.setStartupTime( dt );
			}else{
				app.setStopTime( dt );
			}
		}
	}
	
	/**
	 * 删除指定目标上指定应用的信息。
	 */
	public static void deleteApplication(TargetEnv target,
			 String appName) {
		// The application must exist, otherwise the exception leaves the record unchanged.
		TargetDeployInfo targetInfo = getActualTargetDeployInfo( target );
		if( targetInfo == null )
			throw new ResourceNotFoundException( "target's deploy info", target.toString() );
		//manual set persist to false,for we will manual save it after it's ok.
		targetInfo.persist( false );
		ApplicationModel oldapp = targetInfo.getApplication(appName);
		if(oldapp==null)
			throw new ResourceNotFoundException("target "+target +"'s application ",appName);
		targetInfo.removeApplication( oldapp.getName() );
		targetInfo.persist();
	}
	
	/**
	 * 从当前进程删除指定应用信息。
	 */

	public static void deleteRuntimeServerApplication(String appName) {
		TargetDeployInfo targetInfo = getActCurrentServerDeployInfo();
		//manual set persist to false,for we will manual save it after it's ok.
		targetInfo.persist( false );
		ApplicationModel oldapp = targetInfo.getApplication(appName);
		// A missing application is only logged as a warning, unlike deleteApplication, which
		// throws.
		if(oldapp==null){
			log.warn(new ResourceNotFoundException( "current server's application ", appName ));
			return;
		}
		targetInfo.removeApplication( oldapp.getName() );
		targetInfo.persist();
	}

	/**
	 * 查找指定目标上的指定应用
	 */
	public static ApplicationModel findApplication(TargetEnv target, String appName) {
		if( target == null )
			throw new IllegalArgumentException( "target parameter is null." );
		if( appName == null )
			throw new IllegalArgumentException( "appName parameter is null." );
		// The target must be known to DomainManager before its record is read.
		if( !DomainManager.hasTarget( target ) )
			throw new ResourceNotFoundException( "target", target.toString() );

		TargetDeployInfo targetInfo = getActualTargetDeployInfo( target );
		if( targetInfo == null )
			throw new ResourceNotFoundException( "Target Env's deploy info", target.toString() );

		ApplicationModel app = targetInfo.getApplication( appName );
		if( app == null )
			return null;
		
		// Works on a clone so the started override below never touches the cached record.
		ApplicationModel clonedApp = (ApplicationModel)app.clone();
		//根据该应用在所有服务器上是否被启动，来决定其在组中是否被启动。
		if(target.isGroup()){
			// For a group, started is true if any member reports the app started. The recursive
			// call on a server reports false for an inactive server. For example, A inactive and B
			// active with the app started gives true.
			boolean started = false;
			GroupModel group =(GroupModel) target;
			for(ServerModel server:group.getServers()){
				ApplicationModel findApp =findApplication( server, app.getName() );
				if(findApp!=null&&findApp.isStarted()){
					started = true;
					break;
				}
			}
			clonedApp.setStarted( started );
			return clonedApp;
		}else{
			// For a server, an inactive server forces started to false; an active one keeps the
			// stored flag.
			boolean isActiveServer = DomainManager.isActiveServer( target.getName() );
			//如果该服务器未启动，则所有的应用均未启动
			if(!isActiveServer){
				clonedApp.setStarted( false );
			}
			return clonedApp;
		}
	}
	
	/**
	 * 查找当前进程下指定的应用信息
	 */

	public static ApplicationModel findRuntimeServerApplication(String appName) {
		// Reads through the cloned runtime record.
		TargetDeployInfo targetInfo = getRuntimeServerDeployInfo();

		ApplicationModel app = targetInfo.getApplication( appName );
		if( app == null )
			return null;
		return (ApplicationModel) app.clone();
	}

	public static ApplicationModel findActualRuntimeServerApplication(String appName) {
		// Returns the application object taken from the cloned record, without cloning the
		// application itself.
		TargetDeployInfo targetInfo = getRuntimeServerDeployInfo();
		return targetInfo.getApplication(appName);
	}

	/**
	 * 查找指定目标的所有应用数据模型对象
	 */
	public static List<ApplicationModel> getApplications(TargetEnv target,boolean isDeepClone) {
		if( target == null )
			throw new IllegalArgumentException( "target parameter is null." );

		TargetDeployInfo targetInfo = getActualTargetDeployInfo( target );

		if( targetInfo == null )
			throw new ResourceNotFoundException( "Target Env's deploy info", target.toString() );
		
		// Activity is checked only for servers; groups keep the default true.
		boolean isActiveServer = true;
		if(!target.isGroup()){
			isActiveServer = DomainManager.isActiveServer( target.getName() );
		}

		List<ApplicationModel> apps = new ArrayList<ApplicationModel>( 3 );
		for( ApplicationModel app : targetInfo.getApplications() ) {
			ApplicationModel clonedApp = null;
			if(isDeepClone)
				clonedApp = (ApplicationModel)app.clone();
			else
				clonedApp = app.shallowClone();
			// A group's copy is adjusted from the first member server that has the app, because of
			// the break below. Started is only ever set to true, and the status is only overridden
			// when that server's is 4 or -4. Any other status keeps the group's own value.
			if(target.isGroup()){
				GroupModel group =(GroupModel) target;
				//只依据第一个包含该应用的服务器来设置状态
				for(ServerModel server:group.getServers()){
					ApplicationModel findApp =findApplication( server, app.getName() );
					if(findApp!=null){
						if(findApp.isStarted()){
							clonedApp.setStarted( true );
						}
						if(findApp.getDeployStatus()==4){
							clonedApp.setDeployStatus( 4 );
						}
						if(findApp.getDeployStatus()==-4){
							clonedApp.setDeployStatus( -4 );
						}
						break;
					}
				}
			}else{
				if(!isActiveServer){
					clonedApp.setStarted( false );
				}
			}
			apps.add( clonedApp );
		}

		return apps;
	}
	
	/**
	 * 获取在指定目标上的系统级或者非系统级的应用列表。
	 */

	public static List<ApplicationModel> getApplications(TargetEnv target,boolean isSystem,boolean isDeepClone) {
		if( target == null )
			throw new IllegalArgumentException( "target parameter is null." );

		TargetDeployInfo targetInfo = getActualTargetDeployInfo( target );

		if( targetInfo == null )
			throw new ResourceNotFoundException( "Target Env's deploy info", target.toString() );
		
		boolean isActiveServer = true;
		if(!target.isGroup()){
			isActiveServer = DomainManager.isActiveServer( target.getName() );
		}

		List<ApplicationModel> apps = new ArrayList<ApplicationModel>( 3 );
		for( ApplicationModel app : targetInfo.getApplications() ) {
			// Keeps only applications whose system flag matches isSystem.
			if(app.isSystem()==isSystem){
				ApplicationModel clonedApp = null;
				if(isDeepClone)
					clonedApp = (ApplicationModel)app.clone();
				else
					clonedApp = app.shallowClone();
				
				if(target.isGroup()){
					GroupModel group =(GroupModel) target;
					// This loop has no break, so every member with the app is consulted. Any
					// started member sets started, and the last member with 4 or -4 decides the
					// status.
					for(ServerModel server:group.getServers()){
						ApplicationModel findApp =findApplication( server, app.getName() );
						if(findApp!=null){
							if(findApp.isStarted()){
								clonedApp.setStarted( true );
							}
							if(findApp.getDeployStatus()==4){
								clonedApp.setDeployStatus( 4 );
							}
							if(findApp.getDeployStatus()==-4){
								clonedApp.setDeployStatus( -4 );
							}
						}
					}
				}else{
					if(!isActiveServer){
						clonedApp.setStarted( false );
					}
				}
				apps.add( clonedApp );
			}
		}

		return apps;
	}
	
	/**
	 * 获取在当前进程中的应用对象列表。
	 */

	public static List<ApplicationModel> getRuntimeServerApplications(boolean isDeepClone) {
		// Lists every application of the runtime record, system ones included; a deep clone or
		// shallowClone per entry depends on isDeepClone.
		TargetDeployInfo targetInfo = getRuntimeServerDeployInfo();

		List<ApplicationModel> apps = new ArrayList<ApplicationModel>( 3 );
		for( ApplicationModel app : targetInfo.getApplications() ) {
			if(isDeepClone)
				apps.add( (ApplicationModel)app.clone() );
			else
				apps.add( app.shallowClone() );
		}
		return apps;
	}
	
	/**
	 * 获取在当前进程中的非系统级应用对象列表。
	 */

	public static List<ApplicationModel> getRuntimeServerUserApplications(boolean isDeepClone) {
		TargetDeployInfo targetInfo = getRuntimeServerDeployInfo();

		List<ApplicationModel> apps = new ArrayList<ApplicationModel>( 3 );
		for( ApplicationModel app : targetInfo.getApplications() ) {
			// System applications are skipped, leaving only user applications.
			if(app.isSystem())
				continue;
			if(isDeepClone)
				apps.add( (ApplicationModel)app.clone() );
			else
				apps.add( app.shallowClone() );
		}
		return apps;
	}

	/**
	 * 清除指定目标的部署信息的缓存。
	 */
	public static void  removeTargetDeployInfo(TargetEnv target) {
		// Only drops the cache entry; the next lookup reloads the record from disk.
		if( target.isGroup() ) {
			groupDeploys.remove( target.getName() );
		} else {
			serverDeploys.remove( target.getName() );
		}
	}
	
	/**
	 * 清除内存中的部署信息
	 */

	public static void clearRuntimeServerDeployInfo() {
		// The next runtime lookup reloads the record from <serverHome>/config/deploy.xml.
		runtimeServerDeployInfo = null;
	}

	/**
	 * 查找指定目标上的指定应用的指定contribution信息
	 */
	public static ContributionModel findContribution(TargetEnv target, String appName, String contributionName) {
		// Any exception, including a load failure, is logged and null is returned.
		try {
			TargetDeployInfo targetInfo = getTargetDeployInfo( target );
			if( targetInfo == null )
				return null;
			return targetInfo.getContribution( appName, contributionName );
		} catch (Exception e) {
			log.error( e );
		}
		return null;
	}
	
	/**
	 * Returns false when the record or the application is missing, or when any exception occurs.
	 */
	public static boolean hasContributionIgnorCase(TargetEnv target,String appName,String contributionName){
		try {
			TargetDeployInfo targetInfo = getTargetDeployInfo( target );
			if( targetInfo == null )
				return false;
			ApplicationModel app =targetInfo.getApplication( appName );
			if(app==null)
				return false;
			return app.hasContributionIgnorCase( contributionName );
		} catch (Exception e) {
			log.error( e );
		}
		return false;
	}
	
	/**
	 * 查找当前进程的指定应用指定contribution信息
	 */

	public static ContributionModel findRuntimeServerContribution(String appName, String contributionName) {
		// No try here, so a load failure reaches the caller.
		TargetDeployInfo targetInfo = getRuntimeServerDeployInfo();
		return targetInfo.getContribution( appName, contributionName );
	}

	/**
	 * 查找指定目标上指定应用指定contribution的版本号
	 */
	public static String getContributionVersion(TargetEnv target, String appName, String contributionName) {
		try {
			TargetDeployInfo targetInfo = getTargetDeployInfo( target );
			if( targetInfo == null )
				return null;
			return targetInfo.getContributionVersion( appName, contributionName );
		} catch (Exception e) {
			log.error( e );
		}
		return null;
	}

	/**
	 * 查找当前服务器指定应用指定contribution的版本号
	 */
	public static String getRuntimeServerContributionVersion(String appName, String contributionName) {
		TargetDeployInfo targetInfo = getRuntimeServerDeployInfo();
		return targetInfo.getContributionVersion( appName, contributionName );
	}

	/**
	 * 清除所有的DepolyInfo对象的缓存
	 */

	public static void clearCache() {
		// The maps are replaced by fresh WeakHashMaps; an entry missing from them is reloaded from
		// file on the next lookup.
		groupDeploys = new WeakHashMap<String, TargetDeployInfo>( 3 );
		serverDeploys = new WeakHashMap<String, TargetDeployInfo>( 3 );
		runtimeServerDeployInfo = null;
	}
	
	public static boolean hasApplication(TargetEnv target,String appName){
		TargetDeployInfo targetInfo = getActualTargetDeployInfo( target );
		// Case-sensitive match by application name.
		for( ApplicationModel app : targetInfo.getApplications() ) {
			if(appName.equals( app.getName() )){
				return true;
			}
		}
		return false;
	}
	public static boolean hasApplicationIgnorCase(TargetEnv target,String appName){
		TargetDeployInfo targetInfo = getActualTargetDeployInfo( target );
		for( ApplicationModel app : targetInfo.getApplications() ) {
			// Both names are lowercased with the default locale before comparing.
			if(appName.toLowerCase().equals( app.getName().toLowerCase() )){
				return true;
			}
		}
		return false;
	}
	
	public static boolean hasRuntimeServerApplication(String appName){
		// Reads the cached runtime record directly, loading it first if needed.
		TargetDeployInfo targetInfo = getActCurrentServerDeployInfo();
		for( ApplicationModel app : targetInfo.getApplications() ) {
			if(appName.equals( app.getName() )){
				return true;
			}
		}
		return false;
	}
	
	public static void restoreApplication(TargetEnv target, String appName){
		TargetDeployInfo targetInfo = getActualTargetDeployInfo( target );
		if( targetInfo == null )
			throw new ResourceNotFoundException( "target's deploy info", target.toString() );
		// restore() yields an earlier record or null; null means there is nothing to roll back.
		TargetDeployInfo oldInfo = targetInfo.restore();
		if(oldInfo==null)
			return;
		ApplicationModel oldApp = oldInfo.getApplication(appName);
		// If the app existed in the earlier record, that version is copied back. Otherwise it is
		// removed, since it was not there before. Both branches then call persist().
		if(oldApp!=null){
			targetInfo.updateApplication(oldApp);
			targetInfo.persist();
		}else{
			targetInfo.removeApplication(appName);
			targetInfo.persist();
		}
	}
	
	public static void restoreRuntimeServerApplication(String appName){
		TargetDeployInfo targetInfo = getActCurrentServerDeployInfo();
		TargetDeployInfo oldInfo = targetInfo.restore();
		if(oldInfo==null)
			return;
		ApplicationModel oldApp = oldInfo.getApplication(appName);
		if(oldApp!=null){
			targetInfo.updateApplication(oldApp);
			targetInfo.persist();
		}else{
			targetInfo.removeApplication(appName);
			targetInfo.persist();
		}
	}
	
	public static void persistAll(){
		// Calls persist(true) on every cached server record, then every group record; the record
		// in runtimeServerDeployInfo is not visited by these loops.
		for ( TargetDeployInfo targetInfo : serverDeploys.values()) {
			targetInfo.persist( true );
		}
		for ( TargetDeployInfo targetInfo : groupDeploys.values()) {
			targetInfo.persist( true );
		}
	}
}
