package com.peldelia.ext.system.deploy.file;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/**
 * FileDeployerHelper.deploy builds each instance from the project config, a HotUpdateEvent and the
 * external config directory, then hands it to an IFileDeployAction. After the action returns, the
 * helper reads that event to decide whether to call hotUpdate on the server. Methods that take a
 * folder plus files expect those files to lie inside that folder. A null filter means no filtering
 * wherever the method docs allow it.
 */
public interface IFileDeployer {

    // /////////////////////////////////////////////////////////////
    // 配置/查询接口
    // /////////////////////////////////////////////////////////////
    /**
     * 设置工程配置
     *
     * @param prjConfig 工程配置对象
     */
    void setProjectDeployConfig(ProjectDeployConfig prjConfig);

    /**
     * 获取工程配置对象
     *
     * @return 工程配置对象
     */
    ProjectDeployConfig getProjectDeployConfig();

    // /////////////////////////////////////////////////////////////
    // 查询接口
    // /////////////////////////////////////////////////////////////
    /**
     * 查询新发布到服务器的每个contribution的目录名称
     *
     * @return contribution名称集合
     */
    List<String> getNewContributionFolders();

    /**
     * 查询更新到服务器的每个contribution的目录名称
     *
     * @return contribution名称集合
     */
    List<String> getUpdatedContributionFolders();

    /**
     * 删除服务器端的每个contribution的目录名称
     *
     * @return contribution名称集合
     */
    List<String> getRemovedContributionFolders();

    /**
     * 查询更新到服务器的每个更新文件的路径
     *
     * @return 文件路径的集合
     */
    List<String> getUpdatedFilePaths();

    /**
     * 查询删除的文件的路径集合
     *
     * @return 删除文件路径的集合
     */
    List<String> getRemovedFilePaths();

    /**
     * 获取指定的contribution已经部署的文件总数
     *
     * @param contributionFolder contribution名
     * @return 返回文件总数，未部署的返回0
     */
    int getContributionDeployedFilesCount(String contributionFolder);

    // /////////////////////////////////////////////////////////////
    // 部署接口
    // /////////////////////////////////////////////////////////////
    /**
     * 部署Contribution 该方法会遍历指定contribution目录下的所有文件（包含子目录下的文件），并部署到相应的服务器端
     *
     * @param cfg Contribution配置
     * @param fileFilter 文件过滤器，如果为null，则不进行过滤
     * @throws Exception 发布异常
     */
    void deployContribution(final ContributionDeployConfig cfg, final FileFilter fileFilter) throws Exception;

    /**
     * 部署指定Contribution的文件，在发布时可以确认在指定的Contribution的内容中的哪些文件需要发布。 注意：传入的文件必需要在指定的Contribution包含的文件内。
     *
     * @param cfg Contribution配置
     * @param files 指定的文件列表，文件可以是目录
     * @param fileFilter 过滤器
     * @throws Exception 发布异常
     */
    void deployContributionFiles(final ContributionDeployConfig cfg, final File[] files, final FileFilter fileFilter)
            throws Exception;

    /**
     * 部署指定Contribution的文件，在发布时可以确认在指定的Contribution的内容中的哪些文件需要发布。
     *
     * @param cfg Contribution配置
     * @param singleFile 指定的文件
     * @param fileFilter 过滤器
     * @throws Exception 发布异常
     */
    void deployContributionFile(final ContributionDeployConfig cfg, final File singleFile, final FileFilter fileFilter)
            throws Exception;

    /**
     * 部署Web Module
     *
     * @param webModuleFolder 包含Web Module的目录
     * @throws Exception 部署异常
     */
    void deployWebModule(final File webModuleFolder) throws Exception;

    /**
     * 部署Web Module
     *
     * @param webModuleFolder 包含Web Module的目录
     * @param fileFilter 文件过滤器，过滤出符合条件的文件，如果为null，则不进行过滤
     * @throws Exception 部署异常
     */
    void deployWebModule(final File webModuleFolder, final FileFilter fileFilter) throws Exception;

    /**
     * 部署Web Module指定的文件，webModuleFolder必需包含files指定的所有文件或目录
     *
     * @param webModuleFolder Web目录
     * @param files 指定的文件列表
     * @param fileFilter 文件过滤器，过滤出符合条件的文件，如果为null，则不进行过滤
     * @throws Exception 部署异常
     */
    void deployWebModuleFiles(final File webModuleFolder, final File[] files, final FileFilter fileFilter)
            throws Exception;

