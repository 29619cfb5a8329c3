package com.allavan.system.resource.phase;

import com.allavan.system.resource.deploy.DeployContext;

/**
 * 阶段管理器。
 */
public interface IPhaseManager {

    /** AdminServer资源展开的阶段管理器 */
    String ADMIN_SERVER_DEPLOY_PHASE_MANAGER = "AdminServerDeployPhaseManager";
    /** AdminServer资源卸载的阶段管理器 */
    String ADMIN_SERVER_UNDEPLOY_PHASE_MANAGER = "AdminServerUnDeployPhaseManager";
    /** ManagedServer资源展开的阶段管理器 */
    String MANAGED_SERVER_DEPLOY_PHASE_MANAGER = "ManagedServerDeployPhaseManager";
    /** ManagedServer资源卸载的阶段管理器 */
    String MANAGED_SERVER_UNDEPLOY_PHASE_MANAGER = "ManagedServerUnDeployPhaseManager";

    /**
     * 按照顺序处理IPhase。
     * 
     * @param context 部署上下文信息。
     */
    void handlePhases(DeployContext context);

    /**
     * 增加一个阶段。
     */
    void addPhase(IPhase phase);

    /**
     * 移除一个阶段。
     */
    void removePhase(IPhase phase);

    /**
     * 根据阶段在数组中的位置移除某个阶段。
     */
    void removePhase(int index);

    /**
     * 返回当前处理此类阶段的阶段管理器名称。
     * 
     * @return 返回当前阶段管理器名称。
     */
    String getManagerName();
}
