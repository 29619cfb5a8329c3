package com.allavan.system.resource.phase;

import com.allavan.system.resource.delta.IResourceDelta;

/**
 * 下载资源的阶段处理器。
 * 
 */
public interface IDownloadPhaseHandler {

    /**
     * 下载
     * 
     * @param pluginPath 下载的资源的路径。
     * @param resourceDelta 资源变动信息
     */
    void download(String pluginPath, IResourceDelta resourceDelta);

}
