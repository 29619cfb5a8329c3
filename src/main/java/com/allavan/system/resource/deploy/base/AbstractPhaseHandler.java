/*
 * Base for deploy phase handlers that supplies only a shared logger; subclasses implement handle
 * themselves.
 */
package com.allavan.system.resource.deploy.base;

import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.resource.phase.IPhaseHandler;

/**
 * Component deploy phase handler.
 * <p>
 * 
 */

public abstract class  AbstractPhaseHandler  implements IPhaseHandler{
  
  /**
   * One static logger, named after this base class, is shared by all subclasses.
   */
  protected static Logger log = LogFactory.getLogger(AbstractPhaseHandler.class);

}
