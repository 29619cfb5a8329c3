/*
 * Provides static entry points for deploying and undeploying contributions, either offline against
 * a given web application directory or online using paths taken from the running server's
 * singletons. It also downloads a remote zip over HTTP into a local directory and builds JMX
 * proxies for remote MBeans. The offline and online variants only check and resolve paths, then
 * call deploy or undeploy, which pass everything to InternalDeployHelper unchanged. download sends
 * a serialized parameter map in its before callback and reads the reply into a temporary zip in
 * its after callback. getMBean picks a service URL by JMX protocol, looks up the object name,
 * works out a proxy interface and wraps the connection. The class holds no state of its own.
 */
package com.allavan.internal.system.deploy;

import com.allavan.internal.system.deploy.mbean.ApplicationMBean;
import com.allavan.internal.system.domain.DomainManager;
import com.allavan.system.ServerContext;
import com.allavan.system.management.MBeanServerAccessor;
import com.allavan.system.management.MBeanServerFactory;
import com.allavan.system.management.ObjectNameFactory;
import com.allavan.system.utility.StringUtil;
import com.allavan.system.utility.ZipUtil;
import com.peldelia.ext.system.embedded.EmbeddedConfig;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.ext.system.management.JmxServiceUrlHelper;
import com.peldelia.system.impl.deploy.InternalApplicationHelper;
import com.peldelia.system.impl.deploy.InternalDeployHelper;
import com.peldelia.system.impl.http.HttpServiceClient;
import com.peldelia.system.impl.http.IStreamInteceptor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * 应用接口管理类
 * 
 */
public class ApplicationHelper {

	/**
	 * ================================================================= 停机部署和卸载
	 * =================================================================
	 */

	/**
	 * 停机状态下部署一个Contribution或ContributionGroup到指定Web应用目录下。
	 * 
	 * @param warHomeDir
	 *            Web应用部署目录的磁盘绝对路径，必须存在，且其下必须有WEB-INF/_srv目录。
	 * @param appConfigDir
	 *            应用外部配置目录磁盘绝对路径。如果不存在，自动创建。
	 * @param contributionZipPath
	 *            Contribution压缩包文件或者包含压缩包文件的目录，必须存在。
	 * @param isSystem
	 *            是否是部署系统模块
	 */
	public static void deployOffline(final String warHomeDir,
			final String appConfigDir, String contributionZipPath,
			final boolean isSystem) {

		// The blank check comes first so the File checks below never receive a null path, which
		// java.io.File rejects with NullPointerException.
		if (StringUtil.isNullOrBlank(warHomeDir)) {
			throw new IllegalArgumentException("warHomePath is null or blank.");
		}
		if (!new File(warHomeDir).exists()) {
			throw new IllegalArgumentException(StringUtil.concat("path[",
					warHomeDir, "] is not exist."));
		}
		// The server home is always warHomeDir plus "/WEB-INF/_srv", so "/opt/shop" becomes
		// "/opt/shop/WEB-INF/_srv", and it must already exist.
		String serverHomeDir = StringUtil.concat(warHomeDir, "/WEB-INF/",
				"_srv");
		if (!new File(serverHomeDir).exists()) {
			throw new IllegalArgumentException(StringUtil.concat("path[",
					serverHomeDir, "] is not exist."));
		}

		// The config directory is optional: null or blank is passed to deploy unchanged, and a
		// missing directory is created with mkdirs, whose result is not checked.
		if (StringUtil.isNotNullAndBlank(appConfigDir)) {
			File appConfigDirObj = new File(appConfigDir);
			if (!appConfigDirObj.exists()) {
				appConfigDirObj.mkdirs();
			}
		}

		// The zip path is checked after the config directory may already have been created, so a
		// missing zip still leaves that directory behind.
		if (!new File(contributionZipPath).exists()) {
			throw new IllegalArgumentException(StringUtil.concat("path[",
					contributionZipPath, "] is not exist."));
		}

		// false selects the offline mode of the shared deploy entry point.
		deploy(warHomeDir, appConfigDir, serverHomeDir, contributionZipPath,
				isSystem, false);
	}

