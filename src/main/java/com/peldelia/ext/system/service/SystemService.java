/*
 * Starts and stops the embedded server's system module through a singleton that is created on
 * first use. start checks the server context, the support data and the imprimatur from
 * ImprimaturMgr. It then fires a "start" event through LifecycleSupport, to which the constructor
 * added the JMX, domain and hot-update services. After that it runs one-off upgrade cleanup, takes
 * a lock file in the server home and writes WEB-INF/.run into the host war dir. stop undoes this:
 * it fires "stop", releases and deletes the lock file, stops the imprimatur listener and clears
 * ServerContext and EmbeddedSystemCache.
 */
package com.peldelia.ext.system.service;

import com.allavan.system.ConstantsUtil;
import com.allavan.system.LifecycleException;
import com.allavan.system.LifecycleSupport;
import com.allavan.system.ServerContext;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.peldelia.ext.common.l7e.Imprimatur;
import com.peldelia.ext.common.l7e.ImprimaturContext;
import com.peldelia.ext.common.l7e.ImprimaturMgr;
import com.peldelia.ext.common.l7e.ImprimaturStartUpListener;
import com.peldelia.ext.system.config.SupportInfo;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.system.impl.helper.FileHelper;
import com.peldelia.system.impl.service.DomainService;
import com.peldelia.system.impl.service.HotUpdateService;
import com.peldelia.system.impl.service.JMXService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Properties;

/**
 * 服务启动管理工具类
 *
 */
public class SystemService extends LifecycleSupport {

    private static final Logger log = LogFactory.getLogger(SystemService.class);

    /**
     * Created on the first getInstance call; stop does not reset it.
     */
    private static SystemService instance = null;
    /**
     * Stream open on the lock file, held from start until stop closes it. It is static, so it
     * belongs to the class rather than to an instance.
     */
    private static FileInputStream lockStream = null;

    /**
     * Set only at the very end of a successful start. Any early return leaves it false, so a later
     * start call runs every check again.
     */
    private boolean isStarted = false;
    /**
     * Set to true once constructed; start rejects any imprimatur whose isEmbed() differs from it.
     */
    private boolean isEmbedded = false;
    private File lockFile = null;

    private static String productName = ConstantsUtil.getConstantValue("KN_PRODUCT_NAME_ABBREVIATION");

    /**
     * Reads the server home and config dir from EmbeddedSystemCache at construction, so the lock
     * file location is fixed for the life of this instance.
     */
    private SystemService() {
        String eos_home = EmbeddedSystemCache.getInstance().getServerHome();
        lockFile = new File(eos_home, "eos.lock");
        LogFactory.register(EmbeddedSystemCache.getInstance().getConfigDir() + "/log4j-deploy.xml");

        addLifecycleListener(JMXService.getInstance());
        addLifecycleListener(DomainService.getInstance());
        addLifecycleListener(HotUpdateService.getInstance());

        isEmbedded = true;
    }

    public static SystemService getInstance() {
        if (instance == null) {
            instance = new SystemService();
        }
        return instance;
    }

