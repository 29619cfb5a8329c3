/*
 * Starts deploy and undeploy runs on the current server. Each run hands a DeployContext to the
 * phase manager that PhaseManagerHelper registered for the server's role, admin or managed. Each
 * public method builds a new status object, puts it into the context under the key
 * "AppOprStatusModel", runs the manager's phases and returns that same object, so whatever the
 * phases record on it reaches the caller. Failures are stored on the status rather than thrown,
 * and a missing manager returns the status with only its name set.
 */
package com.allavan.system.resource.mbean;

import com.allavan.internal.system.deploy.mbean.AppOprStatusModel;
import com.allavan.internal.system.deploy.mbean.BaseOprStatus;
import com.allavan.internal.system.domain.DomainManager;
import com.allavan.internal.system.domain.ServerModel;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.resource.delta.IResourceDelta;
import com.allavan.system.resource.deploy.DeployConstants;
import com.allavan.system.resource.deploy.DeployContext;
import com.allavan.system.resource.deploy.DeployResourceType;
import com.allavan.system.resource.phase.IPhaseManager;
import com.allavan.system.resource.phase.PhaseManagerHelper;
import com.peldelia.system.impl.exception.ContributionDeployException;

public class ResourceDeployer implements ResourceDeployerMBean {

    private static Logger log = LogFactory.getLogger(ResourceDeployer.class);

    public ResourceDeployer() {
        log.info("ResourceDeployer MBean initilized");
    }

    /**
     * undeploy contributions
     * 
     * @param contributionNames
     * @return
     */
    public BaseOprStatus undeployContributions(String[] contributionNames) {
        BaseOprStatus ret = new BaseOprStatus();
        // The status is named after the requested contributions, so {"a","b"} gives "a,b".
        ret.setName(getListString(contributionNames));
        ServerModel currentServer = DomainManager.getInstance().getCurrentServer();
        try {
            DeployContext context = new DeployContext();
            context.setProperty("AppOprStatusModel", ret);
            // 删除时属于动态删除还是静态删除
            context.setProperty("IsOnline", true);
            // 删除的是插件还是应用
            context.setProperty("IsSystem", false);
            // 待删除的contribution的名称数组
            context.setProperty(DeployConstants.UNINSTALL_MODULE_NAMES, contributionNames);
            // 此处仅处理动态删除
            String managerName = IPhaseManager.MANAGED_SERVER_UNDEPLOY_PHASE_MANAGER;
            // Admin servers use the admin undeploy manager, and every other server keeps the
            // managed-server one.
            if (currentServer.isAdminServer()) {
                managerName = IPhaseManager.ADMIN_SERVER_UNDEPLOY_PHASE_MANAGER;
            }
            IPhaseManager manager = PhaseManagerHelper.getPhaseManager(managerName);
            // A null manager means none was loaded under this name; the status comes back with no
            // exception recorded, and only an info log marks the case.
            if (null == manager) {
                log.info("can not find undeploy PhaseManager");
                return ret;
            }
            log.info("undeploy phase Manager is : " + manager.getManagerName());

            // An Exception from any phase ends the run at that point and is kept on the status;
            // Errors are not caught here, unlike in deployResource.
            manager.handlePhases(context);
        } catch (Exception e) {
            // 保存异常
            ret.setException(e);
        }
        // 将undeploy的最终状态返回
        return ret;
    }

    /**
     * 资源部署，将部署一个资源集。
     * 
     * @param resourceDelta 要部署的资源集。
     * @param deployResourceType 资源发布到服务上的路径类型。
     * @return AppOprStatusModel 资源发布的最终状态。
     */
    public AppOprStatusModel deployResource(IResourceDelta resourceDelta, DeployResourceType deployResourceType) {
        ServerModel currentServer = DomainManager.getInstance().getCurrentServer();
        AppOprStatusModel ret = new AppOprStatusModel(getServerString(currentServer));
        // 根据不同的ServerModel获取不同的阶段管理器
        try {
            DeployContext deployContext = new DeployContext();
            // 待部署模块信息
            deployContext.setProperty(DeployConstants.RESOURCE_DELTA, resourceDelta);
            // 待部属模块类型
            deployContext.setProperty(DeployConstants.DEPLOY_RESOURCE_TYPE, deployResourceType);
            // 部署状态
            deployContext.setProperty("AppOprStatusModel", ret);
            String managerName = IPhaseManager.MANAGED_SERVER_DEPLOY_PHASE_MANAGER;
            if (currentServer.isAdminServer()) {
                managerName = IPhaseManager.ADMIN_SERVER_DEPLOY_PHASE_MANAGER;
            }
            IPhaseManager manager = PhaseManagerHelper.getPhaseManager(managerName);
            if (null == manager) {
                log.info("can not find deploy PhaseManager");
                return ret;
            }
            log.info("deploy phase Manager is : " + manager.getManagerName());

            // 处理阶段
            manager.handlePhases(deployContext);
        } catch (Throwable e) { // 保存异常信息
            // Any Throwable, Errors included, is wrapped in a ContributionDeployException that
            // carries the server's text, then stored on the status and logged, so the method still
            // returns normally.
            Exception e2 = new ContributionDeployException(currentServer.toString(), null, e);
            ret.setException(e2);
            log.error("Failed to deploy contributions to " + currentServer.toString(), e2);
        }
        // 将发布的最终状态返回
        return ret;
    }

    // server信息格式化
    private String getServerString(ServerModel currentServer) {
        // Builds "group:name(ip:adminPort)" and drops "group:" when the group name is null. For
        // example, group "grp", name "srv", ip "h" and port 7001 give "grp:srv(h:7001)", and with
        // no group the result is "srv(h:7001)".
        StringBuilder buf = new StringBuilder();
        if (currentServer.getGroupName() != null) {
            buf.append(currentServer.getGroupName()).append(':');
        }
        buf.append(currentServer.getName());
        buf.append('(').append(currentServer.getIp()).append(':').append(currentServer.getAdminPort()).append(')');
        return buf.toString();
    }

    // 格式化删除contribution名称字符串
    private String getListString(String[] names) {
        // A null array gives an empty name; an empty array also ends as "" after the loop.
        if (null == names) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        // The flag puts a comma before every element except the first, so {"a","b","c"} becomes
        // "a,b,c"; a null element appears as "null".
        boolean isFirst = true;
        for (String name : names) {
            if (isFirst) {
                isFirst = false;
            } else {
                buf.append(",");
            }
            buf.append(name);
        }
        return buf.toString();
    }

}
