/*
 * Holds a named deploy phase as an ordered list of handlers. Handlers can be appended, inserted at
 * a position or removed, and getPhaseHandlers hands out an array copy in list order, which is the
 * order the phase manager runs them in.
 */
package com.allavan.system.resource.deploy.base;

import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.resource.phase.IPhase;
import com.allavan.system.resource.phase.IPhaseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Component deploy phase.
 * <p>
 * 
 */

public abstract class AbstractPhase implements IPhase {

  protected static Logger log = LogFactory.getLogger(AbstractPhase.class);
  
  /**
   * Duplicates are allowed, so a handler added twice runs twice.
   */
  private List<IPhaseHandler> handlerList = new ArrayList<IPhaseHandler>();
  
  private String name;
  
  public AbstractPhase(String name){
    this.name = name;
  }
  
  
  /* (non-Javadoc)
   * @see com.allavan.system.resource.phase.IPhase#addPhaseHander(com.allavan.system.resource.phase.IPhaseHandler)
   */
  public void addPhaseHander(IPhaseHandler handler) {
     handlerList.add(handler);
  }

  /* (non-Javadoc)
   * @see com.allavan.system.resource.phase.IPhase#getPhaseHandlers()
   */
  public IPhaseHandler[] getPhaseHandlers() {
    return handlerList.toArray(new IPhaseHandler[handlerList.size()]);
  }

  /* (non-Javadoc)
   * @see com.allavan.system.resource.phase.IPhase#inserPhaseHander(com.allavan.system.resource.phase.IPhaseHandler, int)
   */
  public void inserPhaseHander(IPhaseHandler handler, int index) {
    // The index must lie between 0 and the current size, as ArrayList requires; handlers from that
    // index onward shift one place later.
    handlerList.add(index,handler);
    
  }

  /* (non-Javadoc)
   * @see com.allavan.system.resource.phase.IPhase#removePhaseHander(com.allavan.system.resource.phase.IPhaseHandler)
   */
  public void removePhaseHander(IPhaseHandler handler) {
   // Removes only the first equal entry; a handler that is not in the list is ignored.
   handlerList.remove(handler);
    
  }

  /* (non-Javadoc)
   * @see com.allavan.system.resource.phase.IPhase#removePhaseHander(int)
   */
  public void removePhaseHander(int index) {
    handlerList.remove(index);
  }

 
  public String getPhaseName() {
    return name;
  }

}
