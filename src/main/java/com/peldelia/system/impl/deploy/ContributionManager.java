package com.peldelia.system.impl.deploy;

import com.allavan.system.ServerContext;
import com.allavan.system.TargetEnv;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.application.mbean.ContributionDeployModel;
import com.allavan.system.application.mbean.ContributionModel;
import com.allavan.system.exception.ContributionDeployException;
import com.allavan.system.exception.ContributionSwitchException;
import com.allavan.system.exception.ContributionUndeployException;
import com.allavan.system.exception.IllegalOperationException;
import com.allavan.system.exception.ResourceNotFoundException;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.system.config.Module;
import com.peldelia.ext.system.config.OptionsConfig;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.ext.system.helper.StringHelper;
import com.peldelia.ext.system.helper.SystemHelper;
import com.peldelia.ext.system.i18n.ResourceBundleHelper;
import com.peldelia.system.impl.helper.ContributionBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Manifest;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * Holds no instance state: every member is static and the only field is the shared logger.
 */
public class ContributionManager {

    private static Logger log = LogFactory.getLogger(ContributionManager.class);

    /**
     * 将发布文件内的Contribution部署到指定目标服务器上的应用，并返回实际部署的Contribution
     * 
     * @param target
     *            目标服务器
     * @param appName
     *            目标应用名称
     * @param deployFilePath
     *            发布文件地址
     * @param overwriteConfig
     *            此操作的Contribution是否进行覆盖配置（最终由ContributionDeployModel的isOverwriteConfig字段决定）
     * @param isPatch
     *            此操作的Contribution是否是补丁（最终由ContributionDeployModel的CurrentVersion字段决定）
     * @param isSystem
     *            此操作的Contribution是否是系统Contribution
     * @return 通过校验的模块（在部署文件中）列表
     */
    public synchronized static List<ContributionDeployModel> deployContributions(TargetEnv target,
                                                                                 String appName,
                                                                                 String deployFilePath,
                                                                                 boolean isSystem,
                                                                                 boolean isPatch,
                                                                                 boolean overwriteConfig) {
        // Passes a null module name, so the validated contributions keep whatever module name
        // their candidates carry. The arguments are positional: isSystem, then isPatch, then
        // overwriteConfig.
        return deployContributions(target,
                                   appName,
                                   null,
                                   deployFilePath,
                                   isSystem,
                                   isPatch,
                                   overwriteConfig);
    }

    /**
     * 将发布文件内的Contribution部署到指定目标服务器上的应用，并返回实际部署的Contribution
     * 
     * @param target
     *            目标服务器
     * @param appName
     *            目标应用名称
     * @param moduleName
     *            设置到待部署Contribution上的模块名称，可为空
     * @param deployFilePath
     *            发布文件地址
     * @param overwriteConfig
     *            此操作的Contribution是否进行覆盖配置（最终由ContributionDeployModel的isOverwriteConfig字段决定）
     * @param isPatch
     *            此操作的Contribution是否是补丁（最终由ContributionDeployModel的CurrentVersion字段决定）
     * @param isSystem
     *            此操作的Contribution是否是系统Contribution
     * @return 通过校验的模块（在部署文件中）列表
     */
    public synchronized static List<ContributionDeployModel> deployContributions(TargetEnv target,
                                                                                 String appName,
                                                                                 String moduleName,
                                                                                 String deployFilePath,
                                                                                 boolean isSystem,
                                                                                 boolean isPatch,
                                                                                 boolean overwriteConfig) {

        // The application must exist before the deploy file is read; otherwise
        // ResourceNotFoundException is thrown and nothing on disk or in history changes.
        ApplicationModel app = ApplicationManager.findApplication(target, appName);
        if (app == null) {
            throw new ResourceNotFoundException("application on " + target, appName);
        }
        // These candidates carry the flags the caller asked for. Validation below reads each
        // matching jar's manifest and builds fresh models, copying only the system, patch,
        // overwrite-config, deploy-time and module-name values from these candidates.
        List<ContributionDeployModel> consToDeploy = ContributionBuilder.listAllContributionsInFile(deployFilePath,
                                                                                                    isSystem,
                                                                                                    isPatch,
                                                                                                    overwriteConfig);

        // The builder is resolved from the server home directory and does the file work: reading
        // manifests, listing versions and copying jars into the repository.
        ContributionBuilder builder = ContributionBuilder.getInstance(ServerContext.getInstance()
                                                                                   .getServerHome());
        // Returns only the candidates that matched a jar in the file and passed the name, version
        // and dependency checks. A failed check raises IllegalOperationException, so the
        // persistence and history steps below are not reached.
        List<ContributionDeployModel> validCons = deployContributionsLocal(builder,
                                                               target,
                                                               app,
                                                               moduleName,
                                                               deployFilePath,
                                                               consToDeploy,
                                                               isSystem,
                                                               isPatch);
        // 更新信息
        DeployInfoManager.updateApplication(target, app);
        // History entries are written for the deployed subset only, after deployContributionsLocal
        // has removed the history items they replace.
        ContributionDeployHistoryManager.addDeployHistoryItems(target, app.getName(), validCons);
        return validCons;

    }


    /**
     * 部署发布文件中给定的contributions并更新应用信息
     * @param target
     * @param appName
     * @param moduleName
     * @param deployFilePath
     * @param contributions
     * @param isSystem
     * @param isPatch
     * @return 实际部署的contributions
     */
    public synchronized static List<ContributionDeployModel> deployContributions(TargetEnv target,
                                                                                  String appName,
                                                                                  String moduleName,
                                                                                  String deployFilePath,
                                                                                  ContributionDeployModel[] contributions,
                                                                                  boolean isSystem,
                                                                                  boolean isPatch) {

       // Same flow as the overload that reads its candidates from the file, except that the caller
       // supplies the candidate models, so overwriteConfig comes from each model rather than from
       // a parameter.
       ApplicationModel app = ApplicationManager.findApplication(target, appName);
       if (app == null) {
           throw new ResourceNotFoundException("application on " + target, appName);
       }

       ContributionBuilder builder = ContributionBuilder.getInstance(ServerContext.getInstance()
                                                                                  .getServerHome());
       // Copies the array into a list because deployContributionsLocal works on a List; the
       // caller's array itself is not modified.
       List<ContributionDeployModel> newlist = new ArrayList<ContributionDeployModel>(contributions.length);
       for (int i = 0; i < contributions.length; i++) {
           newlist.add(contributions[i]);
       }
       // A non-blank moduleName overrides the module name of every validated contribution; a null
       // or blank one leaves them as they are.
       List<ContributionDeployModel> validCons = deployContributionsLocal(builder,
                                                              target,
                                                              app,
                                                              moduleName,
                                                              deployFilePath,
                                                              newlist,
                                                              isSystem,
                                                              isPatch);
       // 更新信息
       DeployInfoManager.updateApplication(target, app);
       ContributionDeployHistoryManager.addDeployHistoryItems(target, app.getName(), validCons);
       return validCons;
    }

    /**
     * 部署发布文件中的所有contributions
     * @param builder
     * @param target
     * @param app 要部署到的应用对象
     * @param deployFilePath 部署的文件路径
     * @param isSystem
     * @param isPatch
     * @param moduleName 模块名称
     * @return  符合部署条件的contributions(过滤掉不符合部署规则的文件)
     */
    private static List<ContributionDeployModel> deployContributionsLocal(ContributionBuilder builder,
                                                              TargetEnv target,
                                                              ApplicationModel app,
                                                              String deployFilePath,
                                                              boolean isSystem,
                                                              boolean isPatch,
                                                              String moduleName) {

        // 覆盖配置固定为true，从发布文件中重新获取contribution列表
        List<ContributionDeployModel> list = ContributionBuilder.listAllContributionsInFile(deployFilePath,
                                                                    isSystem,
                                                                    isPatch,
                                                                    true,
                                                                    moduleName);

        // Called by deploySystemContributionsLocal once per ecd path. Java tells it apart from the
        // list-taking overload by parameter types (String, boolean, boolean, String here, versus
        // String, String, List, ... there). moduleName is used twice: by the builder when listing,
        // and again to overwrite each validated contribution's module name. Neither overload
        // persists the application or writes history.
        return deployContributionsLocal(builder,target,app,moduleName,deployFilePath,list,isSystem,isPatch);
    }

