package com.allavan.system.deploy;

/**
 * 部署资源信息.
 * 
 */
public interface IExfResourceDeployer {

    /**
     * 部署资源.
     * 
     * @param context 部署上下文
     * @return 部署结果
     */
    ExfResourceDeployResult deploy(ExfResourceDeployContext context);

    /**
     * 发布失败回滚.
     * 
     * @param context 部署上下文
     */
    void rollback(ExfResourceDeployContext context);
}
