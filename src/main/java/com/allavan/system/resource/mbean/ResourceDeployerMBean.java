/*
 * Declares the undeploy and deploy operations that ResourceDeployer implements; its deployResource
 * returns AppOprStatusModel, which must therefore be a BaseOprStatus subtype.
 */
package com.allavan.system.resource.mbean;

import com.allavan.internal.system.deploy.mbean.BaseOprStatus;
import com.allavan.system.resource.delta.IResourceDelta;
import com.allavan.system.resource.deploy.DeployResourceType;

public interface ResourceDeployerMBean {
    BaseOprStatus undeployContributions(String[] contributionNames);

    BaseOprStatus deployResource(IResourceDelta resourceDelta, DeployResourceType deployResourceType);
}
