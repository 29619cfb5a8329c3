package com.allavan.system.server.mbean;

import com.allavan.system.application.mbean.AppDataSourceModel;
import com.allavan.system.application.mbean.AppOprStatusModel;
import com.allavan.system.application.mbean.ApplicationModel;

/**
 * <p>Title: MBean ServerMBean</p>
 * <p>Description: 用于发布MBean的管理接口</p>
 */
public interface ServerMBean {

	/**
	 * 获取应用服务器名称
	 * @return 应用服务器名称
	 */
	public String getServerName();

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
	 * 获取服务器所在的IP
	 *
	 * @return IP
	 */
	public String getIP();

	/**
	 * 获取管理端口号
	 * @return 端口号
	 */
	public int getAdminPort();


	/**
	 * 创建应用<br>
	 * 在应用服务器中建立一个应用，但不对该应用进行操作<br>
	 * 若是集群环境，则需对各节点进行创建。<br>
	 *
	 * @param appName   应用名称
	 * @param eosApp    是否为EOS创建引擎运行的应用使用。若true，则设置一些专门用于EOS
	 *                  运行引擎运行时的一些参数。这些参数包括使用Hibernate，设置应用使用的数据资源等。
	 * @param modules   It's required for EOS's application(eosApp = true or JPC) , it represents the application roles. more values are seperated by ",".
	 * @return          创建的状态，包括操作是否正确执行，是否有错误消息
	 * @see com.allavan.system.application.mbean.AppOprStatusModel
	 */
	public AppOprStatusModel createApplication(String appName, boolean eosApp, String[] modules);

	/**
	 * 设置应用的数据源，用于发布应用。<br>
	 * 若不用于发布应用，可以不用调用此方法。<br>
	 * 若用于发布应用，则在发布应用时将按此参数进行配置。
	 *
	 * @param appName   应用名称
	 * @param ds        设置一个数据源
	 * @param modules It's required for EOS's application(eosApp = true or JPC) , it represents the application roles. more values are seperated by ",".
	 * @return          创建的状态，包括操作是否正确执行，是否有错误消息
	 * @see com.allavan.system.application.mbean.AppOprStatusModel
	 */
	public AppOprStatusModel createApplication(String appName, AppDataSourceModel ds, String[] modules);

	/**
	 * 发布应用。<br>
	 * 发布主要的过程是在应用服务器中，发布该应用，使应用成为可用的状态，可以对应用进行访问。<br>
	 * 若是集群环境，保证在所有的节点上都可以进行发布，才算发布成功。<br>
	 * 若应用在有任一个节点上发布失败时，将执行卸载操作，不在其它节点上更新应用强度。<br>
	 *
	 * @param appName 应用名称
	 * @return 返回发布状态
	 */
	public AppOprStatusModel deployApplication(String appName);

	/**
	 * 同步应用。一般用于集群中将某一个节点上的应用同步到另一个节点中。
	 * 同步主要的过程是将文件复制到原文件所在的相对目录。
	 *
	 * @param appName 应用名称
	 * @return 返回发布状态
	 */
	public AppOprStatusModel syncApplication(String appName);

	/**
	 * 删除一个应用。删除与卸载不同，删除主要是将定义的应用从应用服务器中清除掉，不在应用服务器中查询到应用。
	 * @param appName 应用名称
	 * @return 返回删除状态
	 */
	public AppOprStatusModel deleteApplication(String appName);

	/**
	 * 卸载一个应用。卸载主要是将已经发布的应用从应用服务器中清除掉，即执行应用服务器自身的卸载操作，
	 * 主要是清理服务器自身中应用占用的空间和留存的日志等运行期信息。但是应用对外提供的服务资源、数据
	 * 信息等依然不变。
	 * @param appName 应用名称
	 * @return 返回卸载状态
	 */
	public AppOprStatusModel undeployApplication(String appName);

	/**
	 * 根据应用名称查找应用。<br>
	 * 根据部署的过程中，部署数据是存储于本机还是存放于DBMS中，此方法也同样查询不同的存储位置的应用数据。
	 * @param appName 应用名称
	 * @return 返回应用
	 * @see com.allavan.system.application.mbean.ApplicationModel
	 */
	public ApplicationModel findApplication(String appName);

	/**
	 * 根据应用运行状态查询应用的状态列表
	 * @return 应用的所有执行状态。
	 */
	public ApplicationModel[] listApplications();

	/**
	 * 查询所有通过创建得到的系统的应用。<br>
	 * 若用于应用执行，应用的发布完全是创建操作的结果。若未创建应用，则不能发布应用。
	 * @return 返回所有系统用户的应用
	 */
	public ApplicationModel[] listUserApplications();

	/**
	 * 查询所有由EOS系统而不是用户创建的应用。
	 * @return 返回所有的EOS系统应用
	 */
	public ApplicationModel[] listSystemApplications();

	/**
	 * 导出应用发布级的ear文件。<br>
	 * 不提供单独导出.zip(.jar)级别的文件。
	 * @param appName 应用名称
	 * @param systemName 系统编码，默认为eos
	 * @return ear文件的路径
	 */
	public String exportApplication(String appName, String systemName);

	/**
	 * 导入应用。路径可以是一下的文件名称：<br/>
	 * <li>指向appfiles下的ear文件名</li>
	 * <li>zip文件，待完成！</li>
	 *
	 * @param appPathName
	 */
	public AppOprStatusModel importApplication(String appPathName);

	/**
	 * 导出EOS引擎运行时所必要的一些文件，存放在一个ZIP文件包中。
	 * @return 路径名称
	 */
	public String exportEosHome(String systemName);

	/**
	 * 导出部分EOS引擎在运行时所必要的额外一些文件，存放在一个EAR文件包中。可用于正常环境中部署。
	 * @return 路径名称
	 */
	public String exportEar(String systemName, String useLocalNewJar);

	/**
	 * 判断此应用服务器是否是可用的服务器。
	 * 若此应用服务器启动，且可用。
	 * @return 服务器是否可用/已启动
	 */
	public boolean isActive();

	/**
	 * 导出部分EOS引擎在运行时所必要的一些文件，存放在以jar包为项目的每个子目录中。
	 */
	public String exportAppsForDeploy(String systemName, String[] version) ;
}