    /**
     * 校验并部署contributions，并在部署前清理旧的jar包和发布历史：
     * 如果部署的是某个Contribution的正常版本，且与已部署版本的主版本相同：
     * 1，删除该主版本的Contribution主包和补丁包 2，删除该主版本的所有发布历史
     * 如果部署的是某个Contribution补丁：
     * 1，删除主版本相同、补丁版本不低于当前补丁版本的补丁包及其发布历史
     */
    private static List<ContributionDeployModel> deployContributionsLocal(ContributionBuilder builder,
                                                              TargetEnv target,
                                                              ApplicationModel app,
                                                              String moduleName,
                                                              String deployFilePath,
                                                              List<ContributionDeployModel> contributions,
                                                              boolean isSystem,
                                                              boolean isPatch) {
        // Starts empty, so that when no candidates are given the repository step below still runs
        // with an empty list and the application model is left unchanged.
        List<ContributionDeployModel> validCons = new ArrayList<ContributionDeployModel>(0);// 最终发布的模块列表

        if (contributions.size() > 0) {
            try {
                log.debug("Begin to validate contributions to deploy in zip file");
                // Any exception from validation, including an unreadable zip, is rethrown as
                // IllegalOperationException carrying only its message. This happens before any jar
                // or history item is touched.
                validCons = validateDeployedContributionsInFile(app,
                                                                builder,
                                                                deployFilePath,
                                                                contributions,
                                                                isSystem,
                                                                isPatch);
                log.debug("Finished validating contributions to deploy in zip file");
            } catch (Exception e) {
                throw new IllegalOperationException("contribution management",
                                                    "deploy contribution or patch",
                                                    e.getMessage());
            }

            // Cleanup runs per contribution and before any jar is copied, so old jars that the new
            // version replaces are gone before the copy step writes its files.
            for (ContributionDeployModel con : validCons) {
                // 指定了模块名时，统一设置到待部署的contribution上
                if (moduleName != null && moduleName.trim().length() > 0) {
                    con.setModuleName(moduleName);
                }

                // During validation, a patch's current version was already rewritten to the next
                // patch version after the deployed one, so bigVersion below is derived from that
                // new version.
                if (con.isPatch()) {// 待部署的是一个补丁

                    String bigVersion = ContributionBuilder.getBigVersion(con.getCurrentVersion());

                      // 对于补丁类型的ContributionModel，将所有主版本相同、补丁版本不低于当前补丁版本的删除

                    String[] allVersions = listContributionVersions(target,
                                                                    app.getName(),
                                                                    con.getName());

                    // listContributionVersions would throw for a contribution that is not in the
                    // application, but validation already rejects patches for undeployed
                    // contributions. With a single listed version there are no patch jars to
                    // prune.
                    if (allVersions.length == 1) {// 只有一个版本，无需删除旧补丁
                        continue;
                    }
                    // The prefix test needs the underscore directly after the main version: with
                    // bigVersion "2.1", both "2.1_1" and "2.1_4" start with "2.1_" but "2.10_1"
                    // does not. The second test is a plain String.compareTo against the new patch
                    // version, so ordering is character by character.
                    for (int i = 0; i < allVersions.length; i++) {// 删除所有主版本号相同、补丁版本不低于当前补丁版本的jar
                        if (allVersions[i].startsWith(bigVersion + "_")
                                && allVersions[i].compareTo(con.getCurrentVersion()) >= 0) {
                            // The repository directory is chosen by the contribution's system
                            // flag.
                            String repositoryDir = SystemHelper.getInstance()
                                    .getContributionsRepositoryDir(target,
                                                                   app.getName(),
                                                                   con.isSystem());
                            // Repository jars are named name_version.jar, the same scheme
                            // switchToVersion uses to read a manifest.
                            String oldPatchPath = con.getName() + "_" + allVersions[i] + ".jar";
                            // The boolean result of File.delete is not checked, so a missing jar
                            // does not stop the history removal that follows.
                            log.debug("To deploy patch " + con.getName() + "_"
                                    + con.getCurrentVersion() + ", the old version's jar "
                                    + oldPatchPath + " will be deleted.");
                            (new File(repositoryDir + "/" + oldPatchPath)).delete();

                            // 删除该补丁版本的发布历史项
                            ContributionDeployHistoryManager.removeDeployHistoryItem(target,
                                                                         app.getName(),
                                                                         con.getName(),
                                                                         con.isSystem(),
                                                                         allVersions[i]);
                        }
                    }

                } else {// 待部署的是contribution的正常版本
                    // For a normal version, the currently deployed model of the same name decides
                    // what must be cleared.
                    ContributionModel deployedCon = app.getContribution(con.getName());
                    if (deployedCon == null) {// 首次部署,不必删除什么版本
                        continue;
                    }
                    // bigVersion is derived from the deployed version, which may itself be one of
                    // that main version's patches.
                    String bigVersion = ContributionBuilder
                            .getBigVersion(deployedCon.getCurrentVersion());

                    // Redeploying the same main version. If getBigVersion of the deployed version
                    // gives "2.1" and the incoming version is "2.1", then name_2.1.jar, every
                    // name_2.1_*.jar and all history of 2.1 are removed. An incoming "2.2" leaves
                    // the existing jars in place and only drops any history item already recorded
                    // for "2.2".
                    if (con.getCurrentVersion().equals(bigVersion)) {
                        String repositoryDir = SystemHelper.getInstance()
                                .getContributionsRepositoryDir(target,
                                                               app.getName(),
                                                               con.isSystem());
                        log.debug("Found the conflict version of contribution " + con.getName()
                                + "(" + bigVersion + "), "
                                + "the old versions' jars (" + con.getName() + "_" + bigVersion
                                + ".jar" + "," + con.getName() + "_" + bigVersion + "_*.jar" + ")"
                                + " will be removed from " + repositoryDir
                                + " when deploying new one.");
                        // The second pattern has a * for the patch suffix, so the patch jars of
                        // this main version are removed along with the main jar.
                        FileHelper.removeFiles(repositoryDir, con.getName() + "_" + bigVersion
                                + ".jar");
                        FileHelper.removeFiles(repositoryDir, con.getName() + "_" + bigVersion
                                + "_*.jar");

                        // 删除该主版本的所有发布历史
                        ContributionDeployHistoryManager.removeAllDeployHistoryItemsOfBigVersion(target,
                                                                                     app.getName(),
                                                                                     con);
                    } else {
                        // 删除当前版本的发布历史
                        ContributionDeployHistoryManager.removeDeployHistoryItem(target,
                                                                     app.getName(),
                                                                     con.getName(),
                                                                     con.isSystem(),
                                                                     con.getCurrentVersion());
                    }
                }
            }
        }

        // 将contributions部署到仓库目录，并加入应用
        try {
            // Runs even when nothing validated, in which case the builder receives an empty list.
            // A failure is wrapped in ContributionDeployException, and the jars and history items
            // removed above are not restored.
            builder.deployContributionsToRepository(target,
                                                    app.getName(),
                                                    isSystem,
                                                    deployFilePath,
                                                    validCons);
        } catch (Exception e) {
            throw new ContributionDeployException(target.toString(), app.getName(),
                    null, "Fails to deploy contributions to repository directory.", e);
        }
        // The model changes only after the jars are in the repository, so a failed copy leaves the
        // application's contribution list as it was.
        if (validCons.size() > 0) {
            app.addContributions(validCons);
        }

        return validCons;
    }

