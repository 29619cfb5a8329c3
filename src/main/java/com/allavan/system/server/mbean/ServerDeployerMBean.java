package com.allavan.system.server.mbean;

import com.allavan.system.application.mbean.AppOprStatusModel;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.license.LicenseModel;

/**
 * <p>Title: MBean ServerDeployerMBean</p>
 * <p>Description: 用于发布MBean的管理接口</p>
 */
public interface ServerDeployerMBean {

	/**
	 * 获取应用服务器名称
	 * @return 应用服务器名称
	 */
	public String getServerName();

	/**
	 * 获取服务器所在的分组名称
	 * @return 服务器所在的组名称。若无分组，则返回null。
	 */
	public String getGroupName();

	/**
	 * 获取应用服务器类型/供应商名称
	 * @return 类型/供应商
	 */
	public String getType();

	/**
	 * 返回服务器版本号
	 * @return 版本号
	 */
	public String getVersion();

	/**
	 * 获取管理端口号
	 * @return 端口号
	 */
	public int getAdminPort();

	/**
	 * 发布应用
	 *
	 * @param appName 应用名称
	 * @param path 应用所在的目录。如D:\temp\
	 * @return 返回发布状态
	 */
	public AppOprStatusModel deployApplication(String appName, String path);

	/**
	 * 发布应用
	 *
	 * @param appName 应用名称
	 * @param contents 应用的部署文件(包括ear,ist等)内容
	 * @return 返回发布状态
	 */
	public AppOprStatusModel deployApplication(String appName, byte[] contents);

	/**
	 * 同步应用
	 *
	 * @param appName 应用名称
	 * @param path 应用所在的目录。如D:\temp\
	 * @return AppOprStatusModel 返回发布状态
	 */
	public AppOprStatusModel syncApplication(String appName, String path);

	/**
	 * 同步应用
	 *
	 * @param appName 应用名称
	 * @param bytes 应用的字节流
	 * @return 返回发布状态
	 */
	public AppOprStatusModel syncApplication(String appName, byte[] bytes);

	/**
	 * 卸载一个应用。卸载主要是将已经发布的应用从应用服务器中清除掉，即执行应用服务器自身的卸载操作，
	 * 主要是清理服务器自身中应用占用的空间和留存的日志等运行期信息。但是应用对外提供的服务资源、数据
	 * 信息等依然不变。
	 * @param appName 应用名称
	 * @return 返回卸载状态
	 */
	public AppOprStatusModel undeployApplication(String appName);

	/**
	 * 更改用戶管理控制台密码
	 * @param userName
	 * @param password
	 */
	public ServerOprStatusModel updateAppServerConsoleUserPassword(String userName, String password);

	/**
	 * 根据应用名称查找应用。
	 * @param appName 应用名称
	 * @return 返回应用
	 * @see com.allavan.system.application.mbean.ApplicationModel
	 */
	public ApplicationModel findApplication(String appName);

	/**
	 * 查询所有系统的应用。
	 * @return 返回所有系统用户的应用
	 */
	public ApplicationModel[] listUserApplications();


	/**
	 * 更新已经存在的应用。
	 * <p>更新主要的过程是先卸载(undeploy)，再将文件所在的目录下的其它文件添加到应用服务器中，
	 * 然后再发布(deploy)。</p>
	 *
	 * @param appName 应用名称
	 * @param bytes 字节流
	 * @return AppOprStatusModel 操作错误信息
	 */
	public AppOprStatusModel updateApplication(String appName, byte[] bytes);

	/**
	 * 查询已有的Log文件
	 *
	 * @param path 应用名称
	 * @param filterType 过滤的文件类型.0:取所有类型，1:取所有*.log类型，2:*.adf
	 * @return 返回一个数组，包含log文件名称
	 */
	public String[] listLogFiles(String path, int filterType);

	/**
	 * 获取log内容。
	 *
	 * @param fileName 文件名称
	 * @param key 密钥
	 * @return 文件的字节码。
	 */
	public byte[] exportLogFile(String fileName, String key);

	/**
	 * 查询已经添加的license信息
	 *
	 * @return 返回license列表
	 */
	public LicenseModel[] listLicenses();

	/**
	 * 更新或添加License。
	 *
	 * @param licenseByte licence的字节流
	 */
	public void updateLicense(byte[] licenseByte);

	/**
	 * 恢复授权的license。
	 *
	 * @param licenseName 名称
	 */
	public void restoreLicense(String licenseName);

	/**
	 * 删除授权的license。
	 *
	 * @param licenseName 名称
	 */

	public void deleteLicense(String licenseName);

	/**
	 * 查看授权的license。
	 *
	 * @param licenseName 名称
	 */
	public String viewLicense(String licenseName);

}
