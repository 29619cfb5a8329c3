package com.allavan.system.resource.monitor;

/**
 * 部署过程监控器。
 */
public interface IProgressMonitor {

}
