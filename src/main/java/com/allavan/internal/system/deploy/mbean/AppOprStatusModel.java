/*
 * Per-server operation status; Application.deployFromGovernor creates one named by the current
 * server's toString.
 */
package com.allavan.internal.system.deploy.mbean;

/**
 * Status of an operation on the application of one server; name is the server.
 */
public class AppOprStatusModel extends BaseOprStatus {
    private static final long serialVersionUID = -2318841700375564512L;

    public AppOprStatusModel() {
    }

    public AppOprStatusModel(String name) {
        setName(name);
    }
}
