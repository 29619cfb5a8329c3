package com.allavan.system.resource.phase;

import com.allavan.system.resource.deploy.DeployContext;

/**
 * 阶段处理器。
 */
public interface IPhaseHandler {

    /**
     * 阶段处理。
     * 
     * @param context 部署上下文信息。
     * @return int 处理结果状态。
     */
    public int handle(DeployContext context);
}