	public static void undeployOffline(String warHomeDir,
			String[] contributionNames) {
		// An empty or null name array returns before any path is checked, so a bad warHomeDir goes
		// unreported in that case.
		if (contributionNames == null || contributionNames.length == 0) {
			return;
		}
		if (StringUtil.isNullOrBlank(warHomeDir)) {
			throw new IllegalArgumentException("warHomePath is null or blank.");
		}
		if (!new File(warHomeDir).exists()) {
			throw new IllegalArgumentException(StringUtil.concat("path[",
					warHomeDir, "] is not exist."));
		}
		String serverHomeDir = StringUtil.concat(warHomeDir, "/WEB-INF/",
				"_srv");
		if (!new File(serverHomeDir).exists()) {
			throw new IllegalArgumentException(StringUtil.concat("path[",
					serverHomeDir, "] is not exist."));
		}
		// Undeploy needs no config directory, only the war and _srv directories, checked the same
		// way as in deployOffline.
		undeploy(warHomeDir, serverHomeDir, contributionNames, false);
	}

	/**
	 * 在线部署一个Contribution或ContributionGroup。
	 * 
	 * @param contributionZipPath
	 *            Contribution压缩包文件或者包含压缩包文件的目录，必须存在。
	 * @param isSystem
	 *            是否是部署系统模块
	 * @return 部署结果，需要重新启动应用时为true。
	 */
	public static boolean deployOnline(String contributionZipPath,
			boolean isSystem) {
		// Paths come from the ServerContext and EmbeddedSystemCache singletons instead of
		// arguments. A non-blank external dir resolves to <dir>/<appName>/config, for example
		// "/ext" with app "shop" giving "/ext/shop/config". Unlike the offline mode, this
		// directory must already exist.
		String externalConfigDir = ServerContext.getInstance()
				.getExternalConfigDir();
		EmbeddedConfig config = EmbeddedSystemCache.getInstance()
				.getEmbeddedConfig();
		if (StringUtil.isNotNullAndBlank(externalConfigDir)) {
			File externalAppConfigDir = new File(externalConfigDir,
					config.getAppName() + "/config");

			if (!externalAppConfigDir.exists()) {
				throw new IllegalArgumentException(StringUtil.concat("path[",
						externalAppConfigDir, "] is not exist."));
			}
			// The application-specific absolute path replaces the base dir, so deploy receives
			// ".../shop/config" and not "/ext".
			externalConfigDir = externalAppConfigDir.getAbsolutePath();

		}
		if (!new File(contributionZipPath).exists()) {
			throw new IllegalArgumentException(StringUtil.concat("path[",
					contributionZipPath, "] is not exist."));
		}

		// Here serverHomeDir is the ServerContext server home, not a path derived from the war
		// dir.
		return deploy(config.getWarDir(), externalConfigDir, ServerContext
				.getInstance().getServerHome(), contributionZipPath, isSystem,
				true);
	}

	/**
	 * 在线卸载Contribution或ContributionGroup，一次可以同时卸载多个。
	 * 
	 * @param contributionNames
	 *            Contribution或ContributionGroup对象名称数组
	 * @return 卸载结果，需要重新启动应用时为true；名称数组为空时返回false。
	 */
	public static boolean undeployOnline(String[] contributionNames) {
		// Returning false here happens before either singleton is touched.
		if (contributionNames == null || contributionNames.length == 0) {
			return false;
		}
		EmbeddedConfig config = EmbeddedSystemCache.getInstance()
				.getEmbeddedConfig();
		return undeploy(config.getWarDir(), ServerContext.getInstance()
				.getServerHome(), contributionNames, true);
	}

	/**
	 * 执行部署的核心方法，停机部署和在线部署调用相同的入口。
	 * 
	 * @param warHomeDir
	 *            Web应用部署目录的磁盘绝对路径。
	 * @param appConfigDir
	 *            应用外部配置目录磁盘绝对路径。
	 * @param serverHomeDir
	 *            _srv目录绝对路径。
	 * @param contributionZipPath
	 *            Contribution压缩包文件或者包含压缩包文件的目录。
	 * @param isSystem
	 *            是否是部署系统模块
	 * @param isOnline
	 *            停机部署为false，在线部署为true。
	 * @return
	 */
	public static boolean deploy(String warHomeDir, String appConfigDir,
			String serverHomeDir, String contributionZipPath,
			boolean isSystem, boolean isOnline) {
		// The boolean from InternalDeployHelper is returned as is. The online javadoc describes
		// true as meaning a restart is needed.
		return InternalDeployHelper.deploy(warHomeDir, appConfigDir,
				serverHomeDir, contributionZipPath, isSystem, isOnline);
	}

