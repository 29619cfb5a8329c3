/*
 * Static operations for the applications of a target, which is either one server or a group: name
 * validation, creation, zip import, deletion, sorted listing, zip and EAR/WAR export, and a status
 * check that decides whether a lifecycle action may run. Files under the server home are handled
 * by ApplicationBuilder, ConfigFileBuilder and ContributionBuilder, while registration records go
 * through DeployInfoManager. For a group target, creation and import first register a cloned model
 * on each member server and then register the original on the group itself. If a
 * SystemServiceException occurs during registration, the member registrations made so far are
 * restored. The class keeps no state besides its static logger.
 */
package com.peldelia.system.impl.deploy;

import com.allavan.system.ServerContext;
import com.allavan.system.TargetEnv;
import com.allavan.system.application.mbean.AppDataSourceModel;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.application.mbean.ContributionDeployModel;
import com.allavan.system.exception.DuplicatedResourceException;
import com.allavan.system.exception.IllegalOperationException;
import com.allavan.system.exception.InvalidResourceNameException;
import com.allavan.system.exception.ResourceCreateException;
import com.allavan.system.exception.ResourceDeleteException;
import com.allavan.system.exception.ResourceExportException;
import com.allavan.system.exception.ResourceImportException;
import com.allavan.system.exception.ResourceNotFoundException;
import com.allavan.system.exception.SystemServiceException;
import com.allavan.system.exception.ValidationException;
import com.allavan.system.group.mbean.GroupModel;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.ext.system.helper.SystemHelper;
import com.peldelia.ext.system.helper.zip.ZipEntryIncludeFilter;
import com.peldelia.ext.system.i18n.ResourceBundleHelper;
import com.peldelia.system.impl.helper.ApplicationBuilder;
import com.peldelia.system.impl.helper.ConfigFileBuilder;
import com.peldelia.system.impl.helper.ContributionBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ApplicationManager {
	private static Logger log = LogFactory.getLogger(ApplicationManager.class);

	/**
	 * Throws InvalidResourceNameException unless the name is 1 to 128 characters long, starts with
	 * a letter, contains no space or tab, does not end in .ear or .war, and uses only letters,
	 * digits, '_', '-' or '.' after the first character. For example, "shop-app_2.1" passes, while
	 * "2shop", "my app", "shop.WAR" and a 129-character name are rejected; a null name raises
	 * IllegalArgumentException instead.
	 */
	private static void checkAppName(String appName) {
		// The null check must come first, because every later test calls a method on appName.
		if (appName == null) {
			throw new IllegalArgumentException("appName argument is null");
		}
		if (appName.indexOf(" ") != -1 || appName.indexOf("\t") != -1) {
			throw new InvalidResourceNameException("application's name", appName, "can not contains space");
		}
		// An empty name passes the space test, so it fails here, and that also keeps charAt(0)
		// below from going out of range.
		if (appName.length() == 0) {
			throw new InvalidResourceNameException("application's name", appName, "length can not be zero");
		}
		if (appName.length() > 128) {
			throw new InvalidResourceNameException("application's name", appName, "length can not exceed 128");
		}
		if (!Character.isLetter(appName.charAt(0))) {
			throw new InvalidResourceNameException("application's name", appName, "must begin with a letter");
		}

		// Lowercasing first means suffixes such as ".Ear" or ".WAR" are rejected too.
		if (appName.toLowerCase().endsWith(".ear") || appName.toLowerCase().endsWith(".war")) {
			throw new InvalidResourceNameException("application's name", appName, "can not ends with .ear or .war");
		}
		boolean valid = true;
		// The loop starts at index 1 because the first character was already checked with
		// isLetter. The code test runs before isLetterOrDigit, so a letter such as 'é' is still
		// rejected even though Java counts it as a letter.
		for (int i = 1; i < appName.length(); i++) {
			char ch = appName.charAt(i);
			if (ch > 0x80) {
				valid = false;
				break;
			}
			if (!Character.isLetterOrDigit(ch) && !(ch == '_') && !(ch == '-') && !(ch == '.')) {
				valid = false;
				break;
			}
		}
		if (!valid) {
			throw new InvalidResourceNameException("application's name", appName, "Can not contains character other than letters,numbers,\"_\",\"_\" or \".\" ");
		}
	}

	/**
	 * Creates an application and registers it with the target. The steps are: validate the name,
	 * reject duplicates, create the repository directory, deploy the platform modules and record
	 * them in the deploy history, save or remove the datasource, and register the model.
	 */
	public static void createApplication(TargetEnv target, String appName,
			AppDataSourceModel datasource, String[] options) {
		checkAppName(appName);
		// The duplicate check ignores case, so an existing "Shop" blocks creating "shop".
		Boolean hasApp = DeployInfoManager.hasApplicationIgnorCase(target, appName);
		if (hasApp) {
			throw new DuplicatedResourceException("application", appName);
		}
		String eoshome = ServerContext.getInstance().getServerHome();

		ApplicationBuilder builder = ApplicationBuilder.getInstance(eoshome);
		try {
			builder.createAppRepositoryDir(target, appName);
		} catch (Exception e) {
			throw new ResourceCreateException("application", appName, "failed to create AppRepositoryDir.", e);
		}
		ApplicationModel app = new ApplicationModel(appName);

		ApplicationModel cloneApp = null;
		GroupModel group = null;
		// For a group, the clone is made right after construction, before app is handed to
		// deployPlatformModules. The cast to GroupModel is valid only when isGroup is true.
		if (target.isGroup()) {
			cloneApp = (ApplicationModel) app.clone();
			group = (GroupModel) target;
		}

		log.debug("Application " + appName + " has been added to  repository");

		List<ContributionDeployModel> deployedCons = ContributionManager.deployPlatformModules(target, app, options, true);

		log.debug("Added System Contributions for " + appName);

		ContributionDeployHistoryManager.addDeployHistoryItems(target, app.getName(), deployedCons);

		// When no datasource is given, the configuration entry named after the default JNDI
		// datasource is deleted instead of saved. Either failure is wrapped in
		// ResourceCreateException.
		if (null != datasource) {
			try {
				ConfigFileBuilder.getInstance(eoshome).saveAppDatasource(target, appName, datasource);
			} catch (Exception e) {
				throw new ResourceCreateException("application", appName, "failed to update application dataSource.", e);
			}
		} else {
			try {
				ConfigFileBuilder.getInstance(eoshome).deleteAppDatasource(target, appName, AppDataSourceModel.newDefaultJNDIInstance().getName());
			} catch (Exception e) {
				throw new ResourceCreateException("application", appName, "failed to deltete application dataSource.", e);
			}
		}

		// Counts the member servers registered so far, so that a failure restores only those
		// servers.
		int updataNo = 0;
		try {
			if (target.isGroup()) {
				for (ServerModel server : group.getServers()) {
					// A member that already holds an application of this name has its entry
					// updated rather than added a second time.
					if (DeployInfoManager.hasApplication(server, appName)) {
						DeployInfoManager.updateApplication(server,
								cloneApp);
					} else {
						DeployInfoManager.addApplication(server,
								cloneApp);
					}
					updataNo++;
				}
			}
			
			// The target's own record is added last, after every member of a group has been
			// handled.
			DeployInfoManager.addApplication(target,
					app);
		} catch (SystemServiceException e) {
			log.error(e);
			// Rollback walks group.getServers() by index, so it relies on that list keeping its
			// order. For example, if registration fails on the third of three members, updataNo is
			// 2 and servers 0 and 1 are restored. Only SystemServiceException triggers this; any
			// other exception propagates without restoring.
			if (target.isGroup()) {
				for (int i = 0; i < updataNo; i++) {
					DeployInfoManager.restoreApplication(group.getServers().get(i), appName);
				}
			}
			throw e;
		}

	}

	/**
	 * Convenience overload: true passes a new default JNDI datasource model and false passes null,
	 * which leads the main overload to delete the default datasource entry.
	 */
	public static void createApplication(TargetEnv target, String appName,
			boolean hasDefaultDS, String[] options) {

		AppDataSourceModel datasource;
		if (hasDefaultDS == false) {
			datasource = null;
		} else {
			datasource = AppDataSourceModel.newDefaultJNDIInstance();
		}
		createApplication(target, appName, datasource, options);
		return;
	}

	/**
	 * Creates a system-flagged application, always on the server named "localserver". This path
	 * skips checkAppName, datasource handling and group registration, but still deploys the
	 * platform modules and records their history.
	 */
	public static void createSystemApplication(String appName, String[] options) {
		ServerModel target = DomainManager.getServer("localserver");
		Boolean hasApp = DeployInfoManager.hasApplicationIgnorCase(target, appName);
		if (hasApp) {
			throw new DuplicatedResourceException("application", appName);
		}
		ApplicationModel app = new ApplicationModel(appName);
		app.setSystem(true);
		String eoshome = ServerContext.getInstance().getServerHome();
		ApplicationBuilder builder = ApplicationBuilder.getInstance(eoshome);
		try {
			builder.createAppRepositoryDir(target, appName);
		} catch (Exception e) {
			throw new ResourceCreateException("application", appName, "failed to create relate application file.", e);
		}

		log.debug("Application " + appName + " has been added to admin server's repository");
		List<ContributionDeployModel> deployedCons = ContributionManager.deployPlatformModules(target, app, options, true);
		ContributionDeployHistoryManager.addDeployHistoryItems(target, app.getName(), deployedCons);
		DeployInfoManager.addApplication(target, app);
	}

	/**
	 * Synchronized on the class, so two deletions never interleave, although other static methods
	 * of this class can run at the same time. Throws ResourceNotFoundException if the target does
	 * not hold the application.
	 */
	public synchronized static void deleteApplication(TargetEnv target, String appName) {
		Boolean hasApp = DeployInfoManager.hasApplication(target, appName);
		if (!hasApp) {
			throw new ResourceNotFoundException("target " + target + "'s application", appName);
		}
		ApplicationBuilder builder = ApplicationBuilder.getInstance(ServerContext.getInstance().getServerHome());
		try {
			// The repository directory is removed before the deployment record. A failure in
			// either step is wrapped as ResourceDeleteException.
			builder.removeAppRepositoryDir(target, appName);
			log.debug("Removed application's repository from AdminServer");
			
			DeployInfoManager.deleteApplication(target, appName);
		} catch (Exception e) {
			throw new ResourceDeleteException("application", appName, "failed to delete relate files", e);
		}
		
		// For a group, the entry is then removed from each member server. The first failure stops
		// the loop and is rethrown, so later members keep their entries.
		if (target.isGroup()) {
			GroupModel group = (GroupModel) target;
			for (ServerModel server : group.getServers()) {
				try {
					DeployInfoManager.deleteApplication(server, appName);
				} catch (Exception e) {
					throw new ResourceDeleteException("application", appName, "failed to delete relate files", e);
				}
			}
		}
	}

	/**
	 * The listing methods return arrays sorted in the natural order of ApplicationModel, and an
	 * empty array when nothing is found.
	 */
	public static ApplicationModel[] listApplications(boolean isDeepClone) {
		return getSortedApplications(DeployInfoManager.getRuntimeServerApplications(isDeepClone));
	}

	public static ApplicationModel[] listUserApplications(boolean isDeepClone) {
		return getSortedApplications(DeployInfoManager.getRuntimeServerUserApplications(isDeepClone));
	}

	public static ApplicationModel[] listApplications(TargetEnv target, boolean isDeepClone) {
		return getSortedApplications(DeployInfoManager.getApplications(target, isDeepClone));
	}

	public static ApplicationModel[] listApplications(TargetEnv target, boolean isSystem, boolean isDeepClone) {
		return getSortedApplications(DeployInfoManager.getApplications(target, isSystem, isDeepClone));
	}

	/**
	 * Keeps only applications for which hasWFContribution() is true. This removes entries from the
	 * list that DeployInfoManager returned.
	 */
	public static ApplicationModel[] listWFApplications(TargetEnv target, boolean isDeepClone) {
		List<ApplicationModel> apps = DeployInfoManager.getApplications(target, isDeepClone);

		if ((apps == null) || (apps.size() == 0)) {
			return new ApplicationModel[0];
		}

		// Iterating backwards means a removal never shifts an element that has not been visited
		// yet.
		for (int i = apps.size() - 1; i >= 0; i--) {
			ApplicationModel app = apps.get(i);
			if (!app.hasWFContribution()) {
				apps.remove(i);
			}
		}

		return getSortedApplications(apps);
	}

	public static ApplicationModel[] listWFApplications(boolean isDeepClone) {
		List<ApplicationModel> apps = DeployInfoManager.getRuntimeServerApplications(isDeepClone);

		if ((apps == null) || (apps.size() == 0)) {
			return new ApplicationModel[0];
		}

		for (int i = apps.size() - 1; i >= 0; i--) {
			ApplicationModel app = apps.get(i);
			if (!app.hasWFContribution()) {
				apps.remove(i);
			}
		}

		return getSortedApplications(apps);
	}

	/**
	 * A null or empty list gives a zero-length array, never null. Arrays.sort relies on
	 * ApplicationModel being Comparable.
	 */
	private static ApplicationModel[] getSortedApplications(List<ApplicationModel> apps) {
		if ((apps == null) || (apps.size() == 0)) {
			return new ApplicationModel[0];
		}
		ApplicationModel[] newarr = new ApplicationModel[apps.size()];
		apps.toArray(newarr);
		Arrays.sort(newarr);
		return newarr;
	}

	/**
	 * Looks up the application on the runtime server, whereas the overload below searches a given
	 * target.
	 */
	public static ApplicationModel findApplication(String appName) {
		return DeployInfoManager.findRuntimeServerApplication(appName);
	}

	public static ApplicationModel findApplication(TargetEnv target, String appName) {
		return DeployInfoManager.findApplication(target, appName);
	}

	public static void updateAppDeployStatus(TargetEnv target, String appName, int appStatus) {
		DeployInfoManager.updateApplicationDeployStatus(target, appName, appStatus);
	}

	/**
	 * Throws IllegalOperationException when the action code cannot run in the application's
	 * current deploy status. For non-group targets, several status and action pairs also require
	 * DomainManager to report the server as active; group targets skip those online checks.
	 */
	public static void validateAction(TargetEnv target, ApplicationModel app, int action) throws IllegalOperationException {
		// action codes: 1 deploy, 2 undeploy, 4 start, 5 stop, 6 restart, 7 sync
		switch (app.getDeployStatus()) {
		case -4:
			switch (action) {
			case 1:
				throw new IllegalOperationException("application management", "deploy", "application can not be deployed becuase it doesn't synchronized with repository.");
			case 7:
				if (!target.isGroup() && !DomainManager.isActiveServer(target.getName())) {
					throw new IllegalOperationException("application management", "sync", "application can not be synchronized becuase server " + target.getName() + " is not online.");
				}
				break;
			}
			break;
		// In this status every action listed in the comment above is rejected.
		case -3:
			switch (action) {
			case 1:
				throw new IllegalOperationException("application management", "deploy", "application can not be redeployed becuase it has been deleted.");
			case 2:
				throw new IllegalOperationException("application management", "undeploy", "application can not be undeployed becuase it has been deleted.");
			case 4:
				throw new IllegalOperationException("application management", "start", "application can not be started becuase it has been deleted.");
			case 5:
				throw new IllegalOperationException("application management", "stop", "application can not be stoped becuase it has been deleted.");
			case 6:
				throw new IllegalOperationException("application management", "restart", "application can not be restarted becuase it has been deleted.");
			case 7:
				throw new IllegalOperationException("application management", "sync", "application can not be synchronized becuase it has been deleted.");
			}
			break;
		case -2:
			switch (action) {
			case 1:
				throw new IllegalOperationException("application management", "deploy", "application can not be redeployed becuase it has been damaged during last undeploy failure.");
			case 2:
				if (!target.isGroup() && !DomainManager.isActiveServer(target.getName())) {
					throw new IllegalOperationException("application management", "undeploy", "application can not be undeployed becuase server " + target.getName() + " is not online.");
				}
				break;
			case 4:
				throw new IllegalOperationException("application management", "start", "application can not be started becuase it has been undeployed.");
			case 5:
				throw new IllegalOperationException("application management", "stop", "application can not be stoped becuase it has been undeployed.");
			case 6:
				throw new IllegalOperationException("application management", "restart", "application can not be restarted becuase it has been undeployed.");
			case 7:
				throw new IllegalOperationException("application management", "sync", "application can not be synchronized becuase it has been undeployed.");
			}
			break;
		case -1:
			switch (action) {
			case 1:
				if (!target.isGroup() && !DomainManager.isActiveServer(target.getName())) {
					throw new IllegalOperationException("application management", "deploy", "application can not be deployed becuase server " + target.getName() + " is not online.");
				}
				break;
			case 2:
				if (!target.isGroup() && !DomainManager.isActiveServer(target.getName())) {
					throw new IllegalOperationException("application management", "undeploy", "application can not be undeployed becuase server " + target.getName() + " is not online.");
				}
				break;
			case 4:
				throw new IllegalOperationException("application management", "start", "application can not be started becuase it has not been deployed successfully.");
			case 5:
				throw new IllegalOperationException("application management", "stop", "application can not be stoped becuase it has not been deployed successfully.");
			case 6:
				throw new IllegalOperationException("application management", "restart", "application can not be restarted becuase it has not been deployed successfully.");
			case 7:
				throw new IllegalOperationException("application management", "sync", "application can not be synchronized becuase it has not been deployed successfully.");
			}
			break;
		case 0:
			switch (action) {
			case 1:
				if (!target.isGroup() && !DomainManager.isActiveServer(target.getName())) {
					throw new IllegalOperationException("application management", "deploy", "application can not be deployed becuase server " + target.getName() + " is not online.");
				}
				break;
			// With deploy status 0, undeploy is always refused for a single server. For a group,
			// it is refused only when the application is not started.
			case 2:
				if (!target.isGroup()) {
					throw new IllegalOperationException("application management", "undeploy", "application can not be undeployed becuase it has not been deployed.");
				}
				if (!app.isStarted()) {
					throw new IllegalOperationException("application management", "undeploy", "application can not be undeployed becuase it has not been deployed.");
				}
				break;
			case 4:
				if (app.isStarted()) {
					throw new IllegalOperationException("application management", "start", "application can not be started becuase it has been started.");
				}
				break;
			case 5:
				if (!app.isStarted()) {
					throw new IllegalOperationException("application management", "stop", "application can not be stoped becuase it has not been started.");
				}
				break;
			case 6:
				if (!app.isStarted()) {
					throw new IllegalOperationException("application management", "restart", "application can not be restarted becuase it has not been started.");
				}
				break;
			case 7:
				if (!target.isGroup()) {
					throw new IllegalOperationException("application management", "sync", "application can not be synchronized becuase it has not been deployed.");
				}
				break;
			}
			break;
		// In this status, deploy is always refused. For a group target, the other actions pass
		// without any checks.
		case 1:
			switch (action) {
			case 1:
				throw new IllegalOperationException("application management", "deploy", "application can not be deployed becuase it has already been deployed.");
			case 2:
				if (!target.isGroup()) {
					if (!DomainManager.isActiveServer(target.getName())) {
						throw new IllegalOperationException("application management", "undeploy", "application can not be undeployed becuase server " + target.getName() + " is not online.");
					}
					if (app.isStarted()) {
						throw new IllegalOperationException("application management", "undeploy", "application can not be undeployed becuase it has already been started.");
					}
				}
				break;
			case 4:
				if (!target.isGroup()) {
					if (!DomainManager.isActiveServer(target.getName())) {
						throw new IllegalOperationException("application management", "start", "application can not be started becuase server " + target.getName() + " is not online.");
					}
					if (app.isStarted()) {
						throw new IllegalOperationException("application management", "start", "application can not be started becuase it has already been started.");
					}
				}
				break;
			case 5:
				if (!target.isGroup()) {
					if (!DomainManager.isActiveServer(target.getName())) {
						throw new IllegalOperationException("application management", "stop", "application can not be stoped becuase server " + target.getName() + " is not online.");
					}
					if (!app.isStarted()) {
						throw new IllegalOperationException("application management", "stop", "application can not be stoped becuase it has not been started.");
					}
				}
				break;
			case 6:
				if (!target.isGroup()) {
					if (!DomainManager.isActiveServer(target.getName())) {
						throw new IllegalOperationException("application management", "restart", "application can not be restarted becuase server " + target.getName() + " is not online.");
					}
					if (!app.isStarted()) {
						throw new IllegalOperationException("application management", "restart", "application can not be restarted becuase it has not been started.");
					}
				}
				break;
			case 7:
				if (!target.isGroup() && !DomainManager.isActiveServer(target.getName())) {
					throw new IllegalOperationException("application management", "undeploy", "application can not be synchronized becuase server " + target.getName() + " is not online.");
				}
				break;
			}
			break;
		// Only sync is refused here; every other action passes.
		case 3:
			switch (action) {
			case 7:
				throw new IllegalOperationException("application management", "sync", "application can not be synchronized becuase it has been undeployed.");
			}
			break;
		case 4:
			switch (action) {
			case 1:
				throw new IllegalOperationException("application management", "deploy", "application can not be deployed becuase it doesn't synchronized with repository.");
			case 7:
				if (!target.isGroup() && !DomainManager.isActiveServer(target.getName())) {
					throw new IllegalOperationException("application management", "sync", "application can not be synchronized becuase server " + target.getName() + " is not online.");
				}
				break;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Packs the application's repository into "<appName>.zip" under toDir and returns the path
	 * given by the builder. Any failure is wrapped as ResourceExportException.
	 */
	public static String exportApplication(TargetEnv target, String appName,
			String toDir) {
		String eoshome = ServerContext.getInstance().getServerHome();
		ApplicationBuilder builder = ApplicationBuilder.getInstance(eoshome);
		ApplicationModel app = DeployInfoManager.findApplication(target, appName);
		try {
			return builder.exportAppToZip(target, app, toDir, appName + ".zip");
		} catch (Exception e) {
			throw new ResourceExportException("application", appName + " of " + target, "failed to pack application derectory.", e);
		}
	}

	/**
	 * Builds a deployable archive in a temporary directory and returns its path. The steps are:
	 * create the base EAR or WAR skeleton, copy eos-web files into the web directory, deploy all
	 * contributions into it, and pack it as a WAR for tomcat targets or an EAR otherwise.
	 */
	public static String exportEar(TargetEnv target, String appName, String toDir) {
		SystemHelper helper = SystemHelper.getInstance();
		ServerContext context = ServerContext.getInstance();

		// The millisecond timestamp suffix gives each export its own scratch directory under the
		// system temp dir.
		String tmpDir = helper.getTempDir() + "/tmpear" + System.currentTimeMillis();
		String tmpHomeDir = tmpDir + "/eosserver";

		FileHelper.mkdir(tmpHomeDir);
		String toFilePath = null;

		ContributionBuilder builder = ContributionBuilder.getInstance(context.getServerHome());
		String tmpEarDir = null;

		// The two early failure paths delete tmpDir themselves, because the finally block further
		// down only covers the packing step.
		try {
			tmpEarDir = builder.createBaseEarOrWar(tmpDir, target.getType(), target.getVersion(), appName);
		} catch (Exception e) {
			SystemServiceException e2 = new ResourceExportException("ear", appName, "Fails to create base ear or war.", e);

			FileHelper.rmdirCascade(tmpDir);
			throw e2;
		}

		String warDir = null;
		// For tomcat the skeleton directory is the web application itself; for other types the web
		// module sits inside the EAR as "<appName>.war".
		if (target.getType().equals("tomcat")) {
			warDir = tmpEarDir;
		} else {
			warDir = tmpEarDir + "/" + appName + ".war";
		}

		// Web resources from the repository's eos-web folder are copied only if that folder
		// exists.
		String eosWebDir = helper.getAppRepositoryDir(target, appName) + "/repositories/eos-web";
		if (new File(eosWebDir).exists()) {
			FileHelper.copyAllFilesToDir(eosWebDir, warDir, true);
		}
		FileHelper.mkdir(tmpHomeDir + "/working");

		ApplicationModel app = DeployInfoManager.findApplication(target, appName);
		String appHome = helper.getAppRepositoryDir(target, appName);
		log.debug("Deploy contributions of " + appName);
		try {
			builder.deployAllContributionsToWorkingDir(tmpHomeDir, app, appHome, warDir);
		} catch (Exception e) {
			SystemServiceException e2 = new ResourceExportException("ear", appName, "Fails to deploy all contributions to working dir.", e);

			FileHelper.rmdirCascade(tmpDir);
			throw e2;
		}

		// The finally block removes the scratch directory whether packing succeeds or fails, so
		// the archive in toDir is the only result left.
		try {
			if (target.getType().equals("tomcat")) {
				toFilePath = builder.createWarFile(toDir, tmpEarDir, appName);
			} else {
				toFilePath = builder.createEarFile(toDir, tmpEarDir, appName);
			}

		} catch (Exception e) {
			SystemServiceException e2 = new ResourceExportException("ear", appName, "Fails to pack ear to " + toDir, e);
			throw e2;
		} finally {
			FileHelper.rmdirCascade(tmpDir);
		}

		return toFilePath;
	}

	/**
	 * Imports an exported application zip into the target's repository and registers it, in the
	 * same way as createApplication but without running checkAppName.
	 */
	public static void importApplication(TargetEnv target, String appZipPath) {
		String eoshome = ServerContext.getInstance().getServerHome();
		ApplicationBuilder builder = ApplicationBuilder.getInstance(eoshome);

		String appName = "";
		// checkAppZip yields the application name, or null when the zip is not an application
		// export. Any Throwable it raises is reported as a damaged zip.
		try {
			appName = ApplicationBuilder.checkAppZip(appZipPath);
		} catch (Throwable e) {
			throw new ValidationException(ResourceBundleHelper.getMessage("DAMAGED_ZIP_FILE"));
		}

		if (appName == null) {
			throw new ValidationException(ResourceBundleHelper.getMessage("INVALID_APP_EXPORT_ZIP"));
		}

		Boolean hasApp = DeployInfoManager.hasApplicationIgnorCase(target, appName);
		if (hasApp) {
			throw new DuplicatedResourceException("application", appName);
		}
		try {
			builder.unpackAppZipToRepository(target, appZipPath);
		} catch (Exception e) {
			throw new ResourceImportException("application", appName + " of " + target, "failed to unpack application Zip to derectory.", e);
		}

		ApplicationModel app = null;
		String apptmpPath = "";
		try {
			// Only deploy.xml is extracted into a timestamped temp directory, so that the exported
			// model can be read from it.
			apptmpPath = SystemHelper.getInstance().getTempDir() + "/" + appName + System.currentTimeMillis();

			FileHelper.extractFromZipToDir(appZipPath, apptmpPath, new ZipEntryIncludeFilter("/", "deploy.xml"));

			TargetDeployInfo targetInfo = DeployInfoManager.loadTargetDeployInfo(apptmpPath + "/deploy.xml");
			app = targetInfo.getApplication(appName);

			// Runtime fields are reset, so the imported application counts as newly created, not
			// started and at deploy status 0.
			app.setConfigTime(0L);
			app.setCreateTime(System.currentTimeMillis());
			app.setStartupTime(null);
			app.setStopTime(null);
			app.setStarted(false);
			app.setDeployStatus(0);

		} catch (Exception e) {
			throw new ResourceImportException(target.toString(), appName, "failed to get application infomation.", e);
		} finally {
			// The temp directory is removed even when deploy.xml cannot be read or the application
			// is missing from it.
			FileHelper.rmdirCascade(apptmpPath);
		}

		ApplicationModel cloneApp = null;
		GroupModel group = null;
		String configRepositoryDir = SystemHelper.getInstance().getAppConfigRepositoryDir(target, appName);

		// For a group, any user-local-config.xml in the config repository is deleted. For a single
		// server, copyAndReplaceConfigFile is run on that directory instead.
		if (target.isGroup()) {
			cloneApp = (ApplicationModel) app.clone();
			group = (GroupModel) target;

			String filePath = configRepositoryDir + "/" + "user-local-config.xml";
			if (new File(filePath).exists()) {
				new File(filePath).delete();
			}
		} else {
			try {

				builder.copyAndReplaceConfigFile(configRepositoryDir, appName);
			} catch (Exception e) {
				throw new ResourceImportException(target.toString(), appName, "failed to copy and replay user-local-config.xml file.", e);
			}
		}

		// The same member registration and index-based rollback as in createApplication, except
		// that the error is not logged here.
		int updataNo = 0;
		try {
			if (target.isGroup()) {
				for (ServerModel server : group.getServers()) {
					if (DeployInfoManager.hasApplication(server, appName)) {
						DeployInfoManager.updateApplication(server, cloneApp);
					} else {
						DeployInfoManager.addApplication(server, cloneApp);
					}
					updataNo++;
				}
			}

			DeployInfoManager.addApplication(target, app);
		} catch (SystemServiceException e) {
			if (target.isGroup()) {
				for (int i = 0; i < updataNo; i++) {
					DeployInfoManager.restoreApplication(group.getServers().get(i), appName);
				}
			}
			throw e;
		}
	}

	public static boolean isAppStarted(String appName) {
		// Reads the started flag from the actual runtime server record, not from a target's
		// deployment info.
		ApplicationModel app = DeployInfoManager.findActualRuntimeServerApplication(appName);
		return app.isStarted();
	}
}
