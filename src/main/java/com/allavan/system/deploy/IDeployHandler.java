package com.allavan.system.deploy;

import java.io.File;
import java.util.Properties;

/**
 * 部署资源类型处理者.
 * 
 */
public interface IDeployHandler {

    /**
     * 部署资源.
     * 
     * @param contributionDirs 贡献目录集合
     * @param properties 资源配置信息
     * @return 部署结果<code>true</code>成功，<code>false</code>失败
     */
    boolean deployContribution(File[] contributionDirs, Properties properties);

    /**
     * 资源处理器部署资源文件.
     * 
     * @param dir 贡献目录
     * @param files 资源文件
     * @param properties 资源配置信息
     * @return 部署结果<code>true</code>成功，<code>false</code>失败
     */
    boolean deployContributionFiles(File dir, File[] files, Properties properties);

    /**
     * 回退.
     * 
     * @param contributionDirs 贡献目录
     * @param properties 资源配置信息
     * @return 部署结果<code>true</code>成功，<code>false</code>失败
     */
    boolean unDeployContribution(File[] contributionDirs, Properties properties);

    /**
     * 把部署的资源文件回退.
     * 
     * @param dir 贡献目录
     * @param files 资源文件
     * @param properties 资源配置信息
     * @return 回退结果<code>true</code>成功，<code>false</code>失败
     */
    boolean unDeployContributionFiles(File dir, File[] files, Properties properties);
}
