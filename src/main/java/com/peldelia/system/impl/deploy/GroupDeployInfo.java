/*
 * Saves and restores a group's deployment record as an XStream XML file. persist turns this object
 * into UTF-8 XML, including its applications, contributions and modules, and writes it to the path
 * from getDeployFilePath. It can first copy the old file to a .bak sibling. If the write fails, it
 * copies the .bak back, reloads the cache through DeployInfoManager and then rethrows. restore
 * copies deploy.xml.bak over deploy.xml in the group's home directory and returns a freshly loaded
 * record.
 */
package com.peldelia.system.impl.deploy;

import com.allavan.system.ServerContext;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.application.mbean.ContributionDeployModel;
import com.allavan.system.application.mbean.ContributionModel;
import com.allavan.system.exception.ResourcePersistException;
import com.allavan.system.group.mbean.GroupModel;
import com.allavan.system.utility.FileUtil;
import com.peldelia.ext.system.config.Module;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.system.impl.helper.TargetEnvBuilder;
import com.peldelia.system.impl.helper.xstream.TimestampsConvertor;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;

/**
 * Group部署对象
 */
public class GroupDeployInfo extends TargetDeployInfo {

	private static final long	serialVersionUID	= 1L;

	/**
	 * @param name Group的名称
	 * @param saveDir 保存目录
	 */
	public GroupDeployInfo(String name, String saveDir) {
		super(name, saveDir);
	}
	
	/**
	 * Gets the directory from TargetEnvBuilder, using the server home and the group model, not
	 * from getDeployFilePath. It copies deploy.xml.bak over deploy.xml there and returns a new
	 * object from DeployInfoManager, not this instance.
	 */
	@Override
	public TargetDeployInfo restore() {
		String eosHome = ServerContext.getInstance().getServerHome();
		TargetEnvBuilder builder = TargetEnvBuilder.getInstance(eosHome);
		GroupModel group = DomainManager.getGroup(getName());
		String rootDir = builder.getTargetHome(group);
		String fileName = rootDir + "/deploy.xml";
		String bakFileName = rootDir + "/deploy.xml.bak";
		FileHelper.restoreFile(fileName, bakFileName);
		return DeployInfoManager.loadTargetDeployInfo(group);
	}

	/**
	 * Builds a new XStream on each call, and reading the XML needs this same set-up.
	 * useAttributeFor(name, type) applies to every field of that name and type in any of the
	 * classes, so a pair listed twice, such as displayName, just gets the same setting again.
	 */
	public static XStream getXStream() {
		XStream xstream = new XStream(new DomDriver());
		// Lets XStream create these classes when it turns XML back into objects.
		xstream.allowTypes(new Class[] { GroupDeployInfo.class, ApplicationModel.class, ContributionModel.class, ContributionDeployModel.class, Module.class });
		xstream.alias("group", GroupDeployInfo.class);
		xstream.alias("application", ApplicationModel.class);
		xstream.alias("contribution", ContributionModel.class);
		// Both contribution model classes are written as contribution elements.
		xstream.alias("contribution", ContributionDeployModel.class);
		xstream.alias("module", Module.class);
		xstream.useAttributeFor("name", java.lang.String.class);
		xstream.useAttributeFor("displayName", java.lang.String.class);
		xstream.useAttributeFor("createTime", long.class);
		xstream.useAttributeFor("configTime", long.class);
		xstream.useAttributeFor("webCtxPath", java.lang.String.class);
		xstream.useAttributeFor("deployStatus", int.class);
		xstream.useAttributeFor("system", boolean.class);
		xstream.useAttributeFor("startupTime", java.util.Date.class);
		xstream.useAttributeFor("stopTime", java.util.Date.class);
		xstream.useAttributeFor("displayName", java.lang.String.class);
		xstream.useAttributeFor("deployTime", long.class);
		xstream.useAttributeFor("exportTime", long.class);
		xstream.useAttributeFor("currentVersion", String.class);
		xstream.useAttributeFor("isDefault", boolean.class);
		xstream.useAttributeFor("webCtxPath", String.class);
		xstream.useAttributeFor("isSystem", boolean.class);
		xstream.useAttributeFor("isPatch", boolean.class);
		xstream.useAttributeFor("dependences", String.class);
		xstream.useAttributeFor("moduleName", String.class);
		xstream.registerConverter(new TimestampsConvertor());
		// Omitted fields are skipped when writing and when reading, so values such as started are
		// not kept across a reload.
		xstream.omitField(ApplicationModel.class, "started");
		xstream.omitField(ContributionDeployModel.class, "overwriteConfig");
		xstream.omitField(ContributionDeployModel.class, "valid");
		xstream.omitField(ContributionDeployModel.class, "existingConfig");
		xstream.omitField(ContributionDeployModel.class, "jarName");
		xstream.omitField(ContributionModel.class, "started");
		xstream.omitField(Module.class, "uniqueName");
		xstream.omitField(Module.class, "optionName");
		xstream.useAttributeFor("required", boolean.class);
		xstream.useAttributeFor("name", java.lang.String.class);
		xstream.useAttributeFor("type", java.lang.String.class);
		xstream.useAttributeFor("displayName", java.lang.String.class);
		xstream.useAttributeFor("ecds", java.lang.String.class);
		xstream.useAttributeFor("description", java.lang.String.class);
		xstream.useAttributeFor("appType", java.lang.String.class);
		xstream.useAttributeFor("contributionType", java.lang.String.class);
		xstream.useAttributeFor("depends", java.lang.String.class);
		return xstream;
	}

	
	/**
	 * Writes the file without making a backup first.
	 */
	public void persist() {
		persist(false);
	}
	
