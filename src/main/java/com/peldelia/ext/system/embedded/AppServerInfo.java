/*
 * Detects the host application server once, when the class is loaded, and stores its type and
 * major and minor version in a single shared instance. Detection tries five checks in order: a
 * WebSphere system property, WebLogic's and then JBoss's version classes by reflection, Tomcat's
 * ServerInfo string, and finally the catalina.home property. The first check that succeeds
 * returns. If none succeeds, the type stays null and the version reads as 0 and 0. The setters are
 * public, so any caller can overwrite the shared values.
 */
package com.peldelia.ext.system.embedded;

import com.allavan.system.utility.StringUtil;

import java.lang.reflect.Method;

public class AppServerInfo {

    public static String TOMCAT = "tomcat";

    public static String JBOSS = "jboss";

    public static String WEBLOGIC = "weblogic";

    public static String WEBSPHERE = "websphere";
    
    
    /**
     * Static initializers run in textual order, so this instance exists before the static block
     * below calls init. Moving that block above this line would make init fail with a
     * NullPointerException.
     */
    private static AppServerInfo instance = new AppServerInfo();

    private String appServerType;

    private int appServerMajor;

    private int appServerMinor;

    static {
        init();
    }
    
    private static void init() {
        try {
            // For WebSphere the version is fixed at 6.1 rather than read from the server.
            String wasdir = System.getProperty("was.install.root");
            if (wasdir != null && !"".equals(wasdir.trim())) {
                // WAS
                instance.setAppServerType(WEBSPHERE);
                instance.setAppServerMajor(6);
                instance.setAppServerMinor(1);
                return;
            }
        } catch (Exception e) {
        }

        try {
            // WEBLOGIC
            Class weblogicInfo = Class.forName("weblogic.common.internal.VersionInfo");
            Method theOne = weblogicInfo.getMethod("theOne", null);
            Method getMajor = weblogicInfo.getMethod("getMajor", null);
            Method getMinor = weblogicInfo.getMethod("getMinor", null);
            Object weblogic = theOne.invoke(null, null);
            // The type is set before the version calls. If one of those calls throws, the type
            // stays set while detection continues, and a later check may overwrite it.
            instance.setAppServerType(WEBLOGIC);
            instance.setAppServerMajor((Integer) getMajor.invoke(weblogic, null));
            instance.setAppServerMinor((Integer) getMinor.invoke(weblogic, null));
            return;
        } catch (Exception e) {
        }

        try {
            // JBOSS
            Class jbossInfo = Class.forName("org.jboss.Version");
            Method getInstance = jbossInfo.getMethod("getInstance", null);
            Method getMajor = jbossInfo.getMethod("getMajor", null);
            Method getMinor = jbossInfo.getMethod("getMinor", null);
            Object jboss = getInstance.invoke(null, null);
            instance.setAppServerType(JBOSS);
            instance.setAppServerMajor((Integer) getMajor.invoke(jboss, null));
            instance.setAppServerMinor((Integer) getMinor.invoke(jboss, null));
            return;
        } catch (Exception e) {
        }

        try {
            // TOMCAT
            Class tomcatInfo = Class.forName("org.apache.catalina.util.ServerInfo");
            Method getServerInfo = tomcatInfo.getMethod("getServerInfo", null);
            String info = (String) getServerInfo.invoke(null, null);
            instance.setAppServerType(TOMCAT);
            // For "Apache Tomcat/7.0.52", the text after the slash splits on dots into 7, 0 and
            // 52, giving major 7 and minor 0. Without a slash the type is still Tomcat and the
            // version stays 0.0. A non-numeric part, as in "X/7-beta", throws
            // NumberFormatException, which is caught, so the fallback below then runs.
            int pos = info.indexOf('/');
            if (pos > 0) {
                String version = info.substring(pos + 1);
                String[] v = version.split("\\.");
                if (v.length > 0) {
                    instance.setAppServerMajor(Integer.parseInt(v[0]));
                }
                if (v.length > 1) {
                    instance.setAppServerMinor(Integer.parseInt(v[1]));
                }
            }
            return;
        } catch (Exception e) {
        }
        
        try {
            // This last fallback only sees the property and assumes version 5.5.
            String tomcatdir = System.getProperty("catalina.home");
            if (tomcatdir != null && !"".equals(tomcatdir.trim())) {
                // TOMCAT
                instance.setAppServerType(TOMCAT);
                instance.setAppServerMajor(5);
                instance.setAppServerMinor(5);
                return;
            }
        } catch (Exception e) {
        }
    }
    
     public static AppServerInfo getInstance(){
         return instance;
     }
    
    public String getAppServerInfo(){
        return StringUtil.concat(appServerType," ",getAppServerVersion());
    }
    
    public String getAppServerVersion(){
        return StringUtil.concat(appServerMajor,".",appServerMinor);
    }

    public void setAppServerType(String appServerType) {
        this.appServerType = appServerType;
    }

    public String getAppServerType() {
        return appServerType;
    }

    public int getAppServerMajor() {
        return appServerMajor;
    }

    public void setAppServerMajor(int appServerMajor) {
        this.appServerMajor = appServerMajor;
    }

    public int getAppServerMinor() {
        return appServerMinor;
    }

    public void setAppServerMinor(int appServerMinor) {
        this.appServerMinor = appServerMinor;
    }

}