    /**
     * 部署Web Module的文件，webModuleFolder必需包含singleFile指定的文件
     *
     * @param webModuleFolder Web目录
     * @param singleFile 指定文件
     * @param fileFilter 文件过滤器，过滤出符合条件的文件，如果为null，则不进行过滤
     * @throws Exception 部署异常
     */
    void deployWebModuleFile(final File webModuleFolder, final File singleFile, final FileFilter fileFilter)
            throws Exception;

    /**
     * 部署整个工程（包含Contribution以及Web Module）
     *
     * @param cfgs Contribution配置信息数组
     * @param fileFilter 过滤器
     * @throws Exception 部署异常
     */
    void deployProject(final ContributionDeployConfig[] cfgs, final FileFilter fileFilter) throws Exception;

    // /////////////////////////////////////////////////////////////
    // 删除服务器端数据
    // /////////////////////////////////////////////////////////////
    /**
     * 删除指定的contribution module
     *
     * @param prjProperty 属性集合，指定模块的基本信息，如名称等等
     * @param filter 文件过滤器
     * @throws Exception 删除异常
     */
    void removeContribution(final ContributionDeployConfig prjProperty, final FileFilter filter) throws Exception;

    /**
     * 删除指定的contribution module下的指定文件
     *
     * @param prjProperty 属性集合，指定模块的基本信息，如名称等等
     * @param files 指定的文件
     * @param filter 文件过滤器
     * @throws Exception
     */
    void removeContributionFiles(final ContributionDeployConfig prjProperty, final File[] files, final FileFilter filter)
            throws Exception;

    /**
     * 删除指定的contribution module下的指定文件
     *
     * @param prjProperty 属性集合，指定模块的基本信息，如名称等等
     * @param file 指定的文件
     * @param filter 文件过滤器
     * @throws Exception
     */
    void removeContributionFile(final ContributionDeployConfig prjProperty, final File file, final FileFilter filter)
            throws Exception;

    /**
     * 删除Web Module
     *
     * @param webModuleFolder Web Module目录
     * @throws Exception 删除异常
     */
    void removeWebModule(final File webModuleFolder) throws Exception;

    /**
     * 删除Web Module下的文件或目录
     *
     * @param webModuleFolder Web Module目录
     * @param files Web Module中的文件或目录
     * @param filter 文件过滤器
     * @throws Exception 删除异常
     */
    void removeWebModuleFiles(final File webModuleFolder, final File[] files, final FileFilter filter) throws Exception;

    /**
     * 删除Web Module下的一个指定文件
     *
     * @param webModuleFolder Web Module目录
     * @param pathOfTheFile Web Module中的文件
     * @param filter 文件过滤器
     * @throws Exception 删除异常
     */
    void removeWebModuleFile(final File webModuleFolder, final File pathOfTheFile, final FileFilter filter)
            throws Exception;

    /**
     * 删除Web Module
     *
     * @param webModuleFolder Web Module目录
     * @param filter 文件过滤器
     * @throws Exception 删除异常
     */
    void removeWebModule(final File webModuleFolder, final FileFilter filter) throws Exception;

    /**
     * 删除整个工程
     *
     * @param contributions Contribution配置信息数组
     * @param filter 文件过滤器
     * @throws Exception 删除异常
     */
    void removeProject(final ContributionDeployConfig[] contributions, final FileFilter filter) throws Exception;

    /**
     * 删除ext目录下的文件，filesInExt指定的文件必需存在于ext目录中
     *
     * @param filesInExt 需要删除的文件，这些文件或目录必需在ext目录中存在
     * @param filter 文件过滤器
     * @throws Exception 删除异常
     */
    @Deprecated
    void removeExtFiles(final File[] filesInExt, final FileFilter filter) throws Exception;

    /**
     * 部署项目
     *
     * @deprecated
     * @param updatedFiles 更新的文件列表
     * @param fileFilter 文件过滤器
     * @throws Exception 发布异常
     */
    @Deprecated
    void deployExtFiles(final File[] updatedFiles, final FileFilter fileFilter) throws Exception;

    /**
     * 部署指定的文件
     *
     * @param exfDir 服务的exf目录
     * @param updatedFiles 更新的文件列表
     * @throws Exception
     */
    void deployExfFiles(File exfDir, File[] updatedFiles) throws Exception;

    /**
     * 删除文件后的操作
     *
     * @param exfDir 服务的exf目录
     * @param removedFiles 删除的文件列表
     * @throws Exception
     */
    void removeExfFiles(File exfDir, File[] removedFiles) throws Exception;
}