	/**
	 * 执行卸载的核心方法，停机卸载和在线卸载调用相同的入口。
	 * 
	 * @param warHomeDir
	 *            Web应用部署目录的磁盘绝对路径。
	 * @param serverHomeDir
	 *            _srv目录绝对路径。
	 * @param contributionNames
	 *            要卸载的Contribution名称数组
	 * @param isOnline
	 *            停机卸载为false，在线卸载为true。
	 */
	public static boolean undeploy(String warHomeDir, String serverHomeDir,
			String[] contributionNames, boolean isOnline) {
		return InternalDeployHelper.undeploy(warHomeDir, serverHomeDir,
				contributionNames, isOnline);
	}

	/**
	 * 解析Contribution目录
	 * 
	 * @param contributionJar
	 *            要解析的Contribution文件
	 * @return 返回ContributionModel对象
	 * @throws Exception
	 */
	public static ContributionModel parseContributionModel(
			final File contributionJar) throws Exception {
		// The second argument is always false for this public entry point.
		return InternalApplicationHelper.parseContributionModel(contributionJar,
				false);
	}

	/**
	 * 通过Http方式的Servlet接口下载zip文件并解压到指定本地目录，不使用用户名和密码验证。
	 * 
	 * @param ip
	 *            指定连接的服务器IP
	 * @param httpPort
	 *            指定连接的服务器HTTP端口
	 * @param appName
	 *            指定连接的应用
	 * @param remoteDownFilePath
	 *            远程文件地址或者目录名
	 * @param includes
	 *            设置包含的远程文件表达式
	 * @param excludes
	 *            设置排除的远程文件表达式
	 * @param localTargetDir
	 *            下载到本地的目标文件目录名
	 * @throws IOException
	 */
	public static void download(final String ip, final int httpPort,
			final String appName, final String remoteDownFilePath,
			final String includes, final String excludes,
			final File localTargetDir) throws IOException {
		// Passing null credentials makes the before callback leave out username and password,
		// because it needs both to be non-null.
		download(ip, httpPort, appName, remoteDownFilePath,
				includes, excludes, localTargetDir, null, null);
	}

