/*
 * Collects one deployment's outcome: a success flag and any exceptions raised. Adding an exception
 * does not clear the flag.
 */
package com.allavan.system.deploy;

import java.util.ArrayList;
import java.util.List;

/**
 * 部署结果.
 * 
 */
public final class ExfResourceDeployResult {

    /**
     * Starts true, so a result counts as successful until setSuccess(false) is called.
     */
    private boolean success = true;

    private List<Throwable> exceptions;

    /**
     * 获取部署结果.
     * 
     * @return 部署结果
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * 设置部署结果.
     * 
     * @param success 部署结果
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * 获取异常.
     * 
     * @return 异常列表
     */
    public List<Throwable> getExceptions() {
        // Returns null until the first addException, not an empty list.
        return this.exceptions;
    }

    /**
     * 添加异常.
     * 
     * @param t 异常
     */
    public void addException(Throwable t) {
        if (this.exceptions == null) {
            this.exceptions = new ArrayList<Throwable>(3);
        }
        this.exceptions.add(t);
    }
}
