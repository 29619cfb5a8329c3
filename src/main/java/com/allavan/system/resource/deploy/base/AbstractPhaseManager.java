/*
 * Runs deploy phases in the order they were added. For each phase it takes a snapshot of its
 * handlers and calls each one with the same DeployContext, logging the handler's class name first.
 */
package com.allavan.system.resource.deploy.base;

import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.resource.deploy.DeployContext;
import com.allavan.system.resource.phase.IPhase;
import com.allavan.system.resource.phase.IPhaseHandler;
import com.allavan.system.resource.phase.IPhaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Component deploy phase manager.
 * <p>
 * 
 */

public abstract class AbstractPhaseManager implements IPhaseManager{
  
  protected static Logger log = LogFactory.getLogger(AbstractPhaseManager.class);
  
  private List<IPhase> phaseList = new ArrayList<IPhase>();

  public void addPhase(IPhase phase) {
    phaseList.add(phase);
  }

  public void handlePhases(DeployContext context) {

    for (IPhase phase : phaseList) {
      IPhaseHandler[] handlers = phase.getPhaseHandlers();
      // An exception from any handler ends this loop, so later handlers and phases do not run.
      for(IPhaseHandler handler : handlers){
        log.info("use phaseHandler : " + handler.getClass().getName());
        handler.handle(context); 
      }
    }
    
  }

  public void removePhase(IPhase phase) {
    phaseList.remove(phase);
  }

  /**
   * Removing by index shifts later phases forward, which changes the phase that a given index
   * refers to.
   */
  public void removePhase(int index) {
    phaseList.remove(index);
  }

}