	/**
	 * 通过Http方式的Servlet接口下载zip文件并解压到指定本地目录。
	 * 
	 * @param ip
	 *            指定连接的服务器的IP地址或者机器名
	 * @param httpPort
	 *            指定连接的服务器HTTP端口
	 * @param appName
	 *            指定连接的应用名字
	 * @param remoteDownFilePath
	 *            远程文件地址或者目录名
	 * @param includes
	 *            设置包含的远程文件表达式
	 * @param excludes
	 *            设置排除的远程文件表达式
	 * @param localTargetDir
	 *            下载到本地的目标文件目录名，不存在时自动创建。
	 * @param username
	 *            访问远程的用户名。用户名或密码为空时，不发送用户名和密码。
	 * @param password
	 *            访问远程的密码。用户名或密码为空时，不发送用户名和密码。
	 * @throws IOException
	 */
	public static void download(final String ip, final int httpPort,
			final String appName, final String remoteDownFilePath,
			final String includes, final String excludes,
			final File localTargetDir, final String username,
			final String password) throws IOException {
		String httpUrl = StringUtil.concat("http://", ip, ":", httpPort, "/",
				appName, "/common.download");
		// 获取zip文件

		HttpServiceClient.transport(httpUrl, new IStreamInteceptor() {

			public void before(OutputStream out) throws IOException {
				// All request parameters travel as one Java-serialized HashMap. Includes and
				// excludes may be null and are stored as null values. The requester's app name, IP
				// and admin port come from DomainManager's current server, and the port is turned
				// into a string with + "".
				HashMap<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("DownloadFile", remoteDownFilePath);
				paramMap.put("Includes", includes);
				paramMap.put("Excludes", excludes);
				paramMap.put("requesterAppName", DomainManager.getInstance()
						.getCurrentServer().getAppName());
				paramMap.put("requesterIP", DomainManager.getInstance()
						.getCurrentServer().getIp());
				paramMap.put("requesterPort", DomainManager.getInstance()
						.getCurrentServer().getAdminPort()
						+ "");
				// Only null is tested here, so empty-string credentials are still sent.
				if (username != null && password != null) {
					paramMap.put("username", username);
					paramMap.put("password", password);
				}

				// The ObjectOutputStream is neither flushed nor closed here, so the underlying
				// stream stays under the control of HttpServiceClient.transport.
				ObjectOutputStream outObject = new ObjectOutputStream(out);
				outObject.writeObject(paramMap);
			}

			public void after(InputStream in) throws IOException {
				// The target directory is created on demand, and the mkdirs result is not checked.
				if (!localTargetDir.exists()) {
					localTargetDir.mkdirs();
				}
				// The temporary file always has the fixed name tmp.zip in the target directory. An
				// existing file with that name is overwritten and then deleted, and downloads into
				// the same directory share it.
				File tmpFile = new File(localTargetDir, "tmp.zip");
				try {
					OutputStream out = null;
					try {
						out = new BufferedOutputStream(new FileOutputStream(
								tmpFile));

						// The response is copied in 1 KB chunks until read returns -1. The input
						// stream is not closed here.
						byte[] bs = new byte[1024];
						int len = 0;
						while ((len = in.read(bs)) != -1) {
							out.write(bs, 0, len);
						}
						out.flush();
					} finally {
						// The file stream is closed before unzipping so the zip on disk is
						// complete. Errors from close are swallowed so they cannot replace an
						// exception from the copy.
						try {
							if (out != null) {
								out.close();
							}
						} catch (Throwable e) {
						}
					}
					// Unzipping is reached only if the copy finished without throwing.
					ZipUtil.unzip(tmpFile, localTargetDir);
				} finally {
					try {
						// The temporary zip is deleted whether the copy or unzip succeeded or
						// failed, and any error from delete is ignored.
						tmpFile.delete();
					} catch (Throwable e) {
					}
				}
			}

		});
	}

	/**
	 * 获取指定IP和JMX端口上的应用程序管理器MBean代理
	 * 
	 * @param ip
	 *            指定连接的服务器的IP地址或者机器名
	 * @param port
	 *            指定连接的服务器的JMX端口
	 * @param username
	 *            JMX鉴权用户名
	 * @param password
	 *            JMX鉴权密码
	 * @param appName
	 *            连接的应用名字
	 * @return ApplicationMBean代理对象
	 * @throws Throwable
	 */
	public static ApplicationMBean getApplicationMBean(String ip,
			int port, String username, String password, String appName)
			throws Throwable {
		// The application manager is always looked up with mbeanName "ApplicationManagementMBean",
		// type "management" and no contribution name.
		return getMBean(null, ip, port, username, password, appName,
				null, "ApplicationManagementMBean", "management");
	}

	/**
	 * 获取指定IP和JMX端口上的应用程序管理器MBean代理
	 * 
	 * @param ip
	 *            指定连接的服务器的IP地址或者机器名
	 * @param port
	 *            指定连接的服务器的JMX端口
	 * @param appName
	 *            连接的应用名字
	 * @return ApplicationMBean代理对象
	 * @throws Throwable
	 */
	public static ApplicationMBean getApplicationMBean(String ip,
			int port, String appName) throws Throwable {
		// This overload uses no credentials and the default class loader.
		return getMBean(null, ip, port, null, null, appName, null,
				"ApplicationManagementMBean", "management");
	}

