package com.peldelia.system.impl.deploy.client;

import com.peldelia.ext.system.deploy.QueueModel;

import java.util.List;
import java.util.Map;

/**
 * One implementation per application server type, obtained from DeployClientFactory. All locations
 * derive from getEarRootPath, then getEarPath and getWarPath for one application.
 */
public interface DeployClient
{
	
	/**
	 * @return 获取EOS的根目录
	 */
	public String getEosHome();
	
	/**
	 * 设置EOS的根目录
	 */
	public void setEosHome(String eosHome);
	
	/**
	 * @return EAR部署文件根目录
	 */
	public String getEarRootPath();
	
	/**
	 * @param appName
	 * @return ear应用部署目录
	 */
	public String getEarPath(String appName);
	
	/**
	 * @param appName
	 * @return war应用部署目录
	 */
	public String getWarPath(String appName);
	
	/**
	 * @param earRootPath
	 *        设置EAR部署文件根目录，不设置则采用默默认的部署目录
	 */
	public void setEarRootPath(String earRootPath);
	
	/**
	 * Reports whether the named application is present in the server's deployment directories.
	 */
	public boolean searchApp(String appName) throws Exception;
	
	/**
	 * @param appName
	 * @param earPath
	 * @throws Exception
	 */
	public void deployApp(String appName, String earPath) throws Exception;
	
	/**
	 * @param appName
	 * @param webDir
	 * @throws Exception
	 */
	public void updateWar(String appName, String webDir) throws Exception;
	
	/**
	 * relativePaths are relative to the WAR directory of appName.
	 */
	public void deleteWebFilesFrowWar(String appName, List<String> relativePaths) throws Exception;
	
	/**
	 * @param appName
	 * @throws Exception
	 */
	public void undeployApp(String appName) throws Exception;
	
	/**
	 * @param wappName
	 * @return
	 * @throws Exception
	 */
	public boolean startApp(String wappName) throws Exception;
	
	/**
	 * @param appName
	 * @return
	 * @throws Exception
	 */
	public boolean stopApp(String appName) throws Exception;
	
	/**
	 * @param appName
	 * @return
	 * @throws Exception
	 */
	public boolean reloadApp(String appName) throws Exception;
	
	/**
	 * @param queue
	 * @throws Exception
	 */
	public void deployQueue(QueueModel queue) throws Exception;
	
	/**
	 * @param queue
	 * @throws Exception
	 */
	public void undeployQueue(QueueModel queue) throws Exception;
	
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
			throws Exception;
	
	/**
	 * @return
	 */
	public boolean isOnline();
	
	/**
	 * @param online
	 */
	public void setOnline(boolean online);
	
	/**
	 * 得到应用服务器端口
	 * 
	 * @return key = 端口名称；value=端口
	 * @throws Exception
	 */
	public Map<String, Integer> findAppServerPorts() throws Exception;
	
	/**
	 * 将正在运行的应用的ear包同步到资源库中(ctFS)
	 * 
	 * @param appName
	 */
	public void synchronizeEarToRepository(String appName);
	
	/**
	 * 部署系统lib包
	 * 
	 * @param jarsDir
	 *        jar源文件目录
	 * @param overwrite
	 *        是否覆盖
	 * @throws Exception
	 * 
	 */
	public void deploySysJar(String jarsDir, boolean overwrite) throws Exception;
	
	/**
	 * delete only files in the ear dir, not delete ear dir.
	 * 
	 * @param appName
	 */
	public void deleteEarFilesOnly(String appName);
	
	/**
	 * update ear files of an application.
	 * 
	 * @param appName
	 * @param srcEarDir
	 */
	public void updateEarFilesOnly(String appName, String srcEarDir) throws Exception;
	
	/**
	 * Removes the application dirs that an undeploy marked as deleted.
	 */
	public void cleanCorpseAppDirs();
	
}
