/*
 * Saves and restores a server's deployment record as an XStream XML file at the path from
 * getDeployFilePath. persist turns this object, with its applications, contributions and modules,
 * into UTF-8 XML. If asked and the file exists, it first copies the old file to a .bak sibling. On
 * failure it logs the error, copies the .bak back, reloads the server's cached record through
 * DeployInfoManager and rethrows. restore does the same copy-back on demand and returns a newly
 * loaded record.
 */
package com.peldelia.system.impl.deploy;

import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.application.mbean.ContributionDeployModel;
import com.allavan.system.application.mbean.ContributionModel;
import com.allavan.system.exception.ResourcePersistException;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.server.mbean.ServerModel;
import com.allavan.system.utility.FileUtil;
import com.peldelia.ext.system.config.Module;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.system.impl.helper.xstream.TimestampsConvertor;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;

public class ServerDeployInfo extends TargetDeployInfo {

	private static Logger log = LogFactory.getLogger(ServerDeployInfo.class);
	private static final long serialVersionUID = 1L;
	
	public ServerDeployInfo(String name, String saveDir) {
		super(name, saveDir);
	}
	

	/**
	 * Uses the same deploy file path that persist writes. It copies the .bak over it and returns a
	 * new object that DeployInfoManager loads for the server, not this instance.
	 */
	@Override
	public TargetDeployInfo restore() {
		ServerModel server = DomainManager.getServer(getName());
		String fileName = getDeployFilePath();
		String bakFileName = fileName + ".bak";
		FileHelper.restoreFile(fileName, bakFileName);
		return DeployInfoManager.loadTargetDeployInfo(server);
	}


	/**
	 * Builds a new XStream on each call, and loading the file needs this same set-up.
	 * useAttributeFor binds by field name and type across all classes, so a pair given twice, such
	 * as name or webCtxPath, only repeats the same setting.
	 */
	public static XStream getXStream() {
		XStream xstream = new XStream(new DomDriver());
		// Lets XStream create these classes when it turns XML back into objects.
		xstream.allowTypes(new Class[] { ServerDeployInfo.class, ApplicationModel.class, ContributionModel.class, ContributionDeployModel.class, Module.class });
		xstream.alias("server", ServerDeployInfo.class);
		xstream.alias("application", ApplicationModel.class);
		xstream.alias("contribution", ContributionModel.class);
		// Both contribution model classes are written as contribution elements.
		xstream.alias("contribution", ContributionDeployModel.class);
		xstream.alias("module", Module.class);
		xstream.useAttributeFor("name", java.lang.String.class);
		xstream.useAttributeFor("createTime", long.class);
		xstream.useAttributeFor("configTime", long.class);
		xstream.useAttributeFor("webCtxPath", java.lang.String.class);
		xstream.useAttributeFor("deployStatus", int.class);
		xstream.useAttributeFor("system", boolean.class);
		xstream.useAttributeFor("startupTime", java.util.Date.class);
		xstream.useAttributeFor("stopTime", java.util.Date.class);
		xstream.useAttributeFor("displayName", java.lang.String.class);
		xstream.useAttributeFor("currentVersion", String.class);
		xstream.useAttributeFor("deployTime", long.class);
		xstream.useAttributeFor("exportTime", long.class);
		xstream.useAttributeFor("isDefault", boolean.class);
		xstream.useAttributeFor("webCtxPath", String.class);
		xstream.useAttributeFor("isSystem", boolean.class);
		xstream.useAttributeFor("isPatch", boolean.class);
		xstream.useAttributeFor("dependences", String.class);
		xstream.useAttributeFor("moduleName", String.class);
		xstream.registerConverter(new TimestampsConvertor());
		// Omitted fields are neither written nor read, so values such as started or valid are not
		// kept across a save and reload.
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
	 * Any exception from the backup, the serialization or the write goes to the catch. The caller
	 * always gets a ResourcePersistException that wraps the first cause, whether or not the
	 * rollback works.
	 */
	private void persist(String deployFilePath, boolean backupFile) {
		String bakFileName = deployFilePath + ".bak";
		try {
			XStream xstream = getXStream();

			// The copy happens only if the file exists, so the first persist of a new server skips
			// the backup.
			if (backupFile) {
				File file = new File(deployFilePath);
				if (file.exists()) {
					// 备份原文件到bak文件.
					FileHelper.backupFile(deployFilePath, bakFileName);
				}
			}

			// The XML declaration is added by hand in front of the element tree that toXML
			// returns.
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xstream.toXML(this);

			FileUtil.writeFile(xml, deployFilePath, "UTF-8");
		} catch (Exception e) {
			// The failure is logged before the rollback, so the cause stays in the log even if the
			// rollback also fails.
			log.error("Fails to write " + deployFilePath + ". ", e);
			// 判断bak文件时存在，存在时进行恢复.
			File file = new File(bakFileName);
			// Rollback depends only on whether a .bak exists, so a .bak from an earlier persist is
			// restored even when backupFile was false.
			if (file.exists()) {
				try {
					log.debug("Restore deploy backup file " + bakFileName);
					// 首先从bak文件中恢复文件到原来位置.
					FileHelper.restoreFile(deployFilePath, bakFileName);
					// 然后恢复缓存中的数据.
					DeployInfoManager.loadTargetDeployInfoToCache(DomainManager.getServer(this.getName()));
				} catch (Exception ex) {
					// A rollback error is only logged, so the exception that gets thrown is the
					// one from the original write failure.
					log.error("Fails to restore deploy backup file", ex);
				}
			}
			throw new ResourcePersistException("target deploy info",
					deployFilePath, null, e);
		}
	}
	
	/**
	 * The new object gets this name and save directory plus a clone of each application. Any other
	 * state keeps what the constructor sets.
	 */
	@Override
	public Object clone() {
		ServerDeployInfo deployInfo = new ServerDeployInfo(this.getName(), this.getSaveDir());
		for (ApplicationModel model : this.getApplications()) {
			ApplicationModel copy = (ApplicationModel) model.clone();
			deployInfo.addApplication(copy);
		}
		return deployInfo;
	}

	@Override
	public boolean isGroup() {
		// Marks the target as a single server. GroupDeployInfo returns true here.
		return false;
	}

}