	/**
	 * 获取指定IP和JMX端口上的应用程序管理器MBean代理
	 * 
	 * @param classLoader
	 *            加载本方法返回的ApplicationMBean代理对象的classloader
	 * @param ip
	 *            指定连接的服务器的IP地址或者机器名
	 * @param port
	 *            指定连接的服务器的JMX端口
	 * @param appName
	 *            连接的应用名字
	 * @return ApplicationMBean代理对象
	 * @throws Throwable
	 */
	public static ApplicationMBean getApplicationMBean(
			ClassLoader classLoader, String ip, int port,
			String appName) throws Throwable {
		// This overload uses the caller's class loader and no credentials.
		return getMBean(classLoader, ip, port, null, null, appName,
				null, "ApplicationManagementMBean", "management");
	}

	/**
	 * 获取指定IP和JMX端口上的MBean代理
	 * 
	 * @param classLoader
	 *            返回的MBean代理对象的classloader。为空时用
	 *            ApplicationHelper.class.getClassLoader()
	 * @param ip
	 *            指定连接的服务器的IP地址或者机器名
	 * @param port
	 *            指定连接的服务器的JMX端口
	 * @param userName
	 *            JMX鉴权用户名
	 * @param password
	 *            JMX鉴权密码
	 * @param appName
	 *            连接的应用名字
	 * @param contributionName
	 *            MBean所属的Contribution名称
	 * @param mbeanName
	 *            MBean名称
	 * @param mbeanType
	 *            MBean类型
	 * @return MBean代理对象
	 * @throws Throwable
	 */

	@SuppressWarnings("unchecked")
	public static <T> T getMBean(ClassLoader classLoader, String ip,
			int port, String userName, String password, String appName,
			String contributionName, String mbeanName, String mbeanType)
			throws Throwable {
		// The class loader chosen here is used both for the connection and for loading the proxy
		// interface.
		ClassLoader defaultClassLoader = classLoader == null ? ApplicationHelper.class
				.getClassLoader()
				: classLoader;
		String url = null;
		// With "http", the service URL carries the path <appName>/jmxDefault.jmx, for example
		// "shop/jmxDefault.jmx". Every other protocol gets a null path.
		String protocol = MBeanServerFactory.getCurrentJmxProtocol();
		if ("http".equals(protocol)) {
			url = JmxServiceUrlHelper.buildServiceUrl(MBeanServerFactory
					.getCurrentJmxProtocol(), ip, port, new StringBuilder()
					.append(appName).append("/").append("jmxDefault.jmx")
					.toString());
		} else {
			url = JmxServiceUrlHelper.buildServiceUrl(MBeanServerFactory
					.getCurrentJmxProtocol(), ip, port, null);
		}
		MBeanServerConnection mbs = MBeanServerFactory.getMBeanServer(url,
				userName, password, defaultClassLoader, null);
		ObjectName objName = ObjectNameFactory.buildObjectName(mbeanType,
				appName, contributionName, mbeanName);
		Class mbeanClass = null;
		// The query uses no filter, so every MBean that matches objName is returned.
		Set<ObjectInstance> mbeans = mbs.queryMBeans(objName, null);

		// A proxy interface is resolved only when exactly one MBean matches. With zero or several
		// matches, mbeanClass stays null and is still passed to newProxyInstance.
		if (mbeans != null && mbeans.size() == 1) {
			ObjectInstance mbeanInstance = mbeans.iterator().next();
			String className = mbeanInstance.getClassName();
			// 1. 首先看MBean是否注册了接口类
			try {
				// The standard-MBean naming convention is tried first: for implementation class
				// "a.b.Foo" the interface loaded is "a.b.FooMBean".
				mbeanClass = defaultClassLoader.loadClass(className + "MBean");
			} catch (Throwable e) {
				// 2. 如果没有接口类，就认为MBean是继承自StandardMBean，那么直接获取其接口
				mbeanClass = defaultClassLoader.loadClass(className);
				// An interface found by the second lookup is used as is. Otherwise the first
				// directly declared interface is used, and a class with no interfaces is used
				// itself. If this second loadClass fails, its exception propagates.
				if (!mbeanClass.isInterface()) {
					Class[] interfaces = mbeanClass.getInterfaces();
					if (interfaces.length > 0) {
						mbeanClass = interfaces[0];
					}
				}
			}
		}
		// The cast to T is unchecked, so a type that does not match the caller's expectation only
		// fails when the proxy is used.
		return (T) MBeanServerAccessor.newProxyInstance(mbs, objName,
				mbeanClass);
	}

}
