package com.allavan.system.resource.phase;

/**
 * 阶段模型。
 */
public interface IPhase {

    /**
     * 返回当前阶段名称。
     * 
     * @return 当前阶段名称。
     */
    String getPhaseName();

    /**
     * 返回当前阶段的阶段处理器列表。
     * 
     * @return IPhaseHandler[] 当前阶段的阶段处理器列表。
     */
    IPhaseHandler[] getPhaseHandlers();

    /**
     * 添加某个阶段处理器到当前阶段。
     * 
     * @param handler 待添加的处理器。
     */
    void addPhaseHander(IPhaseHandler handler);

    /**
     * 将某个阶段处理器从当前阶段删除。
     * 
     * @param handler 待删除的处理器。
     */
    void removePhaseHander(IPhaseHandler handler);

}
