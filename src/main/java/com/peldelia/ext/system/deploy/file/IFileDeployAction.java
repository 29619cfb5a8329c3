/*
 * Callback given the deployer built by FileDeployerHelper.deploy; whatever it throws stops the hot
 * update.
 */
package com.peldelia.ext.system.deploy.file;

/**
 * 文件发布接口
 *
 */
public interface IFileDeployAction {

    void execute(IFileDeployer deployer) throws Exception;
}
