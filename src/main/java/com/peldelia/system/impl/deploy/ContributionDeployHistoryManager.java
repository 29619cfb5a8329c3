/*
 * Keeps a per-contribution deployment history as an XML file named after the contribution with a
 * ".history" suffix, inside the contributions repository directory that SystemHelper resolves for
 * a target, application and system flag. Each operation reads the whole file through
 * findDeployHistory and loadFromFile, changes the in-memory list, and then writes the whole file
 * back with saveFile. Both directions use the same XStream setup. A history is found only while
 * DeployInfoManager still knows the contribution. That record's system flag picks the directory on
 * reads, while callers pass the flag in on writes.
 */
package com.peldelia.system.impl.deploy;

import com.allavan.system.TargetEnv;
import com.allavan.system.application.mbean.ContributionDeployModel;
import com.allavan.system.application.mbean.ContributionModel;
import com.allavan.system.exception.ResourceLoadException;
import com.allavan.system.exception.ResourceNotFoundException;
import com.allavan.system.exception.ResourcePersistException;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.FileUtil;
import com.peldelia.ext.system.deploy.contribution.ContributionDeployHistoryItem;
import com.peldelia.ext.system.helper.DomainHelper;
import com.peldelia.ext.system.helper.SystemHelper;
import com.peldelia.system.impl.helper.ContributionBuilder;
import com.peldelia.system.impl.helper.xstream.TimestampsConvertor;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContributionDeployHistoryManager {

	/**
	 * Suffix appended to the contribution name to form the history file name, e.g. name "a.b"
	 * gives "<repositoryDir>/a.b.history".
	 */
	private static final String HISTORY_FILE_EXT = ".history";
	
	private static Logger log = LogFactory.getLogger(ContributionDeployHistoryManager.class);

	/**
	 * Appends one history item per deployed contribution, in list order, and saves each
	 * contribution's file separately, so a failure part way leaves the earlier ones saved.
	 */
	public static void addDeployHistoryItems(TargetEnv target, String appName, List<ContributionDeployModel> deployedCons){
		for(ContributionDeployModel con : deployedCons){
			addDeployHistoryItem(target, appName, con);
		}
	}
	
	public static void addDeployHistoryItem(TargetEnv target, String appName,
			ContributionDeployModel deployedCon) {
		// Builds the history item from the deploy model and takes the contribution's system flag
		// from that model to choose the directory.
		addDeployHistoryItem(target.getName(), target.isGroup(), appName, deployedCon.getName(), deployedCon.isSystem(), 
				new ContributionDeployHistoryItem(deployedCon));
	}
	
	private static void addDeployHistoryItem(String targetName, boolean isGroup, String appName, String contributionName, boolean isSystem,
			ContributionDeployHistoryItem item) {

		// Null here means either the contribution is not registered in deploy info or no history
		// file exists yet, so a fresh history is started. An unknown target throws
		// ResourceNotFoundException instead.
		ContributionDeployHistory history = findDeployHistory(targetName, isGroup, appName, contributionName);
		if (history == null) {
			history = new ContributionDeployHistory();
			history.setContributionName(contributionName);
		}

		history.addHistoryItem(item);
		// The write path uses the caller's isSystem flag, which decides the repository directory
		// the file lands in.
		saveFile(getHistoryFilePath(targetName, isGroup, appName, contributionName, isSystem), history);
	
		// Patch items are logged as version_smallVersion plus the patch number; ordinary items
		// only by version.
		if(item.isPatch()){
			log.debug("Add contribution's patch deploy history: " + contributionName + "("+item.getVersion() + "_" + item.getSmallVersion()+") "+item.getPatchNo());
		}
		else{
			log.debug("Add contribution deploy history: " + contributionName + "("+item.getVersion()+")");
		}
	}
	
	/**
	 * Deletes the history file of every listed contribution, one after another.
	 */
	public static void removeDeployHistories(TargetEnv target, String appName, List<ContributionModel> contributions){
		for(ContributionModel contribution : contributions){
			removeDeployHistory(target, appName, contribution);
		}
	}
	
	public static void removeDeployHistory(TargetEnv target, String appName, ContributionModel contribution) {
	
		String historyFilepath = getHistoryFilePath(target.getName(), target.isGroup(), appName, contribution.getName(),
				contribution.isSystem());
		// A missing file is not an error. The return value of delete is ignored, and the debug
		// line is written either way.
		File file = new File(historyFilepath);
		if (file.exists()) {
			file.delete();
		}
		log.debug("Remove contribution deploy history of " + contribution.getName());
	}

	/**
	 * 
	 * 删除版本与当前部署件版本的大版本相同的历史记录.
	 * 
	 * @param target
	 * @param appName
	 * @param contribution
	 */
	public static void removeAllDeployHistoryItemsOfBigVersion(TargetEnv target, String appName, ContributionModel contribution) {
		// History lookup needs the contribution to be registered in deploy info; otherwise nothing
		// is removed and no file is written.
		ContributionDeployHistory history = findDeployHistory(target, appName, contribution.getName());
		if (history == null) {
			return;
		}

		List<ContributionDeployHistoryItem> histories = history.getHistoryList();
		if (histories == null || histories.size() == 0) {
			return;
		}

		// The contribution's current version is reduced with getBigVersion and compared only to
		// each item's version field, so plain and patch items of that version are removed alike.
		String bigVersion = ContributionBuilder.getBigVersion(contribution.getCurrentVersion());
		// Walks from the end so that removing index i does not shift the indices still to be
		// visited.
		for (int i = histories.size() - 1; i >= 0; i--) {
			ContributionDeployHistoryItem item = histories.get(i);
			if (bigVersion.equals(item.getVersion())) {
				histories.remove(i);
				log.debug("Remove contribution deploy history item :" + contribution.getName() + " version " + item.getVersion()
						+ (item.getSmallVersion() != null ? "_" + item.getSmallVersion() : ""));
			}
		}
		// The path is rebuilt from the contribution's own system flag rather than from the
		// deploy-info record used for loading.
		String repositoryDir = SystemHelper.getInstance().getContributionsRepositoryDir(target, appName,
				contribution.isSystem());
		String historyFilepath = repositoryDir + "/" + contribution.getName() + HISTORY_FILE_EXT;

		// The file is rewritten even when no item matched.
		saveFile(historyFilepath, history);

		if (histories.size() > 0) {
			log.debug("Remove all deploy histories of " + contribution.getName() + "'s version " + bigVersion);
		}
	}

	/**
	 * 
	 * 删除指定版本的部署历史记录.
	 * 
	 * @param target
	 * @param appName
	 * @param contributionName
	 * @param version
	 */
	public static void removeDeployHistoryItem(TargetEnv target, String appName, String contributionName, boolean isSystem, String version) {
		// Returns quietly when the contribution is unregistered or its file holds no items.
		ContributionDeployHistory history = findDeployHistory(target, appName, contributionName);
		if (history == null) {
			return;
		}
		List<ContributionDeployHistoryItem> histories = history.getHistoryList();
		if (histories == null || histories.size() == 0) {
			return;
		}

		// Scans newest-last, so the item nearest the end of the list is the one removed; the break
		// limits removal to a single item.
		for (int i = histories.size() - 1; i >= 0; i--) {
			ContributionDeployHistoryItem item = histories.get(i);
			String bigVersion = ContributionBuilder.getBigVersion(version);
			String smallVersion = ContributionBuilder.getSmallVersion(version);
			if (bigVersion.equals(item.getVersion())) {
				// A version without a small part removes only an item whose smallVersion is also
				// null. A version with one requires an equal smallVersion, so a plain version
				// never removes a patch item and the other way round.
				if (smallVersion == null) {
					if (item.getSmallVersion() == null) {
						histories.remove(i);
						log.debug("Remove contribution deploy history item :" + contributionName + " version " + item.getVersion());
						break;
					}
				} else {
					if (item.getSmallVersion() != null && item.getSmallVersion().equals(smallVersion)) {
						histories.remove(i);
						log.debug("Remove contribution deploy history item :" + contributionName + " version " + item.getVersion()
								+ "_" + item.getSmallVersion());
						break;
					}
				}
			}
		}
		String repositoryDir = SystemHelper.getInstance().getContributionsRepositoryDir(target, appName, isSystem);
		String historyFilepath = repositoryDir + "/" + contributionName + HISTORY_FILE_EXT;

		// Saved unconditionally, even when no item matched.
		saveFile(historyFilepath, history);
	}

	public static ContributionDeployHistoryItem[] listContributionDeployHistoryItems(String targetName, boolean isGroup,
			String appName, String contributionName) {

		ContributionDeployHistory history = findDeployHistory(targetName, isGroup, appName, contributionName);
		if (history == null) {
			// A missing history and an empty list both yield an empty array, never null, so
			// callers can iterate without checks.
			return new ContributionDeployHistoryItem[0];
		}

		List<ContributionDeployHistoryItem> list = history.getHistoryList();

		if (list == null || list.size() == 0) {
			return new ContributionDeployHistoryItem[0];
		}

		ContributionDeployHistoryItem[] arr = new ContributionDeployHistoryItem[list.size()];
		list.toArray(arr);
		return arr;
	}

	public static ContributionDeployHistoryItem[] findDeployHistoryItems(String targetName, boolean isGroup, String appName,
			ContributionModel contribution) {

		ContributionDeployHistory history = findDeployHistory(targetName, isGroup, appName, contribution.getName());

		if (history == null) {
			return new ContributionDeployHistoryItem[0];
		}

		List<ContributionDeployHistoryItem> list = history.getHistoryList();

		// Patch items are matched on "version_smallVersion", e.g. version "6.0" with smallVersion
		// "1" matches a current version of "6.0_1". Plain items are matched on version alone.
		List<ContributionDeployHistoryItem> foundList = new ArrayList<ContributionDeployHistoryItem>(5);
		for (ContributionDeployHistoryItem item : list) {
			if (item.isPatch()) {
				if (contribution.getCurrentVersion().equals(item.getVersion() + "_" + item.getSmallVersion())) {
					foundList.add(item);
				}
			} else {
				if (contribution.getCurrentVersion().equals(item.getVersion())) {
					foundList.add(item);
				}
			}
		}

		if (foundList.size() > 0) {
			ContributionDeployHistoryItem[] arr = new ContributionDeployHistoryItem[foundList.size()];
			foundList.toArray(arr);

			return arr;
		}

		return new ContributionDeployHistoryItem[0];
	}

	/**
	 * 
	 * 取最近一次的部署历史. 非补丁时查找最近的与部署件当前版本一致的历史； 补丁时查找最近的与已部署版本一致的历史.
	 * 
	 * @param targetName
	 * @param isGroup
	 * @param appName
	 * @param contribution
	 * @return
	 */
	public static ContributionDeployHistoryItem findLastDeployHistoryItem(String targetName, boolean isGroup, String appName,
			ContributionModel contribution) {

		// Returns null when the contribution is unregistered or has no history file; an unknown
		// target throws instead.
		ContributionDeployHistory history = findDeployHistory(targetName, isGroup, appName, contribution.getName());
		if (history == null) {
			return null;
		}

		List<ContributionDeployHistoryItem> list = history.getHistoryList();
		// For a non-patch contribution, the newest item whose version equals the contribution's
		// current version is returned, and patch items with that big version can match too.
		if (!contribution.isPatch()) {
			for (int i = list.size() - 1; i >= 0; i--) {
				ContributionDeployHistoryItem item = list.get(i);
				if (contribution.getCurrentVersion().equals(item.getVersion())) {
					return item;
				}
			}
		} else {
			// For a patch, the comparison is against the version currently recorded in deploy
			// info, not the version of the contribution passed in.
			TargetEnv target = DomainHelper.getTarget(targetName, isGroup);
			if (target == null) {
				return null;
			}
			ContributionModel deployedCon = DeployInfoManager.findContribution(target, appName, contribution.getName());
			if (deployedCon == null) {
				return null;
			}
			String currentVersion = deployedCon.getCurrentVersion();
			// 取最后一个与当前版本一致的历史
			for (int i = list.size() - 1; i >= 0; i--) {
				ContributionDeployHistoryItem item = list.get(i);
				// Items are keyed the same way as in findDeployHistoryItems: a patch item becomes
				// version_smallVersion and a plain item stays its version.
				if (currentVersion.equals(item.getVersion() + (item.isPatch() ? "_" + item.getSmallVersion() : ""))) {
					return item;
				}
			}

		}

		return null;
	}

	private static ContributionDeployHistory findDeployHistory(String targetName, boolean isGroup, String appName,
			String contributionName) {
		// Resolves the target by name and group flag, and throws rather than returning null, so
		// callers can treat null as "no history".
		TargetEnv target = DomainManager.getTarget(targetName, isGroup);
		if (target == null) {
			throw new ResourceNotFoundException("TargetEnv", targetName);
		}
		return findDeployHistory(target, appName, contributionName);
	}

	private static ContributionDeployHistory findDeployHistory(TargetEnv target, String appName, String contributionName) {
		ContributionModel con = DeployInfoManager.findContribution(target, appName, contributionName);
		if (con == null) {
			return null;
		}
		// The directory depends on the system flag stored in deploy info for this contribution.
		String historyFilePath = getHistoryFilePath(target, appName, contributionName, con.isSystem());
		File historyFile = new File(historyFilePath);
		ContributionDeployHistory history = null;
		if (historyFile.exists()) {
			history = loadFromFile(historyFilePath);
		}
		return history;
	}

	/**
	 * Fails with ResourceNotFoundException when the target name and group flag resolve to nothing.
	 */
	private static String getHistoryFilePath(String targetName, boolean isGroup, String appName, String contributionName,
			boolean isSystem) {
		TargetEnv target = DomainManager.getTarget(targetName, isGroup);
		if (target == null) {
			throw new ResourceNotFoundException("TargetEnv", targetName);
		}
		return getHistoryFilePath(target, appName, contributionName, isSystem);
	}

	/**
	 * Path format is repositoryDir + "/" + contributionName + ".history"; the slash is hard-coded.
	 */
	private static String getHistoryFilePath(TargetEnv target, String appName, String contributionName, boolean isSystem) {
		String repositoryDir = SystemHelper.getInstance().getContributionsRepositoryDir(target, appName, isSystem);
		return repositoryDir + "/" + contributionName + HISTORY_FILE_EXT;
	}

	/**
	 * A new XStream is configured on every call. allowTypes limits deserialization to the history
	 * and item classes, the aliases fix the element names, and the listed fields are written as
	 * attributes, so reading and writing must stay in step.
	 */
	private static XStream getXStream() {
		XStream xstream = new XStream(new DomDriver());
		xstream.allowTypes(new Class[] { ContributionDeployHistory.class, ContributionDeployHistoryItem.class });
		xstream.alias("DeployHistory", ContributionDeployHistory.class);
		xstream.alias("item", ContributionDeployHistoryItem.class);
		xstream.useAttributeFor("contributionName", String.class);
		xstream.useAttributeFor("deployTime", Date.class);
		xstream.useAttributeFor("exportTime", Date.class);
		xstream.useAttributeFor("version", String.class);
		xstream.useAttributeFor("isPatch", boolean.class);
		xstream.useAttributeFor("smallVersion", String.class);
		xstream.useAttributeFor("patchName", String.class);
		xstream.useAttributeFor("patchNo", String.class);
		xstream.useAttributeFor("patchDesc", String.class);

		xstream.registerConverter(new TimestampsConvertor());
		return xstream;
	}

	private static void saveFile(String filepath, ContributionDeployHistory history) {
		try {
			XStream xstream = getXStream();
			// XStream's toXML emits no declaration, so one naming UTF-8 is prepended to match the
			// encoding used for writing and for reading in loadFromFile.
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xstream.toXML(history);
			FileUtil.writeFile(xml, filepath, "UTF-8");
		} catch (Exception e) {
			// Any failure is logged and rethrown as ResourcePersistException carrying the path.
			log.error("Fails to write " + filepath + ". ", e);
			throw new ResourcePersistException("ContributionDeployHistory", filepath, null, e);
		}
	}

	private static ContributionDeployHistory loadFromFile(String filepath) {
		XStream xstream = getXStream();
		ContributionDeployHistory history = null;
		FileInputStream inputStream = null;
		InputStreamReader reader = null;
		try {
			inputStream = new FileInputStream(new File(filepath));
			// Decodes as UTF-8 to match what saveFile writes.
			reader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
			history = (ContributionDeployHistory) xstream.fromXML(reader);
			return history;
		} catch (Exception e) {
			// Parse or open failures become ResourceLoadException; the caller has already checked
			// that the file exists.
			throw new ResourceLoadException("ContributionDeployHistory", filepath, null, e);
		} finally {
			// Close errors are ignored. If opening failed, reader or inputStream is still null and
			// the resulting exception is swallowed by these empty catches.
			try {
				reader.close();
			} catch (Exception e) {

			}
			try {
				inputStream.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Sets a home-directory system property, initializes DomainManager (printing but ignoring
	 * failures), then appends a non-patch item dated now to a sample contribution's history on a
	 * non-group target.
	 */
	public static void main(String[] args) {
		System.setProperty("EOS_HOME", "f:\\primeton\\eosserver");

		try {
			DomainManager.init();
		} catch (Exception e) {
			e.printStackTrace();
		}

		ContributionDeployHistoryItem item = new ContributionDeployHistoryItem();
		item.setDeployTime(new Date());
		item.setExportTime(new Date());
		item.setVersion("6.0.0.0");
		item.setPatch(false);

		addDeployHistoryItem("localserver", false, "eos-default", "com.peldelia.eos.richweb", true, item);
	}
}
