package com.allavan.system.resource.phase;

import com.allavan.system.TargetEnv;
import com.allavan.system.resource.delta.IResourceDelta;
import com.allavan.system.resource.deploy.DeployResourceType;

/**
 * 安装资源阶段处理器。
 */
public interface IInstallPhaseHandler {

    /**
     * 安装
     * 
     * @param pluginPath 待发布插件路径，需要注意一下：插件可能为1.aar、2.已解压aar目录、3.war...
     * @param deployType 待部署资源类型
     * @param targetEnv 目标环境
     * @return IResourceDelta 安装过程中状态变更情况
     */
    IResourceDelta install(String pluginPath, DeployResourceType deployType,
                           TargetEnv[] targetEnv);
}