	public void persist(boolean backupFile) {
		String deployFilePath = getDeployFilePath();
		persist(deployFilePath, backupFile);
	}

	/**
	 * Any exception from the backup, the serialization or the write lands in the catch. The caller
	 * always gets a ResourcePersistException that wraps the first cause, even when the rollback
	 * works.
	 */
	private void persist(String deployFilePath, boolean backupFile) {
		String bakFileName = deployFilePath + ".bak";
		try {
			XStream xstream = getXStream();

			// The backup is taken before the XML is built, so a failing toXML still leaves the
			// previous content in .bak.
			if(backupFile) {
				// 备份原文件到bak文件.
				FileHelper.backupFile(deployFilePath, bakFileName);
			}
			
			// The XML declaration is added by hand in front of the element tree that toXML
			// returns.
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xstream.toXML(this);

			FileUtil.writeFile(xml, deployFilePath, "UTF-8");
		} catch (Exception e) {
			// 判断bak文件时存在，存在时进行恢复.
			File file = new File(bakFileName);
			// Rollback depends only on whether a .bak exists, so it also runs when backupFile was
			// false and a .bak from an earlier persist is still there.
			if (file.exists()) {
				// Errors during rollback are dropped, so the exception that gets thrown is the one
				// from the original failure.
				try {
					// 首先从bak文件中恢复文件到原来位置.
					FileHelper.restoreFile(deployFilePath, bakFileName);
					// 然后恢复缓存中的数据.
					DeployInfoManager.loadTargetDeployInfoToCache(DomainManager.getGroup(this.getName()));
				} catch (Exception ex) {
				}
			}
			throw new ResourcePersistException("target deploy info",
					deployFilePath, null, e);
		}
	}

	@Override
	public Object clone() {
		// The new object gets this name and save directory plus a clone of each application. Any
		// other state keeps what the constructor sets.
		GroupDeployInfo deployInfo = new GroupDeployInfo(this.getName(), this.getSaveDir());
		for (ApplicationModel model : this.getApplications()) {
			ApplicationModel copy = (ApplicationModel) model.clone();
			deployInfo.addApplication(copy);
		}
		return deployInfo;
	}

	@Override
	public boolean isGroup() {
		// Marks the target as a group. ServerDeployInfo returns false here.
		return true;
	}

}
