package com.allavan.system.resource.phase;

import com.allavan.system.TargetEnv;

/**
 * 卸载资源的阶段处理器。
 * 
 */
public interface IUnInstallPhaseHandler {

    /**
     * 卸载资源。
     * 
     * @param names 待卸载资源的名称。
     * @param unInstallType 待卸载模块的类型。
     */
    void unInstall(String[] names, TargetEnv[] unInstallType);

}
