/*
 * Static entry points for installing and removing application modules, pulling another container's
 * application files, and reaching management MBeans. The offline methods take a WAR directory,
 * require its WEB-INF/_srv server home to exist, and pass false as the last argument to
 * InternalDeployHelper. The online methods take the WAR directory from the embedded config and the
 * server home from ServerContext, pass true, and return the helper's result. download posts a
 * serialized parameter map over HTTP and unpacks the zip that comes back. Every
 * getApplicationMBean overload funnels into getMBean, which connects over RMI-based JMX and builds
 * a typed proxy.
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

public class ApplicationHelper {

	/**
	 * 部署清单文件描述的应用程序的离线Zip。
	 * 
	 * @param warHomeDir 需要部署的应用的War目录
	 * @param contributionZipPath Zip文件路径
	 * @param isSystem  是否是系统级部署
	 */
	public static void deployOffline(String warHomeDir, String appConfigDir,
			String contributionZipPath, boolean isSystem) {
		// The blank check runs before any File is built, so a null path is reported with this
		// message rather than failing inside the File constructor.
		if (StringUtil.isNullOrBlank(warHomeDir)) {
			throw new IllegalArgumentException("warHomePath is null or blank.");
		}
		if (!new File(warHomeDir).exists()) {
			throw new IllegalArgumentException(StringUtil.concat("path[",
					warHomeDir, "] is not exist."));
		}

		// The server home is always derived from the WAR directory; for example "/opt/app" gives
		// "/opt/app/WEB-INF/_srv". Unlike the config directory, it must already exist.
		String serverHomeDir = StringUtil.concat(warHomeDir, "/WEB-INF/",
				"_srv");
		if (!new File(serverHomeDir).exists()) {
			throw new IllegalArgumentException(StringUtil.concat("path[",
					serverHomeDir, "] is not exist."));
		}

		// The config directory is optional: a null or blank value is passed through unchanged, and
		// a missing directory is created with its parents instead of being rejected.
		if (StringUtil.isNotNullAndBlank(appConfigDir)) {
			File appConfigDirObj = new File(appConfigDir);

			if (!appConfigDirObj.exists()) {
				appConfigDirObj.mkdirs();
			}
		}

		// The zip path is not blank-checked, so a null path makes the File constructor throw a
		// NullPointerException here.
		if (!new File(contributionZipPath).exists()) {
			throw new IllegalArgumentException(StringUtil.concat("path[",
					contributionZipPath, "] is not exist."));
		}
		// The final false tells the helper this is an offline deployment, in contrast to
		// deployOnline. Its return value is discarded here.
		InternalDeployHelper.deploy(warHomeDir, appConfigDir, serverHomeDir,
				contributionZipPath, isSystem, false);
	}

	/**
	 * 卸载掉给定模块名的应用程序模块。
	 * 
	 * @param warHomeDir 需要部署的应用的War目录
	 * @param contributionNames  缺省容器已经安装的Contribution名(尽量不要包含版本号)
	 */
	public static void undeployOffline(String warHomeDir,
			String[] contributionNames) {
		// 判断参数合法性
		if (contributionNames == null || contributionNames.length == 0) {
			// A null or empty name list returns before any path check, so an invalid warHomeDir
			// goes unreported in that case.
			return;
		}

		if (StringUtil.isNullOrBlank(warHomeDir)) {
			throw new IllegalArgumentException("warHomePath is null or blank.");
		}
		if (!new File(warHomeDir).exists()) {
			throw new IllegalArgumentException(StringUtil.concat("path[",
					warHomeDir, "] is not exist."));
		}

		// Uses the same WEB-INF/_srv rule as deployOffline, and the directory must already exist.
		String serverHomeDir = StringUtil.concat(warHomeDir, "/WEB-INF/",
				"_srv");
		if (!new File(serverHomeDir).exists()) {
			throw new IllegalArgumentException(StringUtil.concat("path[",
					serverHomeDir, "] is not exist."));
		}

		// false marks an offline removal, and the returned flag is ignored.
		InternalDeployHelper.undeploy(warHomeDir, serverHomeDir,
				contributionNames, false);

	}

	/**
	 * 部署清单文件描述的应用程序的离线Zip到现有容器中
	 * 
	 * @param contributionZipPath Zip文件路径
	 * @param isSystem  是否是系统级部署
	 * @return 重启类型。如果是true,代表新增模块安装成功，此时需要重启服务器
	 */
	public static boolean deployOnline(String contributionZipPath,
			boolean isSystem) {
		// The external config root is narrowed to the running application's folder; for example
		// "/ext" with app name "crm" gives "/ext/crm/config". Unlike the offline path, this folder
		// must already exist and is never created.
		String externalConfigDir = ServerContext.getInstance()
				.getExternalConfigDir();
		EmbeddedConfig config = EmbeddedSystemCache.getInstance()
				.getEmbeddedConfig();
		if (StringUtil.isNotNullAndBlank(externalConfigDir)) {
			File externalAppConfigDir = new File(externalConfigDir, config
					.getAppName() + "/config");

			if (!externalAppConfigDir.exists()) {
				throw new IllegalArgumentException(StringUtil.concat("path[",
						externalAppConfigDir, "] is not exist."));
			}

			// The absolute per-app folder replaces the root before the deploy call. When no
			// external dir is configured, the null or blank value is passed as is.
			externalConfigDir = externalAppConfigDir.getAbsolutePath();
		}
		if (!new File(contributionZipPath).exists()) {
			throw new IllegalArgumentException(StringUtil.concat("path[",
					contributionZipPath, "] is not exist."));
		}

		// true marks an online deployment. The returned flag is passed straight back to the
		// caller, who reads true as meaning a restart is needed.
		return InternalDeployHelper.deploy(config.getWarDir(),
				externalConfigDir, ServerContext.getInstance().getServerHome(),
				contributionZipPath, isSystem, true);
	}

	/**
	 * 卸载掉给定模块名的应用程序模块
	 * 
	 * @param contributionNames 指定的模块名集合
	 * @return 重启类型。如果是true,代表删除模块安装成功，此时需要重启服务器
	 */
	public static boolean undeployOnline(String[] contributionNames) {
		// 判断参数合法性
		if (contributionNames == null || contributionNames.length == 0) {
			// An empty request returns false without reading the embedded config.
			return false;
		}
		EmbeddedConfig config = EmbeddedSystemCache.getInstance()
				.getEmbeddedConfig();
		return InternalDeployHelper.undeploy(config.getWarDir(),
				ServerContext.getInstance().getServerHome(), contributionNames,
				true);
	}

	/**
	 * 解析zip文件，获取应用模块模型
	 * 
	 * @param contributionJar	应用模块zip文件
	 * @return 应用模块模型
	 * @throws Exception
	 */
	public static ContributionModel parseContributionModel(
			File contributionJar) throws Exception {
		// Always passes false as the second argument to the internal parser.
		return InternalApplicationHelper.parseContributionModel(contributionJar, false);
	}

	/**
	 * 在当前容器中通过http的方式下载另外一个容器的应用数据文件至当前容器中
	 * 
	 * @param ip
	 *            	 远程容器ip
	 * @param httpPort  http服务端口
	 * @param appName   远程应用名称
	 * @param remoteDownFilePath 下载文件的实际路径，该路径是相对路径，其根目录是每个应用的WEB-INF,
	 *            例如：如果想下载工作目录，则其路径为workDir
	 * @param includes  Include过滤器（逗号分隔，支持*的通配符）
	 * @param excludes  Exclude过滤器（逗号分隔，支持*的通配符）
	 * @param localTargetDir  下载到当前容器的本机路径
	 * @throws IOException
	 */
	public static void download(final String ip, final int httpPort, final String appName,
			final String remoteDownFilePath, final String includes, final String excludes, final File localTargetDir)
			throws IOException {
		// Passing null for both credentials means the username and password entries are left out
		// of the request.
		download(ip, httpPort, appName, remoteDownFilePath, includes, excludes, localTargetDir, null, null);
	}

	/**
	 * 在当前容器中通过http的方式下载另外一个容器的应用数据文件至当前容器中
	 * 
	 * @param ip
	 *            	 远程容器ip
	 * @param httpPort  http服务端口
	 * @param appName   远程应用名称
	 * @param remoteDownFilePath 下载文件的实际路径，该路径是相对路径，其根目录是每个应用的WEB-INF,
	 *            例如：如果想下载工作目录，则其路径为workDir
	 * @param includes  Include过滤器（逗号分隔，支持*的通配符）
	 * @param excludes  Exclude过滤器（逗号分隔，支持*的通配符）
	 * @param localTargetDir  下载到当前容器的本机路径
	 * @param username 远程用户名
	 * @param password 远程密码
	 * @throws IOException
	 */
	public static void download(final String ip, final int httpPort, final String appName,
			final String remoteDownFilePath, final String includes, final String excludes, final File localTargetDir,
			final String username, final String password) throws IOException {
		String httpUrl = StringUtil.concat("http://", ip, ":", httpPort, "/",
				appName, "/common.download");
		// The interceptor's before writes the request parameters to the output stream it is given,
		// and after consumes the response from the input stream.
		HttpServiceClient.transport(httpUrl, new IStreamInteceptor() {
			public void before(OutputStream out) throws IOException {
				// Includes and excludes may be null and are stored anyway, since HashMap accepts
				// null values. The requester's app name, IP and admin port are read from
				// DomainManager's current server, and the port becomes a String by concatenation.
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

				// Credentials are added only when both are non-null; giving just one sends
				// neither.
				if (username != null && password != null) {
					// 说明是需要进行身份鉴定的
					paramMap.put("username", username);
					paramMap.put("password", password);
				}

				// The request body is a Java-serialized HashMap<String, String>, so the receiving
				// side must deserialize that type.
				ObjectOutputStream outObject = new ObjectOutputStream(out);
				outObject.writeObject(paramMap);

			}

			public void after(InputStream in) throws IOException {
				// The target directory is created on demand because the temporary zip is written
				// inside it.
				if (!localTargetDir.exists()) {
					localTargetDir.mkdirs();
				}

				// The response body is treated as a zip archive and spooled to tmp.zip inside the
				// target directory before it is extracted.
				File tmpFile = new File(localTargetDir, "tmp.zip");
				try {
					OutputStream out = null;
					try {
						out = new BufferedOutputStream(new FileOutputStream(
								tmpFile));
						// Copies in 1024-byte chunks until read returns -1 at end of stream.
						byte[] bs = new byte[1024];
						int len = 0;
						while ((len = in.read(bs)) != -1) {
							out.write(bs, 0, len);
						}

						out.flush();
					} finally {
						// Closing before the unzip ensures all buffered bytes are on disk. Close
						// errors are swallowed so they cannot replace an exception thrown by the
						// copy.
						try {
							if (out != null)
								out.close();
						} catch (Throwable e) {
							// ignore
						}
					}

					// Extracts into the same directory that holds tmp.zip.
					ZipUtil.unzip(tmpFile, localTargetDir);
				} finally {
					try {
						// The temporary zip is deleted in the outer finally whether the copy or
						// the unzip succeeded, and a failed delete is ignored.
						tmpFile.delete();
					} catch (Throwable e) {
						// ignore
					}
				}
			}

		});
	}
	
	/**
	 * 获取指定应用的mbean
	 * @param ip
	 * @param port
	 * @param username
	 * @param password
	 * @param appName
	 * @return
	 * @throws Throwable
	 */
	public static ApplicationMBean getApplicationMBean(String ip, int port, String username, String password, String appName) throws Throwable{
		// All overloads fix the name to ApplicationManagementMBean and the type to management,
		// with no contribution name. This one also carries the credentials.
		return (ApplicationMBean)getMBean(null, ip, port, username, password,appName, null, "ApplicationManagementMBean", "management");
	}
	
	/**
	 * 获取指定应用的mbean
	 * @param ip
	 * @param port
	 * @param appName
	 * @return
	 * @throws Throwable
	 */
	public static ApplicationMBean getApplicationMBean(String ip, int port, String appName) throws Throwable{
		// Connects without credentials and uses this class's own loader.
		return (ApplicationMBean)getMBean(null, ip, port, null, null,appName, null, "ApplicationManagementMBean", "management");
	}
	
	/**
	 * 获取指定应用的mbean
	 * @param classLoader
	 * @param ip
	 * @param port
	 * @param appName
	 * @return
	 * @throws Throwable
	 */
	public static ApplicationMBean getApplicationMBean(ClassLoader classLoader, String ip, int port, String appName) throws Throwable{
		// The caller's loader is used to resolve the MBean interface and is also handed to the
		// connection factory.
		return (ApplicationMBean)getMBean(classLoader,ip, port, null, null, appName, null, "ApplicationManagementMBean", "management");
	}
	
	/**
	 * 获取mbean，可以指定mbean的名字，例如ApplicationManagementMBean、MdaManagementMBean等
	 * @param classLoader
	 * @param ip
	 * @param port
	 * @param appName
	 * @param contributionName
	 * @param mbeanName - 具体的mbean，可以为空。
	 * @param mbeanType - key为type属性的类型，对应的值
	 * @return
	 * @throws Throwable
	 */
	@SuppressWarnings("rawtypes")
	public static <T> T getMBean(ClassLoader classLoader, String ip, int port, String userName, String password, String appName, String contributionName,String mbeanName, String mbeanType) throws Throwable{
		// A null loader falls back to the loader that loaded ApplicationHelper.
		ClassLoader defaultClassLoader = classLoader == null ? ApplicationHelper.class.getClassLoader():classLoader;
		String url = JmxServiceUrlHelper.buildServiceUrl("rmi", ip, port, null);
    	MBeanServerConnection mbs = MBeanServerFactory.getMBeanServer(url, userName,password,defaultClassLoader,null);
	
    	// The query name is built from type, app, contribution and bean name; mbeanName may be
    	// empty.
    	ObjectName objName = ObjectNameFactory.buildObjectName(mbeanType, appName, contributionName, mbeanName);
    	Class mbeanClass = null;
		
    	//查询到所有的objectinstanace
		Set<ObjectInstance> mbeans = mbs.queryMBeans(objName, null);
		// The proxy interface is resolved only when the query matches exactly one MBean. With zero
		// or several matches, mbeanClass stays null and is still passed to proxy creation.
		if ( mbeans != null && mbeans.size() == 1) {
			ObjectInstance mbeanInstance = mbeans.iterator().next();
			
			String className = mbeanInstance.getClassName();
			
			try {
				// The first try follows the standard MBean naming convention: "x.Application"
				// leads to "x.ApplicationMBean". If that load fails, the class itself is loaded. A
				// concrete class is replaced by its first declared interface, or kept when it
				// declares none. An error from the second load propagates to the caller.
				mbeanClass = defaultClassLoader.loadClass(className + "MBean");
			} catch(Throwable t){
				mbeanClass = defaultClassLoader.loadClass(className);
				if ( !mbeanClass.isInterface() ) {
					Class[] interfaces = mbeanClass.getInterfaces();
					if ( interfaces.length > 0 ) {
						mbeanClass = interfaces[0];
					}
				}
			}
		}
		
		// The cast to T is unchecked, so a type mismatch shows up as a ClassCastException at the
		// caller's assignment.
		return (T)MBeanServerAccessor.newProxyInstance(mbs, objName, mbeanClass);
	}

}