    /**
     * 部署平台模块的contributions
     * 
     * @param target
     * @param appName
     * @param moduleNames
     * @return List<ContributionDeployModel> 实际被部署的contribution列表
     */
    public synchronized static List<ContributionDeployModel> deployPlatformModules(TargetEnv target,
                                                                                   String appName,
                                                                                   String[] moduleNames) {
        // Resolves the application itself and passes false, so required modules are not added. It
        // then persists the application and records history, which the ApplicationModel overload
        // leaves to its caller.
        ApplicationModel app = ApplicationManager.findApplication(target, appName);
        if (app == null) {
            throw new ResourceNotFoundException("application on " + target, appName);
        }

        List<ContributionDeployModel> cons = deployPlatformModules(target,
                                                                   app,
                                                                   moduleNames,
                                                                   false);
        // 更新信息
        DeployInfoManager.updateApplication(target, app);
        ContributionDeployHistoryManager.addDeployHistoryItems(target, app.getName(), cons);
        return cons;
    }

    /**
     * 部署平台模块的contributions
     * 
     * @param target
     * @param app
     * @param moduleNames
     * @param deployRequiredModules 是否同时部署尚未部署的必需模块
     * @return List<ContributionDeployModel> 实际被部署的contribution列表
     */
    public synchronized static List<ContributionDeployModel> deployPlatformModules(TargetEnv target,
                                                                                   ApplicationModel app,
                                                                                   String[] moduleNames,
                                                                                   boolean deployRequiredModules) {
        // This overload neither persists the application nor writes history; a caller must call
        // DeployInfoManager.updateApplication itself for the changes to be stored.
        return deploySystemContributionsLocal(target, app, moduleNames, deployRequiredModules);
    }
    
    /**
     * 部署平台模块的contributions
     * 
     * @param target
     * @param app
     * @param options
     * @param deployRequiredModules
     * @return List<ContributionDeployModel> 实际被部署的contribution列表
     */
    private synchronized static List<ContributionDeployModel> deploySystemContributionsLocal(TargetEnv target,
                                                                                             ApplicationModel app,
                                                                                             String[] options,
                                                                                             boolean deployRequiredModules) {

        ContributionBuilder builder = ContributionBuilder.getInstance(ServerContext.getInstance()
                .getServerHome());

        // Order matters: missing required modules come first, then the explicit ones, and their
        // contributions are deployed in that order.
        List<Module> allDeployModules = new ArrayList<Module>();

        OptionsConfig mdConf = OptionsConfig.getInstance();

        
        if (deployRequiredModules) {// 首先添加尚未部署的必需模块
            
            // Required modules are those the options config lists for the application's system
            // flag; modules the application already has, checked by getName(), are left out.
            List<Module> requiredModules = mdConf.getRequiredModules(app.isSystem());
            for (Module md : requiredModules) {
                if (!app.hasModule(md.getName())) {
                    allDeployModules.add(md);
                }
            }        
        }
        
        // 其次是待部署的显式模块
        if (options != null) {
            // Each option is looked up as a module. Unknown ones are logged and skipped. A module
            // already in the list, found through equals (for example a required module also passed
            // explicitly), is not added a second time.
            for (String option : options) {
                Module md = mdConf.findModule(option);
                if (md == null) {
                    log.error("Platform module " + option + " not found!");
                    continue;
                } else {// 重复的模块不再添加
                    if (!allDeployModules.contains(md)) {
                        allDeployModules.add(md);
                    }
                }
            }
        }

        List<ContributionDeployModel> deployedCons = new ArrayList<ContributionDeployModel>(5);

        for (Module md : allDeployModules) {
            if (md == null) {
                continue;
            }

            List<String> ecdPaths = new ArrayList<String>();

            // 获得模块的ecd文件路径
            ecdPaths.addAll(builder.findEcdPathsOfModules(new String[] { md.getName() }, app.isSystem()));

            // Each ecd file is deployed with isPatch false, overwrite-config true and the module's
            // unique name stamped on its contributions.
            for (String ecdPath : ecdPaths) {
                // 根据md的contributionType决定是否是系统模块的contribution
                deployedCons.addAll(deployContributionsLocal(builder,
                                                             target,
                                                             app,
                                                             ecdPath,
                                                             md.getContributionType().equals("system"),
                                                             false,
                                                             md.getUniqueName()));
            }
        }
        // A failure on one ecd path throws and ends the loop; contributions already deployed from
        // earlier paths stay in the in-memory model.
        return deployedCons;
    }

