/*
 * Names the application that an operation status refers to; the status state itself comes from
 * BaseOprStatus.
 */
package com.allavan.system.application.mbean;

import com.allavan.system.BaseOprStatus;

/**
 * Status of an operation on one application; name is the application.
 */
public class AppOprStatusModel extends BaseOprStatus {
    private static final long serialVersionUID = 7719452330946260431L;

    public AppOprStatusModel() {
    }

    /**
     * A shortcut for setting the application name.
     */
    public AppOprStatusModel(String name) {
        setName(name);
    }
}
