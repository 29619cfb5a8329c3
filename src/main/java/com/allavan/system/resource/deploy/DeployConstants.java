/*
 * Holds string key names and integer status codes shared by deploy code.
 */
package com.allavan.system.resource.deploy;

/**
 * Deploy constants.
 * <p>
 * 
 */

public class DeployConstants {
  /**
   * These keys are static but not final, so they can be reassigned at runtime, unlike the four
   * final keys below.
   */
  public static String ZIP_FILE_PATH = "ZipFilePath";
  public static String DEPLOY_RESOURCE_TYPE = "DeployResourceType";
  public static String USE_VERSION = "UseVersion";
  public static String RESOURCE_DELTA = "ResourceDelta";
  public static String NOTIFY_SERVERS = "NotifyServers";
  public static String NOTIFY_GROUPS = "NotifyGroups";
  public static String DEPLOY_STATUS = "DeployStatus";
  public static String MANAGED_SERVER_TMP_DIR = "ManagedServerTmpDir";
  public static String UNINSTALL_MODULE_NAMES = "ModuleNames";
  
  public static final String APPLICATION_OPERATION_STATUS = "AppOprStatusModel";
  public static final String HOT_UPDATE_EVENT = "HotUpdateEvent";
  public static final String IS_ONLINE = "IsOnline";
  public static final String IS_SYSTEM = "IsSystem";
  
  /**
   * Status codes: 0 means success and -1 means failure.
   */
  public static int SUCCESS = 0;
  public static int FAIL = -1;
}