    /**
     * 取得需要被发布的Contribution的最新版本号 如果这些Contribution已经发布到服务器上，则比对最新版本号和待发布版本号，如果待发布的版本号新于或等于已有的版本号，则成功。否则抛出异常
     * 如果是发布的是某个Contribution的补丁，如果对应的Contribution没有被发布则不能发布，如果待发布的补丁版本和现有的版本不匹配则抛出异常，
     * 否则返回可以发布的Contribution列表，其currentVersion为现有版本号的下一个版本号
     * 
     * @param app
     * @param builder
     * @param deployFilePath
     * @param contributions
     * @param isSystem
     * @param isPatch
     * @return 可以发布的Contribution列表
     * @throws Exception
     */
    private static List<ContributionDeployModel> validateDeployedContributionsInFile(ApplicationModel app,
                                                                         ContributionBuilder builder,
                                                                         String deployFilePath,
                                                                         List<ContributionDeployModel> contributions,
                                                                         boolean isSystem,
                                                                         boolean isPatch) throws Exception {

        // An empty or null candidate list returns a new empty list without opening the file.
        if (contributions == null || contributions.size() == 0) {
            return new ArrayList<ContributionDeployModel>(0);
        } else {
            List<ContributionDeployModel> validCons = new ArrayList<ContributionDeployModel>();

            ZipFile zipfile = null;
            try {
                // Entry names are decoded as UTF-8. The file is closed explicitly before each
                // throw below and before the normal return.
                zipfile = new ZipFile(new File(deployFilePath), "UTF-8");
            } catch (Exception e) {
                throw e;
            }

            // The results follow the order of the jar entries in the zip, not the order of the
            // candidate list.
            Enumeration enums = zipfile.getEntries();
            while (enums.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) enums.nextElement();

                if (!ContributionBuilder.isContributionJar(entry)) {// 略过非JAR文件
                    continue;
                }

                String entryName = entry.getName();
                // The entry's file name is used to locate the manifest. Matching against the
                // candidates uses the name declared in that manifest.
                String conNameInJar = ContributionBuilder.getContributionNameFromJarName(entryName);

                Manifest props = builder.getContributionManifest(deployFilePath, conNameInJar);
                // Jars without a readable manifest, or whose manifest declares no name, are
                // ignored rather than reported.
                if (props == null) {
                    continue;
                }
                String conName = ContributionBuilder.getContributionName(props);
                if (conName == null) {
                    continue;
                }

                // Names are compared case-sensitively; break ends the search at the first matching
                // candidate, so each jar yields at most one result.
                for (ContributionDeployModel con : contributions) {
                    if (con.getName().equals(conName)) {
                        // The model is rebuilt from the jar's manifest, so its version and other
                        // manifest values come from the jar; only the deploy flags and the module
                        // name are taken from the candidate.
                        ContributionDeployModel newCon = ContributionBuilder
                                .newContributionInstance(props);
                        newCon.setJarName(entryName);
                        newCon.setSystem(con.isSystem());
                        newCon.setPatch(con.isPatch());
                        newCon.setOverwriteConfig(con.isOverwriteConfig());
                        // A positive deploy time from the candidate is kept; zero or a negative
                        // value means now.
                        if (con.getDeployTime() > 0) {
                            newCon.setDeployTime(con.getDeployTime());
                        } else {
                            newCon.setDeployTime(System.currentTimeMillis());
                        }
                        newCon.setModuleName(con.getModuleName());

                        // //////////////////////////////////////////////////////////////////
                        // 开始验证
                        // //////////////////////////////////////////////////////////////////

                        ContributionModel deployedCon = app.getContribution(newCon.getName());

                        if (deployedCon == null) {// 说明该Contribution并没有部署过，判断是否有名称相同但字母大小写不同的部署包
                            // For example, deploying "Orders" while "orders" is deployed fails
                            // here, because getContribution found no exact match but the
                            // case-insensitive check does.
                            if (app.hasContributionIgnorCase(newCon.getName())) {
                                zipfile.close();
                                throw new Exception(
                                        "Conflict with contribution name, a contribution with the same name but inconsistent upper or lower cases is already exists. "
                                                + con.getName());
                            }
                            // 不能对一个没有发布过的Contribution部署补丁
                            else if (newCon.isPatch()) {
                                zipfile.close();
                                throw new Exception(
                                        "Patch can not be deployed for contribution have not been deployed."
                                                + newCon.getName());
                            }

                        } else {// 找到了已经发布的该Contribution的版本
                            // Patches are checked with the patch flag of isValidDeployVersion set
                            // to true, normal versions with false. A passing patch then takes its
                            // current version from getNextPatchVersion of the deployed version,
                            // not from its own manifest.
                            if (newCon.isPatch()) {// 待发布的是一个补丁

                                // 部署某个补丁时，其现有版本和待部署补丁版本必须为同一个包的版本
                                if (!ContributionBuilder
                                        .isValidDeployVersion(deployedCon.getCurrentVersion(),
                                                              newCon.getCurrentVersion(),
                                                              true)) {
                                    zipfile.close();
                                    throw new Exception(
                                            "The related version "
                                                    + newCon.getCurrentVersion()
                                                    + " of contribution "
                                                    + newCon.getName()
                                                    + "'s patch is valid. Contribution patch must be deployed with the same version as current version "
                                                    + deployedCon.getCurrentVersion());
                                }

                                // 更新待部署的Patch的版本，变更成一个新的补丁版本
                                newCon.setCurrentVersion(ContributionBuilder
                                        .getNextPatchVersion(deployedCon.getCurrentVersion()));

                            } else {
                                // The exception text states the rule as "greater than or equal to"
                                // the deployed version; the comparison itself lives in
                                // ContributionBuilder.
                                if (!ContributionBuilder.isValidDeployVersion(deployedCon
                                        .getCurrentVersion(), newCon.getCurrentVersion(), false)) {
                                    zipfile.close();
                                    throw new Exception(
                                            "The version " + newCon.getCurrentVersion()
                                                    + " of contribution " + newCon.getName()
                                                    + " must be greater or equal than the current version as current version "
                                                    + deployedCon.getCurrentVersion());
                                }
                            }

                            // Applies to patches and normal versions alike: a system contribution
                            // can't replace a user one of the same name, or the other way round.
                            if (newCon.isSystem() != deployedCon.isSystem()) {
                                zipfile.close();
                                throw new Exception("The "
                                        + (deployedCon.isSystem() ? "system" : "user")
                                        + " contribution with the same name "
                                        + newCon.getName() + " already exists.");
                            }
                        }

                        validCons.add(newCon);
                        break;
                    }
                }
            }

            // 做依赖关系的最后检查
            for (ContributionDeployModel con : validCons) {
                // Runs only after every jar has been matched, so a dependency can be met by
                // another candidate in the same call. A dependency counts as met if the
                // application already has it or its name is in the candidate list passed in.
                if (con.getDependences() == null || con.getDependences().trim().length() == 0) {
                    continue;// 没有设定依赖contribution的contribution直接过
                }

                String notFoundName = null;
                // The first unmet dependency ends the inner loop and is the only one reported.
                List<String> dependentConNames = ContributionBuilder.listDependentContributions(con);
                for (String dependentConName : dependentConNames) {

                    ContributionModel foundCon = app.getContribution(dependentConName);
                    // 该contribution的依赖模块并未部署，也不在本次被部署的列表中
                    if (foundCon == null && !hasContribution(contributions, dependentConName)) {
                        notFoundName = dependentConName;
                        break;
                    }
                }
                if (notFoundName != null) {
                    zipfile.close();
                    // The message comes from the resource-bundle key DEPENENT_CON_NOT_DEPLOYED,
                    // with the dependent name and the missing name as arguments.
                    throw new Exception(ResourceBundleHelper.getMessage("DEPENENT_CON_NOT_DEPLOYED", new Object[]{con.getName(),notFoundName}));
                }
            }
            zipfile.close();
            return validCons;
        }
    }

    /**
     * 根据contribution名称查找contribution
     * 
     * @param target 指定服务器
     * @param appName 指定应用名称
     * @param contributionName contribution名称
     * @return ContributionModel or null
     */
    public static ContributionModel findContribution(TargetEnv target,
                                                     String appName,
                                                     String contributionName) {
        // Throws when the application is missing but returns null when only the contribution is
        // missing; callers such as listContributionVersions turn that null into their own
        // exception.
        ApplicationModel app = ApplicationManager.findApplication(target, appName);
        if (app == null) {
            throw new ResourceNotFoundException("application", appName,
                    "application not found on " + target, null);
        }

        return app.getContribution(contributionName);
    }

    /**
     * 查找指定应用的所有contribution
     * 
     * @param server 指定服务器
     * @param appName 指定应用名称
     * @return List<ContributionModel>
     */
    private static List<ContributionModel> getAllContributions(TargetEnv server, String appName) {
        // System contributions come first, then user ones. Each half is looked up separately, and
        // a missing application throws from getContributions.
        List<ContributionModel> contributions = new ArrayList<ContributionModel>();

        List<ContributionModel> syscons = ContributionManager.getContributions(server, appName, true);
        if (syscons != null && syscons.size() > 0) {
            contributions.addAll(syscons);
        }
        List<ContributionModel> usercons = ContributionManager.getContributions(server, appName, false);
        if (usercons != null && usercons.size() > 0) {
            contributions.addAll(usercons);
        }
        return contributions;
    }

    /**
     * 获取指定应用的所有contributions
     * 
     * @param target 指定服务器
     * @param appName 指定应用名称
     * @param isSystem 是否系统contribution
     * @return List<ContributionModel>
     */
    private static List<ContributionModel> getContributions(TargetEnv target, String appName,
                                                            boolean isSystem) {
        ApplicationModel app = ApplicationManager.findApplication(target, appName);
        if (app == null) {
            throw new ResourceNotFoundException("application", appName,
                    "application not found on " + target, null);
        }
        List<ContributionModel> contributions = new ArrayList<ContributionModel>();

        // Keeps only the contributions whose system flag equals the requested one, in the
        // application's order.
        for (ContributionModel con : app.getContributions()) {
            if (con.isSystem() == isSystem) {
                contributions.add(con);
            }
        }
        return contributions;
    }

    /**
     * 给contributions排序
     * 
     * @param contributions
     * @return ContributionDeployModel[]
     */
    private static ContributionDeployModel[] getSortedContributions(List<ContributionDeployModel> contributions) {
        // Never returns null. Arrays.sort on an Object array sorts by the elements' Comparable
        // ordering, so the element type must be Comparable for this call to succeed.
        if (contributions == null || contributions.size() == 0) {
            return new ContributionDeployModel[0];
        } else {
            ContributionDeployModel[] newarr = new ContributionDeployModel[contributions.size()];
            contributions.toArray(newarr);
            Arrays.sort(newarr);
            return newarr;
        }
    }

    /**
     * 给contributions排序
     * 
     * @param contributions
     * @return ContributionModel[]
     */
    private static ContributionModel[] getSortedContributions_2(List<ContributionModel> contributions) {
        // Same as getSortedContributions, but for ContributionModel; the contribution listings
        // below go through it, so their arrays come back sorted.
        if (contributions == null || contributions.size() == 0) {
            return new ContributionModel[0];
        } else {
            ContributionModel[] newarr = new ContributionModel[contributions.size()];
            contributions.toArray(newarr);
            Arrays.sort(newarr);
            return newarr;
        }
    }

    /**
     * 获取该应用下所有未选择的模块
     * 
     * @param target
     * @param appName
     * @return 所有未被部署的模块列表
     */
    public static Module[] listAvailablePlatformModules(TargetEnv target, String appName) {
        // A missing application gives an empty array here, rather than the exception the deploy
        // methods throw.
        ApplicationModel app = ApplicationManager.findApplication(target, appName);
        if (app == null) {
            return new Module[0];
        }

        // Modules are taken for the application's system flag and then pruned of those the
        // application already has, matched by unique name.
        List<Module> allModules = OptionsConfig.getInstance().getModules(app.isSystem());

        // 去掉已部署的模块
        int size = allModules.size();
        // Walking from the end keeps the indexes valid while removing. With three modules where
        // indexes 2 and 0 are deployed, removing 2 first leaves indexes 0 and 1 unchanged.
        for (int i = size - 1; i >= 0; i--) {
            Module md = allModules.get(i);
            if (app.hasModule(md.getUniqueName())) {
                allModules.remove(i);
            }
        }
        Module[] retArr = new Module[allModules.size()];
        for (int i = 0; i < retArr.length; i++) {
            retArr[i] = allModules.get(i);
        }
        return retArr;
    }

    /**
     * 获取指定应用的所有contributions
     * 
     * @param target 指定服务器
     * @param appName 指定应用名称
     * @param isSystem 是否系统contribution
     * @return ContributionModel[]
     */
    public static ContributionModel[] listContributions(TargetEnv target, String appName,
                                                        boolean isSystem) {
        // The result is sorted; ResourceNotFoundException is thrown if the application is missing.
        return getSortedContributions_2(getContributions(target, appName, isSystem));
    }

    /**
     * 根据应用名称，返回该应用下所有的ContributionModel信息，如果找不到对应应用，返回空数组
     * 
     * @param appName
     * @param isSystem
     * @return ContributionModel[]
     */
    public static ContributionModel[] listContributions(String appName, boolean isSystem) {

        // In an embedded server the name is replaced with "default", so the argument has no effect
        // there.
        if (ServerContext.getInstance().isEmbedded()) {
            appName = "default";
        }
        // Reads the runtime server's application rather than one on a TargetEnv; a missing
        // application or a null contribution list gives an empty array.
        ApplicationModel app = DeployInfoManager.findRuntimeServerApplication(appName);
        if (app == null) {
            return new ContributionModel[0];
        }

        List<ContributionModel> allcons = app.getContributions();
        if (allcons == null) {
            return new ContributionModel[0];
        } else {
            // Removes, from the list getContributions returned, the entries whose system flag
            // differs. Iterating backwards keeps removal from shifting the entries not yet
            // visited.
            for (int i = allcons.size() - 1; i >= 0; i--) {
                if (allcons.get(i).isSystem() != isSystem) {
                    allcons.remove(i);
                }
            }
            return getSortedContributions_2(allcons);
        }
    }

    /**
     * 列出发布zip包内的可发布的contributions
     * 
     * @param target
     * @param appName
     * @param filepath
     * @param isSystem 当前的发布文件是否为系统应用或者系统contribution的发布文件
     * @return ContributionDeployModel[] 既没有eos-web目录也没有contribution，或读取失败时返回null
     */

    public static ContributionDeployModel[] listContributionsInFile(TargetEnv target,
                                                        String appName,
                                                        String filepath,
                                                        boolean isSystem) {
        // Previews the file without deploying or changing anything. Every contribution jar found
        // is returned, valid or not, and the invalid ones carry a reason from the resource bundle.
        List<ContributionDeployModel> list = new ArrayList<ContributionDeployModel>();
        ZipFile zipfile = null;
        // Set when the zip has a file under eos-web/; it lets a zip holding only web content
        // return an empty array instead of null.
        boolean hasEosWeb = false;
        try {
            // Whether the file is a patch is decided once, from its path, and applies to every jar
            // inside it.
            boolean isPatch = ContributionBuilder.isPatch(filepath);
            ContributionBuilder builder = ContributionBuilder.getInstance(ServerContext.getInstance().getServerHome());
            zipfile = new ZipFile(new File(filepath), "UTF-8");
            Enumeration entries = zipfile.getEntries();// entries返回一个枚举值类
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                // Files under eos-web/ only set hasEosWeb. Directories and every other entry go to
                // isContributionJar; for example, "eos-web/index.jsp" sets the flag, while a
                // root-level jar is inspected.
                if (entry.isDirectory() || !entry.getName().startsWith("eos-web/")) {
                    if (ContributionBuilder.isContributionJar(entry)) {
                        String conNameInJar = ContributionBuilder
                                .getContributionNameFromJarName(entry.getName());
                        // Jars with no manifest, or whose manifest yields no model, are skipped
                        // and do not appear in the result.
                        Manifest props = builder.getContributionManifest(filepath, conNameInJar);
                        if (props == null) {
                            continue;
                        }
                        ContributionDeployModel con = ContributionBuilder
                                .newContributionInstance(props);
                        if (con == null) {
                            continue;
                        }
                        // The system flag comes from the caller for every jar, not from the
                        // manifest.
                        con.setSystem(isSystem);

                        ContributionModel deployedCon = DeployInfoManager.findContribution(target,
                                                                                           appName,
                                                                                           con
                                                                                                   .getName());
                        // A case-insensitive name clash with no exact match marks the jar invalid
                        // and skips the version and system checks.
                        if (deployedCon == null &&
                                DeployInfoManager.hasContributionIgnorCase(target, appName, con.getName())) {
                            con.setValid(false);
                            con.setReason(ResourceBundleHelper.getMessage("CON_NAME_CONFLICT"));
                        } else {
                            // The checks mirror validateDeployedContributionsInFile but record
                            // invalidity and a reason instead of throwing, so one bad jar doesn't
                            // hide the others.
                            if (isPatch) {// 补丁
                                con.setPatch(true);
                                if (deployedCon == null) {
                                    con.setValid(false);
                                    con.setReason(ResourceBundleHelper.getMessage("PATCH_NOT_APPLICABLE_WITHOUT_CON"));
                                } else {
                                    if (!ContributionBuilder
                                            .isValidDeployVersion(deployedCon.getCurrentVersion(),
                                                                  con.getCurrentVersion(),
                                                                  true)) {
                                        con.setValid(false);
                                        con.setReason(ResourceBundleHelper.getMessage("PATCH_CONFLICT_WITH_CURRENT_VERSION"));
                                    } else {
                                        con.setValid(true);
                                    }
                                }

                            } else {// 正常版本
                                if (deployedCon == null) {// 未部署过
                                    con.setValid(true);
                                } else {
                                    if (ContributionBuilder
                                            .isValidDeployVersion(deployedCon.getCurrentVersion(),
                                                                  con.getCurrentVersion(),
                                                                  false)) {
                                        con.setValid(true);
                                    } else {
                                        con.setValid(false);
                                        con.setReason(ResourceBundleHelper.getMessage("INVALID_DEPLOY_CON_VERSION"));
                                    }
                                }
                            }
                            // A system-flag mismatch with the deployed contribution overrides any
                            // earlier verdict, valid included, and replaces the reason.
                            if (deployedCon != null
                                    && deployedCon.isSystem() != con.isSystem()) {
                                con.setValid(false);
                                con.setReason(ResourceBundleHelper.getMessage("SAME_NAME_CON_EXIST"));
                            }
                        }
                        list.add(con);
                    }
                } else {
                    hasEosWeb = true;
                }
            }
                
            // Shared by all dependsValid calls: names proven valid, names proven invalid, and
            // names whose check is still on the recursion stack.
            Set<String> alreadyValidedSet = new HashSet<String>();
            Set<String> failValidedSet = new HashSet<String>();
            Set<String> unidentifiedSet = new HashSet<String>();

            // 先从contribution间的依赖开始验证
            List<ContributionModel> deployedConsInApp = DeployInfoManager.findApplication(target,
                                                          appName).getContributions();

            // Only jars that passed the per-jar checks can meet another jar's dependency. This
            // list is fixed before dependsValid starts, so a jar marked invalid later stays in it;
            // dependsValid consults failValidedSet before this list.
            List<ContributionDeployModel> partValidedCons = new ArrayList<ContributionDeployModel>();
            for (ContributionDeployModel con : list) {
                if (con.isValid()) {
                    partValidedCons.add(con);
                }
            }

            // 校验每个可部署contribution的依赖
            for (ContributionDeployModel con : list) {
                // isValid is read at loop time, so a jar already marked invalid by an earlier
                // recursive call is not checked again.
                if (con.isValid()) {
                    dependsValid(con,
                                 deployedConsInApp,
                                 partValidedCons,
                                 alreadyValidedSet,
                                 failValidedSet,
                                 unidentifiedSet);
                }
            }
        } catch (Exception e) {
            // An IOException, such as an unreadable zip, returns null, the same value as a file
            // without contributions; any other exception returns an empty array. The finally block
            // still runs.
            log.error(e);
            if (e instanceof IOException) {
                return null;
            } else {
                return new ContributionDeployModel[0];
            }
        } finally {
            try {
                // Errors while closing are ignored.
                zipfile.close();
            } catch (Exception e) {
            }
        }

        // null means the zip had neither web content nor any readable contribution jar. Otherwise
        // the sorted list is returned, which is empty when only eos-web content was present.
        if (!hasEosWeb && list.size() == 0) {
            return null;
        } else {
            return getSortedContributions(list);
        }
    }

    /**
     * 直接列出zip内的所有Contributions
     * 
     * @param filepath
     * @return ContributionDeployModel[]
     */
    public static ContributionDeployModel[] listContributionsInFile(String filepath) {
        // Lists whatever the builder finds, with false as the second argument, without any version
        // or dependency checks, and returns it sorted.
        List<ContributionDeployModel> list = ContributionBuilder.listAllContributionsInFile(filepath,
                                                                                            false);
        return getSortedContributions(list);
    }

    /**
     * 递归校验contribution的依赖是否都已部署或在本次可部署的列表中，校验失败时将其标记为不可部署并记录原因
     * 
     * @param con
     * @param deployedConsInApp
     * @param partValidedCons
     * @param alreadyValidedSet
     * @param failValidedSet
     * @param unidentifiedSet
     * @return boolean
     */
    private static boolean dependsValid(ContributionDeployModel con,
                                        List<ContributionModel> deployedConsInApp,
                                        List<ContributionDeployModel> partValidedCons,
                                        Set<String> alreadyValidedSet,
                                        Set<String> failValidedSet,
                                        Set<String> unidentifiedSet) {

        // Depth-first check: valid stays true unless some dependency is missing or has failed.
        // Each failure appends the dependency name to the reason; for example, a missing B and
        // then a failed C give the fixed prefix followed by "B,C".
        boolean valid = true;
        List<String> dependConNames = ContributionBuilder.listDependentContributions(con);

        if (dependConNames.size() > 0) {
            // Marks this contribution as in progress so that a dependency cycle is cut. If A
            // depends on B and B on A, the check of A recurses into B; B sees A in progress and
            // skips it, so B is valid, and then A is valid too.
            unidentifiedSet.add(con.getName());
            for (String depConName : dependConNames) {
                if (alreadyValidedSet.contains(depConName)) {
                    continue;
                }
                if (unidentifiedSet.contains(depConName)) { // 出现闭环
                    continue;
                }
                // A dependency already known to fail makes this one fail without checking that
                // dependency again.
                if (failValidedSet.contains(depConName)) {// 依赖的contribution已经验证失败了
                    valid = false;
                    failValidedSet.add(con.getName());
                    con.setValid(false);
                    StringBuffer reason = new StringBuffer();
                    if (con.getReason() == null) {
                        reason.append("Can't to deploy this contribution for lack of dependent contributions such as ");
                        reason.append(depConName);
                        con.setReason(reason.toString());
                    } else {
                        reason.append(con.getReason());
                        reason.append(",");
                        reason.append(depConName);
                        con.setReason(reason.toString());
                    }

                    continue;
                }

                // Dependencies already deployed in the application are met, matched by exact name.
                if (hasContribution(deployedConsInApp, depConName)) {
                    continue;
                }
                if (hasContribution(partValidedCons, depConName)) {
                    // A dependency that is among the valid jars in the file is checked
                    // recursively. Its outcome is then kept in the sets, so it is not checked
                    // again when another contribution names it.
                    if (!dependsValid(getContribution(partValidedCons, depConName),
                                      deployedConsInApp,
                                      partValidedCons,
                                      alreadyValidedSet,
                                      failValidedSet,
                                      unidentifiedSet)) {
                        valid = false;
                        failValidedSet.add(con.getName());
                        con.setValid(false);
                        StringBuffer reason = new StringBuffer();
                        if (con.getReason() == null) {
                            reason.append("Can't to deploy this contribution for lack of dependent contributions such as ");
                            reason.append(depConName);
                            con.setReason(reason.toString());
                        } else {
                            reason.append(con.getReason());
                            reason.append(",");
                            reason.append(depConName);
                            con.setReason(reason.toString());
                        }
                    }

                    continue;
                }
                // Reaching here means the dependency is neither deployed nor among the valid jars
                // in the file.
                valid = false;
                failValidedSet.add(con.getName());
                con.setValid(false);
                StringBuffer reason = new StringBuffer();
                if (con.getReason() == null) {
                    reason.append("Can't to deploy this contribution for lack of dependent contributions such as ");
                    reason.append(depConName);
                    con.setReason(reason.toString());
                } else {
                    reason.append(con.getReason());
                    reason.append(",");
                    reason.append(depConName);
                    con.setReason(reason.toString());
                }

            }
        }
        // Failed contributions were already added to failValidedSet at the point where they
        // failed.
        if (valid) {
            alreadyValidedSet.add(con.getName());
        }
        // Leaves the in-progress set whether or not the check passed.
        unidentifiedSet.remove(con.getName());
        return valid;
    }

    /**
     * Linear, case-sensitive search by name; the wildcard type lets it scan both deployed models
     * and deploy models.
     */
    private static boolean hasContribution(List<? extends ContributionModel> list, String searchName) {
        for (ContributionModel con : list) {
            if (con.getName().equals(searchName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first exact-name match, or null; dependsValid calls it only after
     * hasContribution has found the name.
     */
    private static ContributionDeployModel getContribution(List<ContributionDeployModel> list,
                                               String searchName) {
        for (ContributionDeployModel con : list) {
            if (con.getName().equals(searchName)) {
                return con;
            }
        }
        return null;
    }

    /**
     * 列出指定contribution的所有可选版本号
     * 
     * @param target 指定服务器
     * @param appName 指定应用名称
     * @param contributionName contribution名称
     * @return String[]
     */
    public static String[] listContributionVersions(TargetEnv target, String appName,
                                                    String contributionName) {
        // Throws ResourceNotFoundException when either the application or the contribution is
        // missing; the version strings come from the builder's view of the repository.
        ContributionModel con = ContributionManager.findContribution(target,
                                                                     appName,
                                                                     contributionName);

        if (con == null) {
            throw new ResourceNotFoundException("contribution", contributionName);
        }

        ContributionBuilder builder = ContributionBuilder.getInstance(ServerContext.getInstance().getServerHome());
        return builder.listVersions(target, appName, con);
    }

    /**
     * 返回指定应用中所有依赖指定名称contribution的其它contributions
     * 
     * @param target
     * @param appName
     * @param contributionName
     * @return ContributionModel[]
     */
    public static ContributionModel[] listDependedContributions(TargetEnv target, String appName,
                                                                String contributionName) {

        // Reverse dependency lookup: returns every contribution in the application whose
        // isDependent accepts the name, sorted. A missing application gives an empty array instead
        // of an exception.
        List<ContributionModel> cons = new ArrayList<ContributionModel>(3);
        ApplicationModel app = ApplicationManager.findApplication(target, appName);

        if (app != null) {
            List<ContributionModel> list = app.getContributions();
            for (ContributionModel con : list) {
                if (con.isDependent(contributionName)) {
                    cons.add(con);
                }
            }
        }
        return getSortedContributions_2(cons);

    }

    /**
     * 返回指定contribution依赖列表中查得到的contribution
     * 
     * @param target
     * @param appName
     * @param contributionName
     * @return ContributionModel[]
     */
    public static ContributionModel[] listDependentContributions(TargetEnv target, String appName,
                                                                 String contributionName) {
        ContributionModel con = findContribution(target, appName, contributionName);
        if (con == null) {
            throw new ResourceNotFoundException("contribution", contributionName);
        }
        String depends = con.getDependences();
        // Missing or blank dependence text means no dependencies.
        if (depends == null || depends.trim().length() == 0) {
            return new ContributionModel[0];
        } else {
            List<ContributionModel> cons = new ArrayList<ContributionModel>(3);
            // Names are split on commas and trimmed, so "a, b ,c" yields a, b and c. Names not
            // deployed in the application are left out without error, and each lookup resolves the
            // application again.
            StringTokenizer token = new StringTokenizer(depends, ",");
            while (token.hasMoreElements()) {
                String conName = token.nextToken().trim();
                ContributionModel foundCon = findContribution(target, appName, conName);
                if (foundCon != null) {
                    cons.add(foundCon);
                }
            }
            return getSortedContributions_2(cons);
        }
    }

    /**
     * 列出指定zip发布文件中已经部署的contributions
     * 
     * @param target
     * @param appName
     * @param filepath
     * @param isSystem 当前的zip文件中，是否是系统contributions
     * @return ContributionModel[] 指定发布文件中已经部署的属于isSystem类型的contributions列表
     */
    public static ContributionModel[] listDeployedContributionsInFile(TargetEnv target,
                                                          String appName,
                                                          String filepath,
                                                          boolean isSystem) {
    	// Matches by names derived from the jar entries' file names, not from manifests, and keeps
    	// only the deployed contributions with the requested system flag.
    	List<String> names = new ArrayList<String>();
        try {
            // Opened without an explicit encoding argument, whereas listContributionsInFile passes
            // UTF-8.
            ZipFile zipfile = new ZipFile(new File(filepath));            
            Enumeration entries = zipfile.getEntries();// entries返回一个枚举值类
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                if (ContributionBuilder.isContributionJar(entry)) {
                    names.add(ContributionBuilder.getContributionNameFromJarName(entry
                            .getName()));
                }
            }
            zipfile.close();                                 
            List<ContributionModel> allCons = getContributions(target, appName, isSystem);
            List<ContributionModel> matchCons = new ArrayList<ContributionModel>();
            // The iteration order doesn't matter because the result is sorted.
            for (int i = allCons.size() - 1; i >= 0; i--) {
                ContributionModel con = allCons.get(i);
                if (names.contains(con.getName())) {
                    matchCons.add(con);
                }
            }                        
            return getSortedContributions_2(matchCons);
        } catch (Exception e) {
        	// Any failure is printed and becomes an empty array, so callers can't tell an
        	// unreadable file from a file with no deployed contributions.
        	e.printStackTrace();
            return new ContributionModel[0];
        }
        
    }

    /**
     * 列出指定应用的所有已经部署的平台模块
     * 
     * @param target
     * @param appName
     * @return Module[]
     */
    public static Module[] listDeployedPlatformModules(TargetEnv target, String appName) {
        // Returns an unsorted array copy of the application's modules; a missing application gives
        // an empty array.
        ApplicationModel app = ApplicationManager.findApplication(target, appName);
        if (app == null) {
            return new Module[0];
        }
        List<Module> mds = app.getModules();
        Module[] arr = new Module[mds.size()];
        mds.toArray(arr);
        return arr;
    }

    /**
     * 列出指定应用的所有已经部署的平台模块
     * @param appName
     * @return Module[]
     */
    public static Module[] listDeployedPlatformModules(String appName) {
        // Looks the application up by name alone, without a target.
        ApplicationModel app = ApplicationManager.findApplication(appName);
        if (app == null) {
            return new Module[0];
        }
        List<Module> mds = app.getModules();
        Module[] arr = new Module[mds.size()];
        mds.toArray(arr);
        return arr;
    }

    /**
     * 列举当前应用的所有Workflow Contribution。
     * 
     * @param appName 应用名称，如果是嵌入式环境，应用名称会被强制转换成默认的"default"
     * @return ContributionModel[]
     */
    public static ContributionModel[] listWFContributions(String appName) {

        // In an embedded server the argument is replaced with "default".
        if (ServerContext.getInstance().isEmbedded()) {
            appName = "default";
        }
        // Keeps the contributions whose isWFContribution is true; a missing application or an
        // empty list gives an empty array.
        ApplicationModel app = DeployInfoManager.findRuntimeServerApplication(appName);
        if (app == null) {
            return new ContributionModel[0];
        } else {
            List<ContributionModel> allcons = app.getContributions();
            if (allcons == null || allcons.size() == 0) {
                return new ContributionModel[0];
            }

            
            List<ContributionModel> validCons = new ArrayList<ContributionModel>();
            for (ContributionModel con : allcons) {
                if (con.isWFContribution()) {
                    validCons.add(con);
                }
            }

            return getSortedContributions_2(validCons);
        }
    }

    /**
     * 列出指定应用的WF contributions
     * 
     * @param target
     * @param appName
     * @return ContributionModel[]
     */
    public static ContributionModel[] listWFContributions(TargetEnv target, String appName) {

        // Unlike the name-only overload, a missing application throws from getContributions.
        // System contributions are scanned before user ones, but the result is sorted anyway.
        List<ContributionModel> allCons = getAllContributions(target, appName);

        List<ContributionModel> validCons = new ArrayList<ContributionModel>();
        if (allCons != null && allCons.size() > 0) {
            for (ContributionModel con : allCons) {
                if (con.isWFContribution()) {
                    validCons.add(con);
                }
            }
        }
        return getSortedContributions_2(validCons);
    }

    /**
     * 将指定contribution切换到一个已部署的版本
     * 
     * @param target
     * @param appName
     * @param contributionName
     * @param version
     */
    public static void switchToVersion(TargetEnv target,
                                       String appName,
                                       String contributionName,
                                       String version) {
        ApplicationModel app = ApplicationManager.findApplication(target, appName);
        if (app == null) {
            throw new ResourceNotFoundException("application on " + target, appName);
        }

        ContributionModel con = app.getContribution(contributionName);
        if (con == null) {
            throw new ResourceNotFoundException("contribution", contributionName);
        }

        ContributionBuilder builder = ContributionBuilder.getInstance(ServerContext.getInstance()
                                                                                   .getServerHome());

        // Only versions that the builder finds for this contribution in the repository are
        // accepted.
        if (!builder.hasContributionVersion(target, appName, con, version)) {
            throw new ResourceNotFoundException("contribution " + contributionName + "'s version",
                                                version);
        }

        // The deploy time, version and patch flag change on the in-memory model before the
        // manifest is read, so a failure below leaves those changes in memory without
        // updateApplication being called.
        con.setDeployTime(System.currentTimeMillis());// 更新发布时间

        con.setCurrentVersion(version);
        // A version with an underscore after its first character counts as a patch: "2.1_3" is a
        // patch and "2.1" is not, because indexOf returns -1 when there is no underscore.
        if (version.indexOf("_") > 0) {
            con.setPatch(true);
        } else {
            con.setPatch(false);
        }
        String repositoryDir = SystemHelper.getInstance().getContributionsRepositoryDir(target,
                                                                                        appName,
                                                                                        con
                                                                                                .isSystem());
        // Uses the same name_version.jar scheme that deploy uses when pruning patch jars.
        String jarPath = repositoryDir + "/" + contributionName + "_" + version + ".jar";
        Manifest props = null;
        try {
            props = ContributionBuilder.getContributionManifest(jarPath);
        } catch (Exception e) {
            throw new ContributionSwitchException(target.toString(), appName, contributionName,
                    version, "Fails to read META-INF/MANIFEST.MF from contribution jar "
                            + jarPath, e);
        }
        if (props == null) {
            throw new ResourceNotFoundException("MANIFEST.MF of contribution", jarPath);
        }

        con.setDependences(ContributionBuilder.getContributionDependences(props));// 依赖property被单独设置
        con.setDisplayName(ContributionBuilder.getDisplayName(props));

        // Falls back to the contribution name when the manifest gives no display name.
        if (con.getDisplayName() == null) {
            con.setDisplayName(con.getName());
        }
        con.setWebCtxPath(ContributionBuilder.getWebContextPath(props));
        // Persisting here makes the switch durable; a switch writes no deploy history.
        DeployInfoManager.updateApplication(target, app);
    }

    /**
     * 反部署指定的contributions
     * 
     * @param target
     * @param appName
     * @param contributionNames
     */
    public synchronized static void undeployContributions(TargetEnv target, String appName,
                                             String[] contributionNames) {
        // Not forced, so it fails if a contribution outside the list still depends on one in it.
        // The list of undeployed contributions is discarded.
        undeployContributions(target, appName, contributionNames, false);
    }

    /**
     * 反部署指定的contributions
     * 
     * @param target 指定目标服务器
     * @param appName 指定应用名称
     * @param contributionNames 指定将要反部署的contribution名称列表
     * @param forced 是否强制执行
     * @return List<ContributionModel> 实际执行反部署的contributions
     */
    public synchronized static List<ContributionModel> undeployContributions(TargetEnv target,
                                                                  String appName,
                                                                  String[] contributionNames,
                                                                  boolean forced) {
        ApplicationModel app = ApplicationManager.findApplication(target, appName);
        if (app == null) {
            throw new ResourceNotFoundException("application of " + target, appName);
        }
        List<ContributionModel> undeployedCons = new ArrayList<ContributionModel>(5);

        for (String conName : contributionNames) {
            // Empty names are skipped and names that are not deployed are ignored, so the result
            // lists only the contributions actually found.
            if (conName.length() == 0) {
                continue;
            }
            ContributionModel con = app.getContribution(conName);
            if (con != null) {
                undeployedCons.add(con);
            }
        }
        // Undeploy first, then persist, then drop history; if undeploy throws, neither of the
        // later steps runs.
        undeployContributions(target, app, undeployedCons, forced);
        DeployInfoManager.updateApplication(target, app);

        ContributionDeployHistoryManager.removeDeployHistories(target, app.getName(), undeployedCons);
        return undeployedCons;
    }

    private synchronized static void undeployContributions(TargetEnv target, ApplicationModel app,
                                               List<ContributionModel> contributions,
                                               boolean forced) {

        // Validation covers the whole list before any file is deleted, so a single blocked
        // contribution stops all of them.
        try {
            validateUndeployContributions(target, app, contributions, forced);
        } catch (Exception e) {
            throw new IllegalOperationException("contribution management",
                                                "undeploy contributionn", e.getMessage());
        }

        ContributionBuilder builder = ContributionBuilder.getInstance(ServerContext.getInstance()
                                                                                   .getServerHome());
        try {
            // Files go first, and the model changes only after deletion succeeds; a failure is
            // wrapped in ContributionUndeployException.
            builder.deleteContributionsFromRepository(target, app.getName(), contributions);

            for (ContributionModel con : contributions) {
                app.removeContribution(con.getName()); // 更改内存版的contribution列表
            }
        } catch (Exception e) {
            throw new ContributionUndeployException(target.toString(), app.getName(),
                    null, e);
        }
    }

    /**
     * 验证将要反部署的各个contributions，如果有任意一个contribution不满足反部署条件的将抛出异常
     * 
     * @param target
     * @param app
     * @param contributions
     * @param forced
     */
    private static void validateUndeployContributions(TargetEnv target, ApplicationModel app,
                                                      List<ContributionModel> contributions,
                                                      boolean forced) throws Exception {
        // 首先检查该contribution是否被其他contribution依赖，如果依赖，则不能删除该contribution
        // 只要存在一个依赖它且不在本次反部署列表中的contribution，就不能删除

        for (ContributionModel con : contributions) {
            if (con == null) {
                continue;
            }
            // With forced set, every element is skipped, so nothing is checked.
            if (forced) {// 强制反部署时不做依赖检查
                continue;
            }

            // 检查其他contribution是否依赖了该contribution
            ContributionModel[] dependedConNames = ContributionManager.listDependedContributions(target,
                                                                                                 app
                                                                                                         .getName(),
                                                                                                 con
                                                                                                         .getName());
            // Each dependent must itself be in the undeploy list, matched by exact name.
            // Undeploying [A] while B depends on A throws; undeploying [A, B] passes the check for
            // A.
            for (ContributionModel otherCon : dependedConNames) {
                // 如果存在与删除的contribution列表中的某个contribution同名的依赖模块，则验证通过，否则抛异常
                boolean found = false;
                for (ContributionModel findDependentCon : contributions) {
                    if (findDependentCon.getName().equals(otherCon.getName())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new Exception("contribution " + con.getName()
                            + " can not be undeployed because contribution " + otherCon.getName()
                            + " depends it.");
                }
            }
        }
    }

    /**
     * 反部署某些平台模块
     * 
     * @param target
     * @param appName
     * @param moduleNames
     * @return 实际被反部署的contributions
     */
    public static List<ContributionModel> undeployPlatformModules(TargetEnv target,
                                                                  String appName,
                                                                  String[] moduleNames) {
        ApplicationModel app = ApplicationManager.findApplication(target, appName);
        if (app == null) {
            throw new ResourceNotFoundException("application of " + target, appName);
        }

        List<ContributionModel> allDeployedCons = app.getContributions();
        List<ContributionModel> allUndeployContributions = new ArrayList<ContributionModel>(5);
        for (String moduleName : moduleNames) {
            // Module names the application doesn't have are skipped without error.
            Module md = app.findModule(moduleName);
            if (md != null) {
                List<ContributionModel> undeployedCons = new ArrayList<ContributionModel>(5);

                for (ContributionModel con : allDeployedCons) {
                    // A contribution belongs to the module when its module name equals the given
                    // name exactly.
                    if (moduleName.equals(con.getModuleName())) {
                        undeployedCons.add(con);
                    }
                }
                if (undeployedCons.size() > 0) {
                    // Added to the result before the undeploy attempt. forced is true, so
                    // dependency checks between contributions are skipped.
                    allUndeployContributions.addAll(undeployedCons);
                    try {
                        undeployContributions(target, app, undeployedCons, true);
                    } catch (Exception e) {
                        // The message names every requested module, not only the failing one.
                        // Modules handled earlier stay removed in memory but are not persisted,
                        // because updateApplication below is not reached.
                        throw new ContributionUndeployException(target.toString(),
                                app.getName(), "Failed to undeploy platform modules "
                                        + StringHelper.joinStrings(moduleNames, ","), e);
                    }
                }

                // The module is removed by getName(), even when no contribution carried its name.
                app.removeModule(md.getName());
            }
        }
        // The application is persisted and history dropped once, after all the modules have been
        // handled.
        DeployInfoManager.updateApplication(target, app);

        ContributionDeployHistoryManager.removeDeployHistories(target, app.getName(), allUndeployContributions);
        return allUndeployContributions;
    }

}
