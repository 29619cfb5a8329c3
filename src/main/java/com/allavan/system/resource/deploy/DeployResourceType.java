package com.allavan.system.resource.deploy;

/**
 * Deploy resource type.
 * <p>
 * 
 */

public enum DeployResourceType {
  /**
   * Kinds of resource a deploy can handle; UNKNOWN is the remaining case.
   */
  ECD,
  EPD,
  JAR,
  UNKNOWN;
}
