/*
 * Runs a caller-supplied deploy action against a local file deployer, then pushes a hot update to
 * the running application through its management bean. deploy picks both the deployer and the
 * runtime context from the project config. A non-empty extension property set selects the RR
 * deployer, rooted at the _srv server home inside the war dir; otherwise the plain deployer works
 * over the war dir itself. The same HotUpdateEvent is handed to the deployer and read back after
 * the action, and its isNeedHotUpdate() decides whether the remote call is made.
 */
package com.peldelia.ext.system.deploy.file;

import com.allavan.internal.system.common.RuntimeContext;
import com.allavan.internal.system.deploy.ApplicationHelper;
import com.allavan.internal.system.deploy.mbean.ApplicationMBean;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.system.impl.deploy.hot.HotUpdateEvent;
import com.peldelia.system.impl.deploy.studio.FileLocalDeployerImpl;
import com.peldelia.system.impl.deploy.studio.RRFileLocalDeployerImpl;
import com.peldelia.system.impl.exception.FileDeployExeption;

/**
 * 文件发布助手
 *
 */
public class FileDeployerHelper {

    private static Logger log = LogFactory.getLogger(FileDeployerHelper.class);

    /**
     * 发布接口
     * @param prjConfig 工程配置
     * @param action 发布动作
     * @throws Exception
     */
    public static void deploy(ProjectDeployConfig prjConfig, IFileDeployAction action) throws Exception {

        if (prjConfig == null) {
            throw new IllegalArgumentException("ProjectDeployConfig is null!");
        }

        // A null action is a silent no-op: no deployer is built and no hot update is attempted.
        if (action == null) {
            return;
        }

        RuntimeContext context = null;

        HotUpdateEvent event = new HotUpdateEvent();
        IFileDeployer deployer = null;

        // Any entry at all in the extension properties switches to the RR deployer. In that case
        // the event's war dir points at temp_war under that server home instead of at the war dir.
        if (prjConfig.getExtProperty().size() > 0) {
            context = RuntimeContext.getInstanceByServerHome(prjConfig.getWarDir() + "/EOS/_srv");
            event.setWarDir(prjConfig.getWarDir() + "/EOS/_srv/temp_war");
            // 使用rr的方式去发布
            deployer = new RRFileLocalDeployerImpl(prjConfig,
                    event,
                    context.getExternalConfigDir());
        } else {
            context = RuntimeContext.getInstance(prjConfig.getWarDir());
            event.setWarDir(prjConfig.getWarDir());
            deployer = new FileLocalDeployerImpl(prjConfig,
                    event,
                    context.getExternalConfigDir());
        }

        // Action failures are logged and rethrown to the caller, so the hot update is skipped.
        try {
            action.execute(deployer);
        } catch (Exception e) {
            log.error(e);
            throw e;
        }

        // The admin IP and port are read from whichever runtime context was chosen above.
        String ip = context.getIP();
        int port = context.getAdminPort();
        if (event != null && event.isNeedHotUpdate()) {
            ApplicationMBean mbean = null;
            // A failure to reach the bean is only logged at debug level. mbean stays null, so the
            // hot update is skipped and no error reaches the caller.
            try {
                log.debug("Try to get deployService from " + ip + ":" + port);
                mbean =
                        ApplicationHelper.getApplicationMBean(Thread.currentThread()
                                .getContextClassLoader(), ip, port, prjConfig.getAppName());
                log.debug("Got deployService");
            } catch (Throwable e) {
                log.debug(e.getMessage(), e);
            }
            // Unlike a lookup failure, a failure inside the remote hotUpdate call is wrapped in
            // FileDeployExeption and thrown.
            try {
                if (mbean != null) {
                    log.debug("Begin to call hotUpdate interface of remote server " + ip + ":" + port);
                    mbean.hotUpdate(event);
                    log.debug("Finished calling hotUpdate interface of remote server " + ip + ":" + port);
                }
            } catch (Throwable e) {
                log.debug(e.getMessage());
                throw new FileDeployExeption("Fails to call hotUpdate interface. ", e);
            }
        } else {
            log.debug("Does not need hot update.");
        }
    }
}
