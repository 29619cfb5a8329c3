/*
 * Holds the applications deployed on one server or group, with lookups by application name and by
 * contribution name. Subclasses provide the group-or-server answer, persisting, restoring and
 * cloning. saveDir is transient, so it is null after Java deserialization until setSaveDir is
 * called, and getDeployFilePath builds its path from that field.
 */
package com.peldelia.system.impl.deploy;

import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.application.mbean.ContributionModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 部署信息模型类
 * 
 * 本对象以xml管理文件形式持久化在本地文件系统中。
 * 
 */
public abstract class TargetDeployInfo implements Serializable, Cloneable {

	/**
	 * 集群/服务器名称
	 */
	private String name;

	/**
	 * 配置文件保存目录
	 */
	private transient String saveDir;

	/**
	 * 本服务器上的所有应用
	 */
	private List<ApplicationModel> applications = new ArrayList<ApplicationModel>(3);

	/**
	 * 部署配置文件名
	 */
	public static final String FILE_NAME = "deploy.xml";

	/**
	 * 构造函数
	 * 
	 * @param targetName
	 *            服务器名称
	 * @param saveDir
	 *            保存目录
	 */
	protected TargetDeployInfo(String targetName, String saveDir) {
		this.name = targetName;
		this.saveDir = saveDir;
	}

	/**
	 * 是否为群集
	 * 
	 * @return true : 群集，false : 服务器
	 */
	public abstract boolean isGroup();

	/**
	 * 取得集群/服务器名称
	 * 
	 * @return 集群/服务器名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置集群/服务器名称
	 * 
	 * @param name
	 *            集群/服务器名称
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 取得服务器上所有应用
	 * 
	 * @return 应用列表
	 */
	public List<ApplicationModel> getApplications() {
		return applications;
	}

	/**
	 * 设置服务器上所有应用
	 * 
	 * @param applications
	 *            应用列表
	 */
	public void setApplications(List<ApplicationModel> applications) {
		this.applications = applications;
	}

	/**
	 * 添加指定应用程序
	 * 
	 * @param app
	 *            应用
	 */
	public void addApplication(ApplicationModel app) {
		// The list is created lazily because setApplications may have set it to null.
		if (applications == null) {
			applications = new ArrayList<ApplicationModel>(3);
		}
		applications.add(app);
	}

	/**
	 * 移除指定应用程序
	 * 
	 * @param appName
	 *            应用名称
	 */
	public void removeApplication(String appName) {
		if (applications == null || applications.size() == 0) {
			return;
		}

		// Removes only the first application with that name. The break right after the removal
		// keeps the for-each loop from advancing its iterator over the modified list.
		for (ApplicationModel app : applications) {
			if (appName.equals(app.getName())) {
				applications.remove(app);
				break;
			}
		}
	}

	/**
	 * 更新给定的应用程序（根据名称）
	 * 
	 * @param newAppInfo
	 *            应用程序信息
	 */
	public void updateApplication(ApplicationModel newAppInfo) {
		if (applications == null || applications.size() == 0) {
			return;
		}

		// Swaps the first match by removing it and appending the new model, which moves that
		// application to the end of the list. An unknown name adds nothing. The break avoids
		// iterating the changed list.
		for (ApplicationModel app : applications) {
			if (newAppInfo.getName().equals(app.getName())) {
				applications.remove(app);
				applications.add(newAppInfo);
				break;
			}
		}
	}

	/**
	 * 根据给定的名称获得一个应用程序配置信息
	 * 
	 * @param appName
	 *            应用名称
	 * @return 返回应用程序配置信息，如果找不到该应用程序则返回null。
	 */
	public ApplicationModel getApplication(String appName) {
		// Returns the first application whose name equals appName, or null if there is none.
		for (ApplicationModel app : applications) {
			if (appName.equals(app.getName())) {
				return app;
			}
		}
		return null;
	}

	/**
	 * 检查目标信息中是否包含指定名称的应用程序信息
	 * 
	 * @param appName
	 *            应用名称
	 * @return true 包含指定的应用程序，false不包含。
	 */
	public boolean hasApplication(String appName) {
		if (applications == null) {
			return false;
		}
		for (ApplicationModel app : applications) {
			if (appName.equals(app.getName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 检查是否有应用程序，如果有应用程序，返回true，否则false
	 * 
	 * @return true | false
	 */
	public boolean hasApplications() {
		if (applications == null || applications.size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * 将部署管理信息保存到默认目录
	 */
	public abstract void persist();

	/**
	 * 保存部署管理信息
	 * 
	 * @param isOnlyRelatedToDeploy
	 *            本次持久化是否只与应用程序部署变化有关
	 */
	public abstract void persist(boolean isOnlyRelatedToDeploy);

	/**
	 * 取得部署管理信息对象并返回
	 * 
	 * @return 部署管理信息
	 */
	public abstract TargetDeployInfo restore();

	/**
	 * 根据给定的应用程序名称和Contribution名称获得Contribution的模型对象。
	 * 
	 * @param appName
	 *            应用名称
	 * @param contributionName
	 *            Contribution名称
	 * @return 返回指定的Contribution
	 */
	public ContributionModel getContribution(String appName, String contributionName) {
		// Looks up the application first and returns null when it is absent, otherwise it
		// delegates to the application's own contribution lookup.
		ApplicationModel appInfo = getApplication(appName);
		if (appInfo != null) {
			return appInfo.getContribution(contributionName);
		}

		return null;
	}

	/**
	 * 取得指定Contribution当前的版本号
	 * 
	 * @param appName
	 *            应用名称
	 * @param contributionName
	 *            Contribution名称
	 * @return 版本号或者null
	 */
	public String getContributionVersion(String appName, String contributionName) {
		// The first application with the matching name decides the result. The method returns null
		// if that application lacks the contribution or no application matches.
		for (ApplicationModel app : applications) {
			if (appName.equals(app.getName())) {
				ContributionModel con = app.getContribution(contributionName);
				if (con == null) {
					return null;
				}

				return con.getCurrentVersion();
			}
		}

		return null;
	}

	/**
	 * 克隆管理对象
	 * 
	 * @return 克隆出来的对象
	 */
	@Override
	public abstract Object clone();

	/**
	 * 取得部署信息内容的格式化字符串
	 * 
	 * @return 格式化字符串
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// The hash code in the header tells apart instances that share the same name.
		buf.append((isGroup() ? "group " : "server ") + name + "'s deploy info（" + hashCode() + ")");
		buf.append("\nApplications:");
		for (ApplicationModel app : applications) {
			buf.append("\n" + app.toString());
		}
		return buf.toString();
	}

	/**
	 * 根据保存目录构造部署配置文件路径
	 * 
	 * @return 部署配置文件路径
	 */
	public String getDeployFilePath() {
		// Appends the fixed file name to the save directory: for example, saveDir "/data/srv"
		// gives "/data/srv/deploy.xml".
		return saveDir + "/" + FILE_NAME;
	}

	public String getSaveDir() {
		return saveDir;
	}

	public void setSaveDir(String saveDir) {
		this.saveDir = saveDir;
	}

}