    /**
     * start:启动系统管理模块
     *
     * @throws LifecycleException
     */
    public void start() throws LifecycleException {

        if (this.isStarted) {
            return;
        }

        log.info("Begin to start " + productName + " system service");

        ServerContext cxt = null;
        try {
            cxt = ServerContext.getInstance();
        } catch (Exception e) {
            throw new LifecycleException(e);
        }

        // Only a loopback address triggers the warning, and start carries on regardless.
        if (cxt.getLocalIP().equals("127.0.0.1")) {
            log.warn("Using 127.0.0.1 as local IP address. " +
                    "This may cause network related administrative operations are not available from other machines.");
        }

        // Called only to force the support info to load; the result is discarded, and any failure
        // aborts start with a LifecycleException.
        try {
            SupportInfo.getInstance();
        } catch (Exception ex) {
            log.error(ex);
            throw new LifecycleException(
                    "Fails to get supported application type info, make sure that config/supports.data is not damaged",
                    ex);
        }

        // The imprimatur file path is set only when an external config dir exists, and then points
        // at the license dir plus the configured file name. Otherwise it is left untouched here.
        if (ServerContext.getInstance().getExternalConfigDir() != null) {
            ImprimaturContext.getInstance().setImprimaturFilePath(
                    StringUtil.concat(new Object[]{EmbeddedSystemCache.getInstance().getLicenseDir(), "/",
                            ConstantsUtil.getConstantValue("KN_LICENSE_FILENAME")}));
        }

        // Unlike the earlier checks, an imprimatur failure does not throw. It prints a banner,
        // marks ImprimaturMgr invalid with the reason, and returns with the service still not
        // started.
        try {
            ImprimaturStartUpListener.getInstance().start();
        } catch (Throwable ne) {
            licenseError(ne.getMessage());
            ImprimaturMgr.setValid(false);
            ImprimaturMgr.setInvalidReason(ne.getMessage());
            return;
        }

        Imprimatur goneTo = ImprimaturMgr.getImprimatur();

        // Three rejections share that handling: a missing imprimatur, a product family that
        // differs from the server's, and (below) an embed flag that differs from isEmbedded.
        if (goneTo == null) {
            String badMsg1 = "!!!  Invalid license for " + cxt.getProductInfo().getProductFamily();
            licenseError(badMsg1);
            ImprimaturMgr.setValid(false);
            ImprimaturMgr.setInvalidReason(badMsg1);
            return;
        } else {
            String realProductFamily = goneTo.getProductFamily();
            if (!realProductFamily.equals(cxt.getProductInfo().getProductFamily())) {
                String badMsg1 = "!!!  Invalid license for " + cxt.getProductInfo().getProductFamily();
                licenseError("!!!  Invalid license for " + cxt.getProductInfo().getProductFamily());
                ImprimaturMgr.setValid(false);
                ImprimaturMgr.setInvalidReason(badMsg1);
                return;
            }
        }

        if (goneTo.isEmbed() != this.isEmbedded) {
            String badMsg2 = "!!!  Invalid embedded license for " + cxt.getProductInfo().getProductFamily();
            licenseError(badMsg2);
            ImprimaturMgr.setValid(false);
            ImprimaturMgr.setInvalidReason(badMsg2);
            return;
        }

        // Listeners are notified only after every imprimatur check passes. A listener failure is
        // rethrown and leaves isStarted false.
        try {
            this.fireLifecycleEvent("start", cxt);
        } catch (Exception e1) {
            log.error(e1);
            throw new LifecycleException(e1);
        }

        // product info
        if (cxt.getProductInfo().getBuildDate() != null) {
            log.info(
                    "{0} version {1} Build No: {2} ({3}) Build date: {4}",
                    new Object[]{cxt.getProductInfo().getProductFamily(),
                    cxt.getProductInfo().getVersion(),
                    cxt.getProductInfo().getBuildNo(),
                    cxt.getProductInfo().getBuildFullNo(),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm").format(cxt.getProductInfo().getBuildDate())});
        }

        // 处理serverHome目录下是否存在.upgraded，如果存在，需要清理work/temp目录
        String serverHome = cxt.getServerHome();
        // .upgraded marks a fresh upgrade. work/temp is wiped and recreated only in embedded mode
        // and only if it already exists, but the flag is deleted in every case, so the cleanup
        // runs once.
        File patchFlgFile = new File(serverHome + "/.upgraded");
        if (patchFlgFile.exists()) {
            File appWorkTempDir = null;

            if (cxt.isEmbedded()) {
                appWorkTempDir = new File(EmbeddedSystemCache.getInstance().getServerWorkDir() + "/temp");
                if (appWorkTempDir.exists()) {
                    FileHelper.rmdirCascade(appWorkTempDir);
                    appWorkTempDir.mkdirs();
                    log.debug("Clean " + appWorkTempDir + "'s temporary files after patched.");
                }
            }

            patchFlgFile.delete();
        }

        // A failed create is only logged. The next block then finds no file and opens no stream,
        // and start still succeeds.
        if (!this.lockFile.exists()) {
            try {
                this.lockFile.createNewFile();
            } catch (Exception ex) {
                log.error("Fails to create eos.lock file", ex);
            }
        }

        if (this.lockFile.exists()) {
            try {
                SystemService.lockStream = new FileInputStream(this.lockFile);
            } catch (Exception ex) {
                log.error(ex);
            }
        }
        // WEB-INF/.run of the host web application tells RuntimeContext where this server runs.
        String warDir = EmbeddedSystemCache.getInstance().getEmbeddedConfig().getWarDir();
        // Skipped when no war dir is configured. ServerHome and WorkDir are written as absolute
        // paths, and ExternalConfigDir is written only when set. A write failure is logged and
        // does not stop start.
        if (warDir != null) {
            Properties run = new Properties();
            run.setProperty("LocalIP", cxt.getLocalIP());
            run.setProperty("AdminPort", String.valueOf(cxt.getAdminPort()));
            run.setProperty("ServerHome", new File(serverHome).getAbsolutePath());
            run.setProperty("WorkDir", new File(EmbeddedSystemCache.getInstance().getServerWorkDir()).getAbsolutePath());
            if (cxt.getExternalConfigDir() != null) {
                run.setProperty("ExternalConfigDir", cxt.getExternalConfigDir());
            }
            try (FileOutputStream out = new FileOutputStream(new File(warDir, "WEB-INF/.run"))) {
                run.store(out, null);
            } catch (Exception ex) {
                log.error("Fails to write WEB-INF/.run", ex);
            }
        }

        this.isStarted = true;

        log.info(productName + " system service started successfully");
    }

    /**
     * stop:停止系统管理模块
     *
     * @throws LifecycleException
     */
    public void stop() throws LifecycleException {

        // A no-op until start has fully succeeded.
        if (!this.isStarted) {
            return;
        }

        ServerContext cxt = null;

        try {
            cxt = ServerContext.getInstance();
            // If the stop event fails, the flag is cleared but the lock stream, lock file and
            // shared caches are left in place before the exception propagates.
            this.fireLifecycleEvent("stop", cxt);
        } catch (Exception e) {
            this.isStarted = false;
            log.error(e);
            throw new LifecycleException(e);
        }

        this.isStarted = false;

        // Close errors are swallowed so that cleanup still goes on to delete the lock file.
        try {
            if (SystemService.lockStream != null) {
                SystemService.lockStream.close();
            }
        } catch (Exception ex) {
            // IGNORE
        }

        if (this.lockFile != null && this.lockFile.exists()) {
            this.lockFile.delete();
        }
        ImprimaturStartUpListener.getInstance().stop();

        // Logging is unregistered last, after the closing info line has been written.
        ServerContext.clear();

        EmbeddedSystemCache.clear();
        log.info(productName + " system service stoped");
        LogFactory.unRegister();

    }

    public boolean isStarted() {
        return this.isStarted;
    }

    /**
     * Writes to standard output rather than to the logger, framed by two banner lines.
     */
    private static void licenseError(String msg) {
        System.out.println("$$$$$$$$$$$$$$$$  License Error $$$$$$$$$$$$$$$$");
        System.out.println(msg);
        System.out.println("$$$$$$$$$$$$$$$$  License Error $$$$$$$$$$$$$$$$");
    }
}
